/*
 * Loads the initial configuration from two server URLs held in string resources and registers a
 * push token with a third. initialResponse tries server1, logs any failure, then tries server2,
 * whose failures reach the caller. Both attempts parse the JSON body into InitialResponse with
 * Gson. Both functions run their blocking OkHttp calls on the IO dispatcher.
 */
package com.eltevel.features.serverdata

import com.eltevel.R
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.models.InitialResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class ServerDataService constructor(private val appContextProvider: AppContextProvider, private val client: OkHttpClient, private val gson: Gson) {

    suspend fun initialResponse(appId: String?, width: Int, height: Int, ppi: Int, lang: String?, entries: Int, test: String?, sleep: Int?): InitialResponse =
        withContext(Dispatchers.IO){

            // Turns a resource string into a GET request. An unparsable URL throws Error, which
            // makes server1 fall back and makes server2 fail the call.
            val urlToRequest = {urlStr: String ->
                val url = HttpUrl.parse(urlStr)?: throw Error("Could not parse server res url to HttpUrl object")
                Request.Builder().get().url(url).build()
            }

            val serverUrl1 = appContextProvider.getContext().getString(R.string.server1)
            Timber.d("Trying request to server1: $serverUrl1")
            // Catching Throwable means a bad URL, an IO failure, a non-2xx status, a null body or
            // a Gson error all lead on to server2.
            try {
                client.newCall(urlToRequest(serverUrl1)).execute().use {
                    // return@withContext ends the whole block with the parsed object, so server2
                    // is never tried. use closes the response on either path.
                    if (it.isSuccessful)return@withContext gson.fromJson<InitialResponse>(
                        it.body()!!.string(), object : TypeToken<InitialResponse>() {}.type
                    ) else throw Error("Server1 returned not 2xx")
                }
            }catch (e: Throwable){
                Timber.e(e, "Error connecting to server1")
            }

            // Fall back to the second server when the first one fails
            val serverUrl2 = appContextProvider.getContext().getString(R.string.server2)
            Timber.d("Trying request to server2: $serverUrl2")
            // There is no catch here, so any failure of server2 propagates out of initialResponse.
            client.newCall(urlToRequest(serverUrl2)).execute().use {
                if (it.isSuccessful)return@withContext gson.fromJson<InitialResponse>(
                    it.body()!!.string(), object : TypeToken<InitialResponse>() {}.type
                ) else throw Error("Server2 returned not 2xx")
            }
        }

    suspend fun registerDeviceToken(applicationId: String?, tokenFCM: String?, language: String?, time: String?): Response =
        withContext(Dispatchers.IO){
            // The !! throws NullPointerException when the server_push resource does not parse as a
            // URL.
            val url = HttpUrl.parse(appContextProvider.getContext().getString(R.string.server_push))!!.newBuilder()
                .addPathSegment("android_v2")
                .addPathSegment("powiadomienia_push.php")
                .addQueryParameter("application_id", applicationId)
                .addQueryParameter("android_id", appContextProvider.getAndroidId())
                .addQueryParameter("token_fcm", tokenFCM)
                .addQueryParameter("jezyk", language)
                .addQueryParameter("godzina", time)
                .addQueryParameter("opcja", "dodaj")
                .build()
            Timber.d("registerDeviceToken: $url")
            val getRequest = Request.Builder().get().url(url).build()
            // The Response comes back unread and unclosed, so the caller owns it and must close
            // it.
            client.newCall(getRequest).execute()
        }
}
