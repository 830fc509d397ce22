/*
 * Runnable that starts a 500 ms fade to full transparency after a one-second delay.
 */
package com.eltevel

import android.widget.ImageView

/**
 * The "done" image fades out again as its button comes back.
 */
class ImageFadeInEnd(private val image: ImageView) : Runnable {
    override fun run() {
        image.animate().alpha(0f).setStartDelay(1000).setDuration(500).start()
    }
}
