/*
 * Measures how long a server's status URL takes to answer with a body of exactly "ok", in
 * milliseconds. pingServer checks connectivity first, then runs the blocking ping on the IO
 * dispatcher and caps how long it waits for the answer. ping does the HTTP GET and the timing, and
 * signals an unhealthy server by throwing.
 */
package com.eltevel.features.ping

import com.eltevel.core.exception.NetworkConnectionException
import com.eltevel.core.exception.PingException
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.models.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class PingProcessor(
    private val networkHandler: NetworkHandler,
    private val client: OkHttpClient
) {

    suspend fun pingServer(server: Server): Long {

        // This check sits outside the try block, so NetworkConnectionException reaches the caller
        // as is, while later failures are rewrapped.
        if (!networkHandler.isConnected){
            Timber.e("No internet connection")
            throw NetworkConnectionException()
        }

        try {
            // A call still running after 2000 ms yields 2000 rather than an error. The blocking
            // call runs apart, so the wait ends then; the call itself ends at the client's timeout.
            val call = CoroutineScope(Dispatchers.IO).async { ping(server.serverStatusUrl) }
            val result = withTimeoutOrNull(2000) {
                call.await()
            } ?: 2000
            Timber.d("${server.address} respond with ping: $result")
            return result
        }catch (e: Throwable){
            e.printStackTrace()
            Timber.e("Ping failed with reason ${e.message}")
            // Any Throwable, including a PingException already thrown by ping, is rethrown as a
            // new PingException that keeps only the message.
            throw PingException(e.message)
        }
    }

    private fun ping(serverStatusUrl: String): Long{
        val request = Request.Builder().url(serverStatusUrl).build()
        Timber.d("Sending get method at ${request.url()}")
        val start = System.currentTimeMillis()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful)throw PingException("Failed to fetch status")
            val responseBody = response.body() ?: throw PingException("body is null")
            val bodyString = responseBody.string()
            // Only an exact match passes, so a body such as "ok\n" or "OK" counts as unhealthy.
            if (bodyString != "ok")throw PingException("Server is not health")
        }

        val stop = System.currentTimeMillis()
        // The span covers execute and reading the whole body: start 1000 and stop 1150 give 150.
        return stop - start
    }
}
