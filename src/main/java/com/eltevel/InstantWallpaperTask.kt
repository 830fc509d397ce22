/*
 * Sets the bitmap of the ViewPager's current page as the home-screen wallpaper. run launches
 * setInstantWallpaper in the activity's lifecycleScope. That method shows the progress bar and
 * does the lookup, resize and WallpaperManager call on Dispatchers.Default. After a successful set
 * it shows a message, passes currentId to responder and animates the set button. The progress bar
 * is hidden after both a successful set and an IOException.
 */
package com.eltevel

import android.app.WallpaperManager
import android.os.Build
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.wang.avi.AVLoadingIndicatorView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstantWallpaperTask(private val activity: MainActivity, private val shouldShowAd: Boolean) : Runnable {

    override fun run() {
        // Tied to lifecycleScope, so the coroutine is cancelled when the activity's lifecycle is
        // destroyed.
        activity.lifecycleScope.launch { setInstantWallpaper() }
    }

    suspend fun setInstantWallpaper() {
        activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToShow()

        // The bitmap lookup, resize and setBitmap run on Dispatchers.Default; the progress bar
        // calls stay outside. The block tells whether the wallpaper was set.
        val isSet = withContext(Dispatchers.Default) {
            // Throws if adapter is null. The bitmap comes from the fragment for the page currently
            // shown.
            val bitmap = activity.adapter!!.getFragment(activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
                    .getBitmap(false)

            val resizedBitmap = activity.resizeImageForImageView(bitmap)
            val wallpaperManager = WallpaperManager.getInstance(activity)
            try {
                // The four-argument overload exists from API 24. Its null crop hint means the
                // whole bitmap, and FLAG_SYSTEM limits the change to the home screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wallpaperManager.setBitmap(resizedBitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                } else {
                    wallpaperManager.setBitmap(resizedBitmap)
                }
            } catch (e: IOException) {
                // An IOException is only logged, and no success is reported afterwards.
                e.printStackTrace()
                return@withContext false
            }

            // ad
            if (shouldShowAd && Config.fullAdAfterSettingWallpaper.contains("po")) {
                // showAd is called here from the Default dispatcher, not the main thread.
                activity.showAd()
            }
            true
        }

        // This runs back in the launching coroutine's context after withContext returns.
        if (isSet) {
            activity.showMessage(R.string.wallpaper_changed)
            activity.responder.setInstantWallpaper(activity.currentId)
            activity.animateActionComplete(activity.btnSetWallpaper!!, activity.ivWallpaperSetComplete)
        }
        activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToHide()
    }
}
