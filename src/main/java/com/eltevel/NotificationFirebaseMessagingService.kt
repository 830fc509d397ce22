/*
 * Turns incoming push data messages into system notifications and reports refreshed push tokens to
 * a backend. For a message with a data payload, it reads the title, text and optional image and
 * icon URLs. If either URL is present, the pictures are downloaded on an IO coroutine and the
 * notification is posted from the main dispatcher; otherwise it is posted at once.
 * sendNotification builds and posts the notification, creating the channel first on Android O and
 * later. Token refreshes go through the companion object, which gets its services from Koin and
 * sends the token on a global coroutine.
 */
package com.eltevel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap

import com.eltevel.core.platform.AppContextProvider
import com.eltevel.features.serverdata.ServerDataService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

class NotificationFirebaseMessagingService : FirebaseMessagingService(), CoroutineScope {
    /**
     * Parent of every coroutine this service's scope launches.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message without a sender throws here, before the payload is read.
        val from = remoteMessage.from!!
        Timber.d("From: %s", from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)

            val imageUrl = remoteMessage.data["ImageUrl"]
            val title = remoteMessage.data["Title"]
            val body = remoteMessage.data["Message"]
            val iconImageUrl = remoteMessage.data["IconImageUrl"]

            // This path is asynchronous, so onMessageReceived returns before the notification
            // appears. Any download or decoding error ends in the catch below, and no notification
            // is shown.
            if (imageUrl != null || iconImageUrl != null) {
                launch(Dispatchers.IO) {
                    try {
                        // Both images are loaded in parallel before the notification is shown
                        val imageTask = async {
                            imageUrl?.let { url ->
                                URL(url).openStream().use { Drawable.createFromStream(it, url) }
                            }
                        }
                        val iconImageTask = async {
                            iconImageUrl?.let { url ->
                                URL(url).openStream().use { Drawable.createFromStream(it, url) }
                            }
                        }
                        // A failure in either download is rethrown by await and caught below.
                        val image = imageTask.await()
                        val iconImage = iconImageTask.await()
                        // Building and posting happen on the main dispatcher, after both downloads
                        // have finished.
                        withContext(Dispatchers.Main) {
                            sendNotification(
                                title,
                                body,
                                image?.toBitmap(),
                                iconImage?.toBitmap()
                            )
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Fetching imageUrls or sendingNotification")
                    }
                }
            } else {
                // With no URLs, the notification is posted directly on the calling thread.
                sendNotification(
                    title,
                    body,
                    null,
                    null
                )
            }
        } else {
            Timber.d("Message data payload is empty, skip showing notification")
        }
    }

    override fun onNewToken(token: String) {
        try {
            Timber.d("Refreshed token")
            sendRegistrationToServer(token)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun sendNotification(
        title: String? = null,
        messageBody: String?,
        image: Bitmap?,
        iconImage: Bitmap?
    ) {
        // Equal title and body give an equal id, so a repeated message replaces the earlier
        // notification. Null parts become the text "null" here; for example, a null title and the
        // body "Hi" hash "nullHi".
        val notificationId = "$title${messageBody}".hashCode()
        val channelId = getString(R.string.default_notification_channel_id)
        val intent = Intent(this, mainActivityClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The id doubles as the request code, so messages with different ids get separate pending
        // intents. FLAG_ONE_SHOT lets each intent fire only once.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
        iconImage?.let {
            notificationBuilder.setLargeIcon(iconImage)
        }
        // With an image, the expanded view shows it, with the title as the big title and the body
        // as the summary text.
        image?.let {
            notificationBuilder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .setBigContentTitle(title)
                    .setSummaryText(messageBody)
            )
        }
        notificationBuilder
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setSound(defaultSoundUri)


        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on. The channel is created again on
        // every notification with the same id from resources, so it is always present before
        // notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Activity opened when the notification is tapped; CLEAR_TOP clears activities above it if it
     * is already in the task.
     */
    val mainActivityClass : Class<out AppCompatActivity> = MainActivity::class.java

    companion object : KoinComponent {
        /**
         * The injected services are lazy and are first resolved inside the coroutine. Failures
         * there are logged without the exception and never reach onNewToken's catch. The last
         * argument is the local time as hours and minutes, such as "14:05".
         */
        fun sendRegistrationToServer(token: String) {
            val serverInfoApi by inject<ServerDataService>()
            val appContextProvider by inject<AppContextProvider>()
            GlobalScope.launch {
                try {
                    serverInfoApi.registerDeviceToken(
                        appContextProvider.appId,
                        token,
                        appContextProvider.lang,
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                    )
                } catch (e: Exception) {
                    Timber.e("Failed to send registration token to server")
                }
            }
        }
    }
}
