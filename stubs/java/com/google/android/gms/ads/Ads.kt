// Stand-in for the Google Mobile Ads SDK (MobileAds, AdRequest, AdListener, InterstitialAd,
// AdView): no ad server can be had here. A load makes the ad loaded and says so; showing an
// interstitial opens it and, a moment later, closes it through its listener, as a user would.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

private val mainHandler = Handler(Looper.getMainLooper())

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {
        Log.i("Ads", "Stand-in ad service initialised for $applicationCode")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    @Volatile var isLoaded = false
        private set

    /**
     * A load never fails here, unlike the SDK, where a failed load is reported through
     * onAdFailedToLoad; this loadAd also ignores the request.
     */
    fun loadAd(request: AdRequest) = mainHandler.post {
        isLoaded = true
        Log.i("Ads", "Interstitial $adUnitId loaded")
        adListener?.onAdLoaded()
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        mainHandler.post { adListener?.onAdOpened() }
        mainHandler.postDelayed({ adListener?.onAdClosed() }, 100)
    }
}

class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
        removeAllViews()
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.LTGRAY)
        })
        Log.i("Ads", "Banner loaded")
    }
}
