/*
 * Process-wide settings that keep their defaults until BackendActivity passes the server's initial
 * response to setData. setData copies every field across, splits the two comma-separated lists,
 * and then rebuilds AdBlockerStack from the new fullAdConfiguration. Apart from server and
 * serverStats, setters are private, so setData is the only path that changes them.
 */
package com.eltevel

import com.eltevel.models.InitialResponse
import com.eltevel.models.Server

object Config {
    var server: Server = Server()

    var disableReports: Boolean = false
        private set
    var enableDownloadButton: Boolean = false
        private set
    var enableFullscreenAdOnSet: Boolean = false
        private set

    var enableAdsOnBottom: Boolean = false
        private set
    var enableAdsOnTopOfActions: Boolean = false
        private set
    var fullAdFrequency: Int = 5
        private set
    var fullAdAfterSettingWallpaper: String = ""
        private set
    var fullAdAfterDownload: String = ""
        private set
    var fullAdAfterShare: String = ""
        private set
    var fullAdAfterMore: String = ""
        private set
    var blockAndRedirectPackageName: String = ""
        private set
    var fullAdGlobalLimiterSeconds: Long = 0
        private set
    var listNew: Array<String> = emptyArray()
        private set
    var listTop: Array<String> = emptyArray()
        private set
    /**
     * Milliseconds; a value of 0 makes showAd skip the introduction screen.
     */
    var fullAdPreLoadTime: Long = 2000
        private set
    /**
     * Each '1' becomes true in AdBlockerStack, so the default "10" yields true, then false.
     */
    var fullAdConfiguration: String = "10"
        private set
    var showExitDialog: Boolean = true
        private set
    var showExitActions: Boolean = true
        private set
    var serverStats: List<Pair<Server, Long>> = listOf()

    fun setData(data: InitialResponse) {
        // A null in any field read with !! throws a NullPointerException at that point; fields
        // assigned before it keep their new values, and AdBlockerStack is not refreshed.
        this.server = data.defaultServer!!
        this.enableFullscreenAdOnSet = data.enableFullscreenAdOnSet
        this.enableAdsOnBottom = data.enableAdsOnBottom
        this.enableAdsOnTopOfActions = data.enableAdsOnTopOfActions
        this.fullAdAfterSettingWallpaper = data.fullAdAfterSettingWallpaper!!
        this.fullAdAfterDownload = data.fullAdAfterDownload!!
        this.fullAdAfterMore = data.fullAdAfterMore!!
        this.fullAdAfterShare = data.fullAdAfterShare!!
        this.blockAndRedirectPackageName = data.blockAndRedirectPackageName!!
        this.enableDownloadButton = data.enableDownloadButton
        // Trailing empty entries are dropped: "a,b," becomes [a, b], and an empty string gives an
        // empty array.
        this.listNew = data.listNew!!.split(",".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
        this.listTop = data.listTop!!.split(",".toRegex()).dropLastWhile(String::isEmpty)
            .toTypedArray()
        this.disableReports = data.disableReports
        this.fullAdFrequency = data.fullAdFrequency
        this.fullAdPreLoadTime = data.fullAdPreLoadTime
        this.fullAdGlobalLimiterSeconds = data.fullAdGlobalLimiterSeconds
        this.fullAdConfiguration = data.fullAdConfiguration!!
        this.showExitDialog = data.showExitDialog
        this.showExitActions = data.showExitActions

        // Must come after fullAdConfiguration is assigned, since refresh reads it by default.
        AdBlockerStack.refresh()
    }
}
