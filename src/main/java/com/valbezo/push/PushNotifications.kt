/*
 * Shows a text message as a system notification on a channel chosen by event group, but only after
 * checking that the app may post. ensureChannels creates the four channels in GROUPS on Android O
 * and later. channelFor maps a group to its channel id. permissionState and canPost decide whether
 * posting is allowed at all. post chains these steps: it checks canPost, ensures the channels
 * exist, builds a tap intent that opens the app, and returns true only when notify ran without a
 * SecurityException.
 */
package com.valbezo.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.github.valbezo.R

/**
 * Displays a WolfOTS event as a native notification, one channel per event group.
 */
object PushNotifications {
    /** group -> (channelId, display name); the names are what users see in system settings */
    private val GROUPS = linkedMapOf(
        "raids" to ("wolfots_raids" to "Raids and events"),
        "hunt" to ("wolfots_hunt" to "Auto-hunt"),
        "market" to ("wolfots_market" to "Market"),
        "account" to ("wolfots_account" to "Account")
    )

    /**
     * An unknown group falls back to the "account" entry, so "pvp" yields "wolfots_account"; the
     * !! relies on "account" staying in GROUPS.
     */
    fun channelFor(group: String): String = (GROUPS[group] ?: GROUPS["account"]!!).first

    /** Idempotent: safe to call on every launch and before every post. */
    fun ensureChannels(context: Context) {
        // Channels only exist from API 26, so older versions create nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        GROUPS.forEach { (_, meta) ->
            if (nm.getNotificationChannel(meta.first) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(meta.first, meta.second, NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
    }

    /**
     * Below API 33 there is no runtime permission, so the app-level switch chooses between
     * "granted" and "blocked". From API 33 only the POST_NOTIFICATIONS grant decides, giving
     * "granted" or "denied".
     */
    fun permissionState(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "granted" else "blocked"
        }
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return if (granted) "granted" else "denied"
    }

    /**
     * From API 33 a granted permission is not enough, because the user can still switch
     * notifications off for the app; the second check covers that. Below API 33 it repeats the
     * first check.
     */
    fun canPost(context: Context): Boolean =
        permissionState(context) == "granted" && NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun post(context: Context, id: Int, group: String, text: String): Boolean {
        // Empty text returns false, the same result as a missing permission.
        if (!canPost(context) || text.isEmpty()) return false
        ensureChannels(context)
        // A tap opens the package's launcher activity; a package without one falls back to an
        // explicit component named by class.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent().setClassName(context, "com.valbezo.MainActivity")
        // NEW_TASK is needed because this intent can be started from a non-activity context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent. FLAG_IMMUTABLE is only defined from API 23.
        val pending = PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        // Both the collapsed and the expanded text are cut to 200 characters.
        val notification = NotificationCompat.Builder(context, channelFor(group))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("WolfOTS")
            .setContentText(text.take(200))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text.take(200)))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // notify can still throw SecurityException if the permission is revoked after canPost;
        // that case returns false.
        return try {
            NotificationManagerCompat.from(context).notify(id, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }
}
