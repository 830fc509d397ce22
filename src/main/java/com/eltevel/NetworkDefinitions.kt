/*
 * Builds the HTTP stack: an OkHttpClient with 10-second connect and read timeouts, and a Retrofit
 * that takes it from the Koin scope through get(). The Retrofit base URL ends in the slash that
 * Retrofit requires.
 */
package com.eltevel

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope
import retrofit2.Retrofit

fun okHttpClientDefinition(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

/**
 * On the app's one OkHttpClient, with the server that ServerDataService registers the push token at.
 */
fun Scope.retrofitDefinition(): Retrofit =
    Retrofit.Builder()
        .baseUrl(androidContext().getString(R.string.server_push) + "android_v2/")
        .client(get())
        .build()
