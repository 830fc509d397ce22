/*
 * Visibility shortcuts; hide uses GONE, so the view also gives up its layout space.
 */
package com.eltevel.core.extensions

import android.view.View

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    this.visibility = View.GONE
}
