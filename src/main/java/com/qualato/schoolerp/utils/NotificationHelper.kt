/*
 * Creates the app's single high-importance notification channel and posts notifications on it, and
 * each one opens the main screen when tapped. showNotification creates the channel before every
 * post, because on Android 8 and later a notification on a channel that doesn't exist is not
 * shown.
 */
package com.qualato.schoolerp.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.qualato.schoolerp.MainActivity
import com.qualato.schoolerp.R

object NotificationHelper {

    const val CHANNEL_ID = "qualato_notifications"

    fun createNotificationChannels(context: Context) {
        // Channels exist only from API 26, so earlier versions have nothing to create and ignore
        // the builder's channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = context.getString(R.string.notification_channel_description) }
        notificationManager(context).createNotificationChannel(channel)
    }

    /** Posts [title] and [body] on the app's channel; a tap opens [MainActivity]. */
    fun showNotification(context: Context, title: String?, body: String?) {
        createNotificationChannels(context)  // a message may come before the app was ever opened
        // CLEAR_TOP brings an existing main screen forward instead of stacking a second one, and
        // NEW_TASK is needed because the context may be a service.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // toInt keeps the low 32 bits of the millisecond clock, so posts made in different
        // milliseconds get different ids and stack rather than replace each other.
        notificationManager(context).notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
