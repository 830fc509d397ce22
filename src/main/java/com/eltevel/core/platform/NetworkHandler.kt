/*
 * Connectivity check that asks ConnectivityManager afresh on every read, so it gives the state at
 * the moment of asking.
 */
package com.eltevel.core.platform

import android.content.Context
import android.net.ConnectivityManager

class NetworkHandler(private val context: Context) {
    /**
     * True while the active network is connected; false with no active network.
     */
    val isConnected: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected ?: false
}
