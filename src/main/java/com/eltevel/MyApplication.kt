/*
 * Sets up app-wide services when the process starts, then registers the device for push messages.
 * Timber logging comes first so later steps can log through CrashlyticsTree, and Koin starts
 * before anything can be injected. The Firebase token request is asynchronous, so its listener
 * runs after onCreate has returned. The two Koin modules below wire networking and Android-context
 * objects. Each `bean` is built once and shared, and each `factory` builds a new instance per
 * injection.
 */
package com.eltevel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.chibatching.kotpref.Kotpref
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.core.platform.UserPreferences
import com.eltevel.features.download.DownloadViewModel
import com.eltevel.features.ping.FastestServerViewModel
import com.eltevel.features.ping.GetFastestServer
import com.eltevel.features.ping.PingProcessor
import com.eltevel.features.serverdata.GetServerData
import com.eltevel.features.serverdata.ServerDataService
import com.eltevel.features.serverdata.ServerDataViewModel
import com.eltevel.features.serverdata.ServerRepository
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.ads.MobileAds
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import org.koin.android.ext.android.startKoin
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module
import timber.log.Timber

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        Timber.plant(CrashlyticsTree())
        Fresco.initialize(this)
        MobileAds.initialize(this, getString(R.string.id_ad_app))
        Kotpref.init(this)

        // Each `get()` resolves by type across both modules, so a dependency declared in neither
        // fails only when it is first requested.
        startKoin(this@MyApplication, listOf(retrofitModule, androidContextModules))

        createNotificationChannel()

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    task.exception?.printStackTrace()
                    // On failure the token is not sent, and nothing here retries.
                    Timber.e("getInstanceId failed")
                    return@addOnCompleteListener
                }

                Timber.i("instance id ${task.result}")
                Timber.i("instance id token ${task.result?.token}")

                // A null result or token skips sending.
                task.result?.token?.let { token ->
                    NotificationFirebaseMessagingService.sendRegistrationToServer(token)
                }
            }
    }

    private fun createNotificationChannel() {

        // Notification channels exist only from API 26 (O), so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val name = getString(R.string.default_notification_channel_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // Creating a channel with an existing id does not reset the importance the user set
            // for it.
            val notificationChannel = NotificationChannel("wallpaperDownloadedChannel", name, importance)

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

}

val retrofitModule = module {

    bean { okHttpClientDefinition() }

    bean { retrofitDefinition() }

    bean { GsonBuilder().create() }

    // The three arguments are resolved by type from the beans above.
    bean { ServerDataService(get(), get(), get()) }

}

val androidContextModules = module {

    // Every consumer shares this one private "SanPrefs" instance.
    bean { androidApplication().getSharedPreferences("SanPrefs", Context.MODE_PRIVATE) }

    bean { NetworkHandler(androidContext()) }

    bean { UserPreferences(get()) }

    // Each injection gets a new PingProcessor, unlike the shared beans.
    factory { PingProcessor(get(), get()) }


    bean { AppContextProvider(androidContext()) }

    bean { ServerRepository(get(), get()) }

    factory { GetServerData(get()) }
    // View models are factories, so each request yields a fresh instance.
    factory { ServerDataViewModel(get()) }

    factory { GetFastestServer(get(), get()) }
    factory { FastestServerViewModel(get()) }

    bean { Responder(androidApplication(), get()) }
    factory { DownloadViewModel(androidApplication(), get()) }

}
