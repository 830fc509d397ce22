/*
 * Runnable that fades the view back to full opacity over 500 ms after a one-second delay.
 */
package com.eltevel

import android.view.View

/**
 * The action button has faded out while the "done" image shows: it comes back afterwards, usable
 * again.
 */
class ViewFadeOutEnd(private val view: View) : Runnable {
    override fun run() {
        view.animate().alpha(1f).setStartDelay(1000).setDuration(500).start()
    }
}
