/*
 * Animator listener that applies the chosen visibility only at the end, so the fade-out plays in
 * full before the view hides or leaves the layout.
 */
package com.eltevel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Gives the view the wanted visibility (invisible or gone) once its fade-out ends.
 */
class FadeOutListener(private val view: View, private val visibility: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = visibility
    }
}
