/*
 * Robolectric tests that create the messaging service as the system does and feed it messages and
 * tokens directly. They check the posted notification's channel, title, text and the activity its
 * tap opens, and that a new token reaches the cookie store for the main URL.
 */
package com.qualato.schoolerp

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.webkit.CookieManager

import com.google.firebase.messaging.RemoteMessage
import com.qualato.schoolerp.services.QualatoFirebaseMessagingService
import com.qualato.schoolerp.utils.NotificationHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The messaging service as Android creates it. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    /**
     * setupService also runs onCreate, so the service can fetch system services.
     */
    private val service = Robolectric.setupService(QualatoFirebaseMessagingService::class.java)

    private val notifications = service.getSystemService(NotificationManager::class.java)

    private fun shownNotification(): Notification = shadowOf(notifications).allNotifications.single()

    @Test
    fun anIncomingMessageBecomesANotificationOnTheAppsChannelThatOpensTheApp() {
        // This message carries both a notification title and a data title, and the notification's
        // title wins.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Exam timetable")
            putString("gcm.n.body", "Published for term 2")
            putString("title", "data title")
        }))
        val notification = shownNotification()
        assertEquals(NotificationHelper.CHANNEL_ID, notification.channelId)
        assertEquals("Exam timetable", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Published for term 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // cancelAll empties the list so single() sees only the next notification. That message has
        // data only, so its title and body come from the data map.
        notifications.cancelAll()
        service.onMessageReceived(RemoteMessage.Builder("portal").addData("title", "Fees").addData("body", "Due Friday").build())
        assertEquals("Fees", shownNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Due Friday", shownNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aNewTokenIsHandedToThePortal() {
        service.onNewToken("token-123")
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.MAIN_URL).contains("fcm_token=token-123"))
    }
}
