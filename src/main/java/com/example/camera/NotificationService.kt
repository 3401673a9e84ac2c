/*
 * Keeps the connected listener instance in a static field so that clear() can cancel all of its
 * notifications; while none is connected, clear does nothing.
 */
package com.example.camera

import android.service.notification.NotificationListenerService

/**
 * The notification listener; [clear] clears what the connected listener is shown.
 */
class NotificationService : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = this
    }

    override fun onListenerDisconnected() {
        // Dropped before super so that clear() stops reaching this listener.
        connected = null
        super.onListenerDisconnected()
    }

    companion object {
        private var connected: NotificationService? = null

        fun clear() {
            connected?.cancelAllNotifications()
        }
    }
}
