/*
 * Stores favorite wallpaper ids as keys in a private preferences file, each with an empty value,
 * so any stored key counts as a favorite.
 */
package com.eltevel

import android.content.Context
import android.content.SharedPreferences

class FavoriteManager(context: Context) {
    companion object {
        const val PREFS_FAVORITE: String = "favoriteList"
    }

    private val pref: SharedPreferences = context.getSharedPreferences(PREFS_FAVORITE, Context.MODE_PRIVATE)

    fun getAll(): Array<String> = pref.all.keys.toTypedArray()

    fun add(wallpaperId: String): Unit = pref.edit().putString(wallpaperId, "").apply()

    fun remove(wallpaperId: String): Unit = pref.edit().remove(wallpaperId).apply()

    fun isFavorite(wallpaperId: String): Boolean = pref.getString(wallpaperId, null) != null

    /**
     * Removes favorites absent from news in one batched edit; an empty news array leaves every
     * favorite in place.
     */
    fun removeNotInNew(news: Array<String>) {
        if (news.isEmpty()) return
        val edit = pref.edit()
        for (wallpaperId in this.getAll()) {
            if (!news.contains(wallpaperId)) edit.remove(wallpaperId)
        }
        edit.apply()
    }
}
