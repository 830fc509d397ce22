/*
 * Animator listener that makes the view visible when its fade-in starts, so the alpha change shows
 * from the first frame.
 */
package com.eltevel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Makes the view visible as its fade-in starts.
 */
class FadeInListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
    }
}
