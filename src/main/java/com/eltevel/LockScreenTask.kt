/*
 * Puts the bitmap of the ViewPager's current page on the lock screen. run launches setLockScreen
 * in the activity's lifecycleScope. It resizes the bitmap and calls WallpaperManager on
 * Dispatchers.Default, with the progress bar shown around the work. After a successful set it
 * shows a message, passes currentId to responder and animates the lock-screen button. The bar is
 * hidden after both a successful set and an IOException.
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

class LockScreenTask(private val activity: MainActivity, private val shouldShowAd: Boolean) : Runnable {

    override fun run() {
        activity.lifecycleScope.launch { setLockScreen() }
    }

    suspend fun setLockScreen() {
        activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToShow()

        // The bitmap lookup, resize and setBitmap run on Dispatchers.Default; the progress bar is
        // shown and hidden outside this block, which tells whether the wallpaper was set.
        val isSet = withContext(Dispatchers.Default) {
            // A var because the resized bitmap replaces the original below. Throws if adapter is
            // null.
            var fullImage = activity.adapter!!.getFragment(activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
                    .getBitmap(false)

            try {
                fullImage = activity.resizeImageForImageView(fullImage)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val wallpaperManager = WallpaperManager.getInstance(activity)
                    // FLAG_LOCK applies the bitmap only to the lock screen. This overload exists
                    // from API 24.
                    wallpaperManager.setBitmap(fullImage, null, true, WallpaperManager.FLAG_LOCK)
                }

                // ad
                if (shouldShowAd && Config.fullAdAfterSettingWallpaper.contains("po")) {
                    // showAd is called here from the Default dispatcher, not the main thread.
                    activity.showAd()
                }
                true
            } catch (e: IOException) {
                // An IOException is only logged, and no success is reported afterwards.
                e.printStackTrace()
                false
            }
        }

        if (isSet) {
            activity.showMessage(R.string.wallpaper_changed)
            // The lock-screen change is reported through the same responder.setInstantWallpaper
            // call that the home-screen task uses.
            activity.responder.setInstantWallpaper(activity.currentId)
            activity.animateActionComplete(activity.ibSetLockScreen!!, activity.ivLockscreenSetComplete)
        }
        activity.findViewById<AVLoadingIndicatorView>(R.id.progressBar).smoothToHide()
    }


}
