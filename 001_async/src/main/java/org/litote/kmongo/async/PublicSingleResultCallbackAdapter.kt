package org.litote.kmongo.async

import com.mongodb.async.SingleResultCallback

/**
 * A public [SingleResultCallback] that delegates to a Kotlin function.
 */
class PublicSingleResultCallbackAdapter(private val function: (Any?, Throwable?) -> Unit) : SingleResultCallback<Any?> {
    override fun onResult(result: Any?, t: Throwable?) {
        function(result, t)
    }
}
