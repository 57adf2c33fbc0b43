// Stands in for Firebase Cloud Messaging's FirebaseMessagingService, which can't be had here: a
// com.google.firebase.MESSAGING_EVENT intent started at the service (as the FCM client would send it)
// is read as a RemoteMessage and handed to onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
        }
        return START_NOT_STICKY
    }

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
