/*
 * Turns incoming push messages into local notifications and passes push tokens to the portal as a
 * cookie on the main URL. Tokens arrive from the system through onNewToken or on request through
 * retrieveAndRegisterToken, and both paths end in the same cookie write.
 */
package com.qualato.schoolerp.services

import android.content.Context
import android.webkit.CookieManager

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import com.qualato.schoolerp.MainActivity
import com.qualato.schoolerp.utils.NotificationHelper

class QualatoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Title and body fall back separately, so a notification part with a title but no body
        // takes its body from the data map; if both sources are absent, null is passed.
        NotificationHelper.showNotification(
            this,
            message.notification?.title ?: message.data["title"],
            message.notification?.body ?: message.data["body"]
        )
    }

    override fun onNewToken(token: String) {
        registerToken(token)
    }

    companion object {

        /** Fetches the current push token and registers it; without a Firebase configuration, does nothing. */
        fun retrieveAndRegisterToken(context: Context) {
            if (FirebaseApp.initializeApp(context) == null) return
            FirebaseMessaging.getInstance().token.addOnSuccessListener { registerToken(it) }
        }

        /** Hands the token to the portal as a cookie, sent with the signed-in session. */
        private fun registerToken(token: String) {
            CookieManager.getInstance().apply {
                setCookie(MainActivity.MAIN_URL, "fcm_token=$token")
                // flush writes the cookie store to disk right away, so the token survives the
                // process ending soon after.
                flush()
            }
        }
    }
}
