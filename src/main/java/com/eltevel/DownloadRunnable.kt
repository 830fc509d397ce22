/*
 * Stores a download of the current image as activity.lastNetworkCall, then invokes it once.
 */
package com.eltevel

class DownloadRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        // The lambda reads currentId only when invoked, so a later replay uses whatever id is
        // current then.
        activity.lastNetworkCall = { activity.downloadViewModel.downloadImage(activity.currentId) }
        activity.lastNetworkCall.invoke()
    }
}
