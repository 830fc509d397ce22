/*
 * Gives the same completion feedback as DownloadCompleteObserver's no-ad branch once the ad is
 * done, reaching the activity through the observer's public field.
 */
package com.eltevel

import android.net.Uri

class DownloadCompleteRunnable(private val observer: DownloadCompleteObserver,
                               private val fileUri: Uri)
    : Runnable {

    override fun run() {
        observer.activity.showMessage(R.string.message_on_download_complete)
        // Throws if ibDownload or ivDownloadComplete is null when this runs.
        observer.activity.animateActionComplete(observer.activity.ibDownload!!, observer.activity.ivDownloadComplete!!)
        observer.activity.notifyWallpaperDownloaded(fileUri)
    }
}
