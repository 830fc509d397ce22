// Stand-in for the AVLoadingIndicatorView library's view (not served): a plain view that fades in
// and out.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AVLoadingIndicatorView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun smoothToShow() {
        visibility = VISIBLE
        animate().alpha(1f).setDuration(300).start()
    }

    fun smoothToHide() {
        animate().alpha(0f).setDuration(300).withEndAction { visibility = GONE }.start()
    }
}
