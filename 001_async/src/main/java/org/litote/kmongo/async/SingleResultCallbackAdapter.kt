/*
 * Adapts a Kotlin function to the driver's SingleResultCallback, forwarding result and error
 * unchanged.
 */
package org.litote.kmongo.async

import com.mongodb.async.SingleResultCallback

internal class SingleResultCallbackAdapter(private val function: (Any?, Throwable?) -> Unit) : SingleResultCallback<Any?> {
    override fun onResult(result: Any?, t: Throwable?) {
        function(result, t)
    }
}
