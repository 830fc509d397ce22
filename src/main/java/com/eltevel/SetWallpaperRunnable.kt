/*
 * Stores a request to set the current image as lastNetworkCall, then invokes it once; currentId is
 * read on each invocation.
 */
package com.eltevel

class SetWallpaperRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        activity.lastNetworkCall = { activity.downloadViewModel.setAsImage(activity.currentId) }
        activity.lastNetworkCall.invoke()
    }
}
