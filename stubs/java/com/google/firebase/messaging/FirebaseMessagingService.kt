// Stand-in for Firebase Cloud Messaging's service and message: the push service can't be had here.
// Android (or a test) creates the service and hands it a RemoteMessage or a new token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * Firebase's RemoteMessage is built from a Bundle; this one takes the sender and data directly.
 */
class RemoteMessage(val from: String?, val data: Map<String, String>)
