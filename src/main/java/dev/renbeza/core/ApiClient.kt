/*
 * Turns an OkHttp call into a suspend function that returns the status code, message and body
 * text, or throws the IOException. Cancelling the coroutine cancels the call, and errors that
 * arrive after cancellation are not resumed.
 */
package dev.renbeza.core

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Await an OkHttp call without blocking a thread. */
suspend fun Call.await(): HttpAnswer = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    // enqueue runs the call on OkHttp's own threads, so no caller thread waits.
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Read the body here so we can close the response, then hand back strings.
                val answer =
                    try {
                        // use closes the response even when reading the body throws.
                        response.use { HttpAnswer(it.code, it.message, it.body.string()) }
                    } catch (e: IOException) {
                        if (!continuation.isCancelled) continuation.resumeWithException(e)
                        // Returning here skips the success resume below, so the continuation
                        // resumes only once.
                        return
                    }
                continuation.resume(answer)
            }

            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isCancelled) continuation.resumeWithException(e)
            }
        }
    )
}
