/*
 * Checks a cold start from end to end. Robolectric creates the application, whose start must leave
 * a Koin container that can make a ServerDataViewModel and must register a notification channel.
 * Only then is MainActivity built, and once the server's answer has filled its adapter it must
 * show the first of six pages of the news list.
 */
package com.eltevel

import android.app.NotificationManager
import android.widget.TextView
import android.widget.ToggleButton
import androidx.viewpager.widget.ViewPager
import com.eltevel.features.serverdata.ServerDataViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun appStartsAndMainActivityOpensWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // These two checks run before any activity exists, so MyApplication's own start must have
        // set up both the container and the channel.
        assertNotNull(GlobalContext.get().get<ServerDataViewModel>())
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("wallpaperDownloadedChannel"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() returns before the network answers, so the test waits for the adapter; otherwise
        // the assertions below would see an empty pager.
        idleUntil { activity.adapter!!.count > 0 }

        assertEquals(6, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("1/6", activity.findViewById<TextView>(R.id.tvPageCounter).text.toString())
        assertTrue(activity.findViewById<ToggleButton>(R.id.btnNews).isChecked)
        assertEquals("1006", activity.currentId)
    }
}
