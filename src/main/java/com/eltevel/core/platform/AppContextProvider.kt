/*
 * Hands out app facts from one context: the package id fixed at build time, the language re-read
 * from the default locale on each access, and the ANDROID_ID from Settings.Secure, which may be
 * null.
 */
package com.eltevel.core.platform

import android.content.Context
import android.provider.Settings
import com.eltevel.BuildConfig
import java.util.Locale

class AppContextProvider(private val context: Context) {

    val appId: String = BuildConfig.APPLICATION_ID

    val lang: String
        get() = Locale.getDefault().language

    fun getContext(): Context = context

    fun getAndroidId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
