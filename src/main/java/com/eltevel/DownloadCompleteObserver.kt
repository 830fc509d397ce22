/*
 * Handles a finished download, given as a Uri and a String. Either a full ad is shown, with
 * DownloadCompleteRunnable giving the feedback afterwards, or the feedback comes at once: a
 * message, a completion animation and a notification carrying the Uri.
 */
package com.eltevel

import android.net.Uri
import androidx.lifecycle.Observer

class DownloadCompleteObserver(val activity: MainActivity) : Observer<Pair<Uri, String>?> {

    override fun onChanged(data: Pair<Uri, String>?) {

        // A null value does nothing.
        data?.let {
            // Because of &&, AdBlockerStack.consume() runs only when the config string contains
            // "po". Both checks must pass for the ad path.
            if (Config.fullAdAfterDownload.contains("po") && AdBlockerStack.consume()) {
                // show the ad
                activity.showAd(DownloadCompleteRunnable(this, it.first))
            } else {
                // don't show ad
                activity.showMessage(R.string.message_on_download_complete)
                activity.animateActionComplete(activity.ibDownload!!, activity.ivDownloadComplete!!)
                activity.notifyWallpaperDownloaded(it.first)
            }
        }
    }
}
