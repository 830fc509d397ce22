/*
 * Runnable that only makes the given image visible.
 */
package com.eltevel

import android.view.View
import android.widget.ImageView

class ImageFadeInStart(private val image: ImageView) : Runnable {
    override fun run() {
        image.visibility = View.VISIBLE
    }
}
