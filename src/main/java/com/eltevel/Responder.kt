/*
 * Sends GET reports for wallpaper events. Each public suspend method fills placeholders in a URL
 * template taken from string resources, using the wallpaper id and the device's ANDROID_ID, and
 * then passes the URL to sendReport on the IO dispatcher. sendReport runs the request as a
 * blocking call on the shared OkHttpClient and only logs what happened.
 */
package com.eltevel

import android.app.Application
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class Responder(private val application: Application, private val client: OkHttpClient) {
    suspend fun setAsWallpaper(wallpaperId: String) {
        // Runs on the IO dispatcher because sendReport makes a blocking network call.
        withContext(Dispatchers.IO) {
            var report = application.getString(R.string.zglos_ustaw_na_pulpit)
            // Plain text replacement, so a wallpaper id of 42 turns every [ID] into 42.
            report = report.replace("[ID]", wallpaperId)
            val gid = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            report = report.replace("[GID]", gid)
            sendReport(report)
        }
    }

    suspend fun downloadComplete(wallpaperId: String) {
        withContext(Dispatchers.IO) {
            var report = application.getString(R.string.zglos_pobierz)
            report = report.replace("[ID]", wallpaperId)
            val gid = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            report = report.replace("[GID]", gid)
            sendReport(report)
        }
    }

    suspend fun setInstantWallpaper(wallpaperId: String) {
        withContext(Dispatchers.IO) {
            // Uses the same template as setAsWallpaper, so the server gets the same report for
            // both actions.
            var report = application.getString(R.string.zglos_ustaw_na_pulpit)
            report = report.replace("[ID]", wallpaperId)
            val gid = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            report = report.replace("[GID]", gid)
            sendReport(report)
        }
    }

    suspend fun onLikeClicked(wallpaperId: String, like: Boolean) {
        withContext(Dispatchers.IO) {
            var report = application.getString(R.string.zglos_lubi)
            report = report.replace("[ID]", wallpaperId)
            // Replacing [ID] first leaves [ID_APP] untouched, because [ID] only matches when its
            // closing bracket comes right after ID.
            report = report.replace("[ID_APP]", application.getString(R.string.id_app))
            val gid = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            report = report.replace("[GID]", gid)
            // The like flag is written as the text true or false.
            report = report.replace("[LUBI]", like.toString())
            sendReport(report)
        }

    }

    private fun sendReport(url: String) {
        // Returns before any request is built when reports are turned off in Config.
        if(Config.disableReports) return
        try {
            val request: Request = Request.Builder()
                    .url(url)
                    .build()

            // The call below blocks the thread; use closes the response.
            Timber.d("Sending get method at ${request.url()}")
            // sending blocking request
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) Timber.e("Failed ${response.code()} ${response.message()}")
                else Timber.d("Successfully reported")
            }
        } catch (e: Exception) {
            // Any failure, such as an invalid URL, is printed and swallowed, so callers never see
            // it.
            e.printStackTrace()
        }
    }

}
