/*
 * Counts app starts in SharedPreferences, from 0 when nothing is stored yet.
 */
package com.eltevel.core.platform

import android.content.SharedPreferences

/**
 * Kept in the "SanPrefs" file that Koin hands in.
 */
class UserPreferences(private val preferences: SharedPreferences) {

    /**
     * How many times the app was started.
     */
    val enterCount: Int
        get() = preferences.getInt(ENTER_COUNT, 0)

    /**
     * apply writes to disk later but updates memory at once, so enterCount shows the new count
     * right away; for example, 3 becomes 4.
     */
    fun increaseEnterCount() = preferences.edit().putInt(ENTER_COUNT, enterCount + 1).apply()

    companion object {
        private const val ENTER_COUNT = "enter_count"
    }
}
