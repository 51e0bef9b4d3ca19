package org.litote.kmongo.async

internal object EnsureIndexCallback : (String?, Throwable?) -> Unit {

    override fun invoke(p1: String?, p2: Throwable?) {
        // Result and error are ignored.
    }
}
