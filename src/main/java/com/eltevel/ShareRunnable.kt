package com.eltevel

import androidx.viewpager.widget.ViewPager

/**
 * Stores a share request for the current page's image as lastNetworkCall, then invokes it once.
 */
class ShareRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        // The id is read here and captured, so replaying lastNetworkCall later shares this same
        // image.
        val id = activity.adapter!!.getId(activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        activity.lastNetworkCall = { activity.downloadViewModel.shareImage(id) }
        activity.lastNetworkCall.invoke()
    }
}
