package com.jalvilin.gpstracker.extensions

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Default of await's recordStack: off, so failures carry only the network stack trace.
 */
var isRecordStack = false

/**
 * Suspends until the call completes. Any HTTP response resumes normally; only transport failures
 * throw. Cancelling the coroutine cancels the call.
 */
suspend fun Call.await(recordStack: Boolean = isRecordStack): Response
{
    val callStack = if (recordStack)
    {
        // Created before suspending so its trace points at the awaiting caller; the network
        // failure becomes its cause.
        IOException().apply {
            // Remove unnecessary lines from stacktrace
            stackTrace = stackTrace.copyOfRange(1, stackTrace.size)
        }
    }
    else null

    return suspendCancellableCoroutine {

        enqueue(object : Callback
        {
            override fun onResponse(call: Call, response: Response)
            {
                it.resume(response)
            }

            override fun onFailure(call: Call, e: IOException)
            {
                // Don't bother with resuming the continuation if it is already cancelled.
                if (it.isCancelled) return
                callStack?.initCause(e)
                it.resumeWithException(callStack ?: e)
            }
        })

        it.invokeOnCancellation {
            try
            {
                cancel()
            }
            catch (ex: Throwable)
            {
                // Ignore cancel exception
            }
        }
    }
}
