/*
 * Robolectric tests of MainActivity's interstitial and banner rules and of its back-to-exit
 * sequence, run against the local server. start builds the activity, waits for the pager, then
 * reloads the server's config into Config with the test's own changes, so each test sets its ad
 * rules after startup. An ad counts as shown for each onAdOpened entry logged under the Ads tag.
 */
package com.eltevel

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.eltevel.dialogs.ExitDialog
import com.eltevel.dialogs.RateAppDialog
import com.eltevel.models.InitialResponse
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsAndExitTest : AppTest() {
    private lateinit var activity: MainActivity

    private fun start(configure: InitialResponse.() -> Unit = {}) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.btnClose) != null && activity.adapter!!.count > 0 }
        val answer = Gson().fromJson(URL("http://localhost:8089/config").readText(), InitialResponse::class.java)
        // Changes apply only from here on; anything the activity read during setup came from the
        // unchanged config.
        Config.setData(answer.apply(configure))
    }

    private fun adsShown() = ShadowLog.getLogsForTag("Ads").count { it.msg == "onAdOpened" }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idleUntil { true }
    }

    @Test
    fun theInterstitialIsLoadedAtStartAndTheBannersAsConfigured() {
        start()
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "onAdLoaded" })
        assertEquals(View.VISIBLE, activity.findViewById<AdView>(R.id.adViewBottom).visibility)
        assertEquals(1, activity.findViewById<AdView>(R.id.adViewBottom).childCount)
        assertEquals(View.INVISIBLE, activity.findViewById<AdView>(R.id.adViewTop).visibility)
        // Opening the actions shows the top banner and, with reklama_full_set_glowny, the ad.
        click(R.id.ibShowActions)
        assertEquals(View.VISIBLE, activity.findViewById<AdView>(R.id.adViewTop).visibility)
        idleUntil { adsShown() == 1 }
    }

    @Test
    fun anAdShowsOnlyOutsideTheCoolDown() {
        start()
        activity.showAd()
        // The ad closes and the next one loads before the cool-down is tried.
        idleUntil { ShadowLog.getLogsForTag("Ads").count { it.msg == "onAdLoaded" } == 2 }
        // Still inside the cool-down, the second call shows nothing, so the count stays at 1.
        activity.showAd()
        idleUntil { true }
        assertEquals(1, adsShown())
        // The config's 30 for that key becomes 0, and with it the cool-down ends.
        Config.setData(Gson().fromJson(URL("http://localhost:8089/config").readText().replace("\"reklama_full_opcja_przerwa_sekund\":30", "\"reklama_full_opcja_przerwa_sekund\":0"), InitialResponse::class.java))
        Thread.sleep(5)
        activity.showAd()
        idleUntil { adsShown() == 2 }
    }

    @Test
    fun theRunnableAfterAnAdRunsOnceWithOrWithoutAnAd() {
        start()
        var runs = 0
        // With an ad due, the runnable waits for it: there is no run straight after the call, and
        // one once the ad has opened.
        activity.showAd(Runnable { runs++ })
        assertEquals(0, runs)
        idleUntil { adsShown() == 1 && runs == 1 }
        // Inside the cool-down no ad shows: it runs at once.
        activity.showAd(Runnable { runs++ })
        assertEquals(2, runs)
        // Five more seconds of main-looper time bring no further ad or run, so each runnable ran
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(1, 2), listOf(adsShown(), runs))
    }

    @Test
    fun theAdComesEveryNPagesWithThePreloadScreen() {
        // Frequency 2: changing to index 1 brings no ad, and index 2 brings one behind the preload
        // screen.
        start { fullAdFrequency = 2; fullAdPreLoadTime = 500 }
        activity.onIndexChanged(1)
        idleUntil { true }
        assertEquals(0, adsShown())
        activity.onIndexChanged(2)
        val preload = activity.findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer)
        // The preload screen is visible once the main looper runs, and gone after the ad opens.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, preload.visibility)
        idleUntil { adsShown() == 1 }
        assertEquals(View.GONE, preload.visibility)
    }

    @Test
    fun przedShowsTheAdBeforeTheActionAndPoAfterIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With "przed", the ad opens while no activity has started yet; the chooser follows after
        // it.
        start { fullAdAfterShare = "przed"; fullAdConfiguration = "1" }
        click(R.id.btnShare)
        idleUntil { adsShown() == 1 }
        assertNull(shadowOf(activity).peekNextStartedActivity())
        idleUntil { shadowOf(activity).nextStartedActivity != null }

        // A second activity replaces the first in activity. With "po", the chooser starts first
        // and the ad opens after it.
        start { fullAdAfterShare = "po"; fullAdConfiguration = "1" }
        click(R.id.btnShare)
        idleUntil { shadowOf(activity).nextStartedActivity != null }
        idleUntil { adsShown() == 2 }
    }

    @Test
    fun backClosesActionsLeavesFavoritesThenRatesTwiceThenExits() {
        start()
        // The exit dialog lists these entries, so they must have arrived first.
        idleUntil { activity.exitMessages != null }
        click(R.id.ibShowActions)
        // With the actions open, back only closes them and brings the show-actions button back.
        activity.onBackPressed()
        idleUntil { activity.findViewById<View>(R.id.ibShowActions).visibility == View.VISIBLE }

        // Each of three backs must leave exactly one DialogFragment; the first two are dismissed
        // so that the next back can show its own.
        val dialogs = List(3) {
            activity.onBackPressed()
            idleUntil { true }
            val shown = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
            if (it < 2) shown.dismiss()
            shown
        }
        assertTrue(dialogs[0] is RateAppDialog && dialogs[1] is RateAppDialog)
        val exit = dialogs[2] as ExitDialog
        // The exit entries come from the server's answer, in its order.
        assertEquals(listOf("Winter Wallpapers", "Ocean Backgrounds", "Autumn Leaves Pictures"), exit.exitMessages.map { it.name })
        val dialog = exit.dialog as AlertDialog
        // The rate button is present, so showExitActions holds under this config.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        // Exit finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
    }
}
