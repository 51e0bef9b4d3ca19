/*
 * Checks that results and errors from the asynchronous MongoDB driver reach the function wrapped
 * by PublicSingleResultCallbackAdapter. The test starts an in-memory MongoServer on a local port
 * and connects an async client to it. Each driver call goes through `call`, which completes a
 * future from the callback and waits for it. A repeated `_id` insert covers the error path.
 */
package org.litote.kmongo.async

import com.mongodb.MongoWriteException
import com.mongodb.async.SingleResultCallback
import com.mongodb.async.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.bson.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PublicSingleResultCallbackAdapterTest {

    /** Runs one driver call with the adapter as its callback and waits for what reaches the function. */
    private fun <T> call(driverCall: (SingleResultCallback<T>) -> Unit): Pair<Any?, Throwable?> {
        val done = CompletableFuture<Pair<Any?, Throwable?>>()
        // The adapter is cast to the callback type that the driver call expects, and the unchecked
        // warning is suppressed.
        @Suppress("UNCHECKED_CAST")
        driverCall(PublicSingleResultCallbackAdapter { result, t -> done.complete(result to t) } as SingleResultCallback<T>)
        // The timeout makes the test fail with a TimeoutException instead of hanging when the
        // callback never fires.
        return done.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun driverResultsAndErrorsReachTheFunction() {
        val server = MongoServer(MemoryBackend())
        server.bind("127.0.0.1", 0)
        val client = MongoClients.create("mongodb://127.0.0.1:${server.localAddress.port}")
        try {
            val collection = client.getDatabase("test").getCollection("docs")
            assertEquals(null to null, call<Void> { collection.insertOne(Document("_id", 1), it) })
            assertEquals(null to null, call<Void> { collection.insertOne(Document("_id", 2), it) })
            assertEquals(2L to null, call<Long> { collection.countDocuments(it) })

            val (result, error) = call<Void> { collection.insertOne(Document("_id", 1), it) }
            assertNull(result)
            assertTrue(error.toString(), error is MongoWriteException)
        } finally {
            // The client is closed before the server it is connected to.
            client.close()
            server.shutdownNow()
        }
    }
}
