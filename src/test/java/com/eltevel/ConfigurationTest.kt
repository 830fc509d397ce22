/*
 * Covers how the app picks a server, how it fails, and how it applies the configuration. The
 * activity tests run with port 8090 only, so the server at 8089 is down; a test may stop every
 * server or start one itself while the app is waiting. The other tests call the Koin-made
 * GetFastestServer and PingProcessor and the Config object directly, with Server values from
 * server(). Config and AdBlockerStack keep what a call leaves in them, so several assertions read
 * the state an earlier call produced.
 */
package com.eltevel

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.eltevel.core.exception.NetworkConnectionException
import com.eltevel.core.exception.PingException
import com.eltevel.core.functional.Either
import com.eltevel.features.ping.GetFastestServer
import com.eltevel.features.ping.PingProcessor
import com.eltevel.models.InitialResponse
import com.eltevel.models.Server
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import wallpaperserver.WallpaperServer

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest : AppTest() {
    /**
     * Only 8090 runs, so every request to 8089 fails to connect.
     */
    override val serverPorts = intArrayOf(8090)

    /**
     * Builds a Server whose status URL is /status on the given port. pingBias and lessThan default
     * to 0 and feed GetFastestServer's choice below.
     */
    private fun server(port: Int, pingBias: Int = 0, lessThan: Int = 0) = Server().apply {
        address = "localhost:$port"
        serverStatusUrl = "http://localhost:$port/status"
        this.pingBias = pingBias
        this.lessThan = lessThan
    }

    @Test
    fun server2AnswersWhenServer1FailsAndThePagerIsBuilt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.adapter!!.count > 0 }
        // The news list's first id and fullAdAfterDownload show that 8090's answer was applied
        // after 8089 failed.
        assertEquals("1006", activity.currentId)
        assertEquals("po", Config.fullAdAfterDownload)
    }

    @Test
    fun noServerShowsTheToastAndTheDialogWhoseRetryConfiguresOnceAServerIsBack() {
        stopServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Failed to fetch data from the server", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.adapter!!.count)

        // A server comes up on 8089 alone while the failure dialog is showing.
        val server = WallpaperServer.start(File("stubs/server"), 8089)
        try {
            // The dialog's poll sees the network and retries by itself.
            idleUntil { activity.adapter!!.count == 6 }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun tryAgainRerunsTheLastCallAndOfflineThePollWaits() {
        stopServer()
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Three seconds of looper time pass with no network; the dialog's poll finds none, so the
        // dialog stays open and nothing is retried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(dialog.isShowing)

        var calls = 0
        // Swapping in a counter for lastNetworkCall shows what the neutral button reruns, without
        // any network.
        activity.lastNetworkCall = { calls++ }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { calls == 1 }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's startActivity runs once the looper is idled, and the Wi-Fi
        // settings intent is then recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aConfigNamingAPackageOpensItsStorePageAndFinishes() {
        stopServer()
        // The server's data folder is copied to a temporary folder, so one setting can be added
        // without changing the shared copy.
        val data = File(System.getProperty("java.io.tmpdir"), "redirect-data").apply { mkdirs() }
        File("stubs/server/settings.properties").copyTo(File(data, "settings.properties"), true)
        File(data, "settings.properties").appendText("\nblokuj_i_przekieruj=com.example.other\n")
        val server = WallpaperServer.start(data, 8089)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { activity.isFinishing }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("market://details?id=com.example.other", intent.data.toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theFastestServerBecomesConfigServerAndTenTapsShowTheStats() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { Config.serverStats.isNotEmpty() }
        // 8089 is down: it is skipped, and 8090 is fast enough to be taken.
        assertEquals("localhost:8090", Config.server.address)
        // Only servers that were actually pinged appear in serverStats; 8089 is down and is left
        // out.
        assertEquals(listOf("localhost:8090"), Config.serverStats.map { it.first.address })

        // Nine taps on ivFavoritePrompter must not show the stats and the tenth must. orEmpty()
        // covers the case where no toast exists yet, because getTextOfLatestToast then returns
        // null.
        repeat(9) { activity.findViewById<ImageView>(R.id.ivFavoritePrompter).performClick() }
        assertFalse(ShadowToast.getTextOfLatestToast().orEmpty().startsWith("IMG"))
        activity.findViewById<ImageView>(R.id.ivFavoritePrompter).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IMG: localhost:8090 download: "))
    }

    @Test
    fun fastestServerAddsEachBiasAndSkipsTheDeadOnes() {
        // Getting the application starts it, and with it Koin, so GlobalContext can build
        // GetFastestServer.
        RuntimeEnvironment.getApplication()
        val getFastestServer = GlobalContext.get().get<GetFastestServer>()
        // Three candidates: 8089 is down and dropped. Both 8090 entries answer, and each one's
        // ping time is raised by its bias, about t+5000 against t+100 ms, so the one with bias 100
        // wins and becomes Config.server.
        val result = runBlocking { getFastestServer.run(listOf(server(8089), server(8090, pingBias = 5000), server(8090, pingBias = 100))) }
        // 8089 is down and skipped; the bias of 5000 loses to the one of 100.
        assertEquals(100, (result as Either.Right).b.pingBias)
        assertEquals(100, Config.server.pingBias)
        assertEquals(listOf(5000, 100), Config.serverStats.map { it.first.pingBias })
        // The stored times include the bias, so the first entry is at least 5000.
        assertTrue(Config.serverStats[0].second >= 5000)

        // A server under its limit is taken without pinging the rest.
        val good = runBlocking { getFastestServer.run(listOf(server(8090, lessThan = 5000), server(8090, pingBias = -10))) }
        assertEquals(5000, (good as Either.Right).b.lessThan)
        assertEquals(1, Config.serverStats.size)

        // When every server is down the result is a Left, not an exception.
        val none = runBlocking { getFastestServer.run(listOf(server(8089))) }
        assertTrue(none is Either.Left)
    }

    @Test
    fun pingNeedsExactlyOkFromTheStatusUrl() {
        RuntimeEnvironment.getApplication()
        val pingProcessor = GlobalContext.get().get<PingProcessor>()
        // A live server's status check returns its ping time, here under 2000.
        assertTrue(runBlocking { pingProcessor.pingServer(server(8090)) } < 2000)

        // Both must throw PingException: 8089 does not answer at all, and /config answers with the
        // configuration rather than the status reply.
        for (bad in listOf(server(8089), server(8090).apply { serverStatusUrl = "http://localhost:8090/config" })) {
            try {
                runBlocking { pingProcessor.pingServer(bad) }
                fail("ping of ${bad.serverStatusUrl} passed")
            } catch (expected: PingException) {
            }
        }

        // Offline the check fails before any request, with NetworkConnectionException instead of
        // PingException.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        try {
            runBlocking { pingProcessor.pingServer(server(8090)) }
            fail("ping passed offline")
        } catch (expected: NetworkConnectionException) {
        }
    }

    @Test
    fun setDataAppliesAFullAnswerAndStopsAtAMissingField() {
        val answer = Gson().fromJson(URL("http://localhost:8090/config").readText(), InitialResponse::class.java)
        Config.setData(answer)
        assertEquals(listOf("1006", "1005", "1004", "1003", "1002", "1001"), Config.listNew.toList())
        assertEquals("localhost:8090", Config.server.address)
        assertEquals(30L, Config.fullAdGlobalLimiterSeconds)
        // After a full answer, AdBlockerStack's next shouldShow() is true and the last element of
        // its stack is false.
        assertEquals(listOf(true, false), listOf(AdBlockerStack.shouldShow(), AdBlockerStack.stack.last))

        // Fields are applied in order until one is missing. "a,b," yields just a and b, with no
        // empty id after the trailing comma. listTop null then throws, so fullAdFrequency is never
        // reached and keeps 5 from the full answer above, not 3.
        val broken = InitialResponse.newTestInstance().apply { listNew = "a,b,"; listTop = null; fullAdFrequency = 3 }
        try {
            Config.setData(broken)
            fail("a missing top list passed")
        } catch (expected: NullPointerException) {
        }
        assertEquals(listOf("a", "b"), Config.listNew.toList())
        assertEquals(5, Config.fullAdFrequency)
    }

    @Test
    fun adBlockerStackCyclesThroughTheConfiguration() {
        Config.setData(Gson().fromJson(URL("http://localhost:8090/config").readText(), InitialResponse::class.java))
        assertEquals(listOf(true, false, true, false), List(4) { AdBlockerStack.consume() })
        // Another sequence runs once; then the configuration's "10" comes back.
        AdBlockerStack.refresh("011")
        // Trace of the 5 results: "011" gives false, true, true, and then the configuration's "10"
        // restarts with true, false.
        assertEquals(listOf(false, true, true, true, false), List(5) { AdBlockerStack.consume() })
    }
}
