/*
 * Timber tree that forwards only WARN and higher to the Android log.
 */
package com.eltevel

import android.util.Log
import timber.log.Timber

/**
 * Takes the warnings and errors (Timber adds the throwable's stack trace to the message). No
 * crash-reporting service can be had, so they go to the device log.
 */
class CrashlyticsTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A null tag is replaced by the class name, so every entry has one.
        Log.println(priority, tag ?: "CrashlyticsTree", message)
    }
}
