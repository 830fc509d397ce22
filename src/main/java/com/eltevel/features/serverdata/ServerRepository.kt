/*
 * Fetches the startup configuration from ServerDataService, describing the device's screen and
 * language, and turns every outcome into an Either.
 */
package com.eltevel.features.serverdata

import android.util.DisplayMetrics
import com.eltevel.BuildConfig
import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.models.InitialResponse
import java.util.Locale
import timber.log.Timber

class ServerRepository(private val networkHandler: NetworkHandler, private val service: ServerDataService) {

    /**
     * Left when there is no network or when neither server gives a configuration.
     */
    suspend fun initialData(displayMetrics: DisplayMetrics): Either<Failure, InitialResponse> {
        // No request is made while offline; the failure carries a fixed message.
        if (!networkHandler.isConnected) return Either.Left(Failure.NetworkConnection("No internet connection"))
        return try {
            // Sends the package id, the screen width and height in pixels, the density in dpi and
            // the language code, followed by 0 and two nulls.
            Either.Right(service.initialResponse(BuildConfig.APPLICATION_ID, displayMetrics.widthPixels,
                displayMetrics.heightPixels, displayMetrics.densityDpi, Locale.getDefault().language, 0, null, null))
        } catch (e: Throwable) {
            Timber.e(e, "Initial request failed")
            // Falls back to toString when the exception has no message, so the Failure text is
            // never null.
            Either.Left(Failure.ServerError(e.message ?: e.toString()))
        }
    }
}
