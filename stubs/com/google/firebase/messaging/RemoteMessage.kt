// Stands in for Firebase Cloud Messaging's RemoteMessage, which can't be had here: a message's bundle
// as FCM delivers it (notification fields under "gcm.notification.", data as plain string extras).
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    class Notification internal constructor(b: Bundle) {
        val title: String? = b.getString(PREFIX + "title")
        val body: String? = b.getString(PREFIX + "body")
        val sound: String? = b.getString(PREFIX + "sound2") ?: b.getString(PREFIX + "sound")
    }

    /** The notification part, or null for a data-only message. */
    val notification: Notification? =
        if (bundle.keySet().any { it.startsWith(PREFIX) }) Notification(bundle) else null

    /** The data payload: string extras that are not FCM's own fields. */
    val data: Map<String, String>
        get() = bundle.keySet().filter { k -> RESERVED.none { k.startsWith(it) } }
            .mapNotNull { k -> (bundle.get(k) as? String)?.let { k to it } }.toMap()

    companion object {
        private const val PREFIX = "gcm.notification."
        private val RESERVED = listOf("google.", "gcm.", "from", "message_type", "collapse_key")
    }
}
