/*
 * Tests the push path: the device token is registered at start and again when it changes, and
 * NotificationFirebaseMessagingService turns received data into notifications. The registration
 * test plants a Timber tree to capture the URL the app logs. It then asks the server which token
 * it holds for the device id that AppTest sets. Notifications are read from Robolectric's shadow
 * NotificationManager.
 */
package com.eltevel

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    /**
     * Only 8089 runs; both the token registration and the notification images go there.
     */
    override val serverPorts = intArrayOf(8089)
    private val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each call sets up a fresh service through Robolectric and hands it a RemoteMessage whose
     * data is the map.
     */
    private fun receive(data: Map<String, String>) =
        Robolectric.setupService(NotificationFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("sender", data))

    @Test
    fun theTokenIsRegisteredAtStartAndWhenItChanges() {
        val requests = mutableListOf<String>()
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // The log can come from a worker thread, hence the synchronized add; only the URL
                // after ": " is kept.
                if (message.startsWith("registerDeviceToken: ")) synchronized(requests) { requests.add(message.substringAfter(": ")) }
            }
        }
        Timber.plant(tree)
        try {
            val token = FirebaseInstanceId.getInstance().instanceId.result.token
            idleUntil { server!!.token("test-device") == token }
            // The URL is compared only up to &godzina=, because that value follows the clock. The
            // rest is matched by pattern, with the colon URL-encoded as %3A.
            assertEquals("http://localhost:8089/android_v2/powiadomienia_push.php?application_id=com.eltevel.halloween" +
                    "&android_id=test-device&token_fcm=$token&jezyk=en", requests[0].substringBefore("&godzina="))
            assertTrue(requests[0], requests[0].matches(Regex(".*&godzina=\\d\\d%3A\\d\\d&opcja=dodaj")))

            Robolectric.setupService(NotificationFirebaseMessagingService::class.java).onNewToken("new-token")
            idleUntil { server!!.token("test-device") == "new-token" }
            assertTrue(ShadowLog.getLogs().none { it.msg == "Failed to send registration token to server" })
        } finally {
            Timber.uproot(tree)
        }
    }

    @Test
    fun aTextMessagePostsANotificationThatOpensTheAppAndRepeatsReplaceIt() {
        // The same message arrives twice but only one notification is left, because the second
        // replaces the first.
        repeat(2) { receive(mapOf("Title" to "New wallpapers", "Message" to "Six new ones")) }
        val notification = notifications.single()
        assertEquals("New wallpapers", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Six new ones", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aMessageWithImagesCarriesTheBigPictureAndTheIcon() {
        receive(mapOf("Title" to "Pumpkins", "Message" to "Look", "ImageUrl" to "http://localhost:8089/img/1001.jpg",
            "IconImageUrl" to "http://localhost:8089/img/1002.jpg"))
        // The images are fetched from 8089 off the main thread, so the notification only appears
        // after waiting.
        idleUntil { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertNotNull(notification.getLargeIcon())
        assertNotNull(notification.extras.get(NotificationCompat.EXTRA_PICTURE))
    }

    @Test
    fun aMessageWithoutDataShowsNothing() {
        receive(emptyMap())
        // One looper step gives any posted work a chance to run before the test checks that
        // nothing was shown.
        idleUntil { true }
        assertTrue(notifications.isEmpty())
    }
}
