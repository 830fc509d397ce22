/*
 * Builds a default ad request with no extra targeting.
 */
package com.eltevel

import android.content.Context
import com.google.android.gms.ads.AdRequest

object Utils {
    fun createAdRequest(context: Context): AdRequest = AdRequest.Builder().build()
}
