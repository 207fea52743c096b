package com.valbezo.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat
import org.json.JSONException
import org.json.JSONObject

// Lifecycle entry points: configure starts, disable stops, status reports.
object PushManager {

    fun configure(context: Context, json: String): Boolean {
        val parsed = PushConfig.parse(json) ?: return false
        val store = PushStore(context)
        // A new token resets the cursor and schedule; the same token keeps both.
        val sameToken = parsed.token == store.token
        // All settings are written before enabled is set to true.
        store.token = parsed.token
        store.url = parsed.url
        store.intervalMinutes = parsed.interval
        store.leadMinutes = parsed.lead
        if (!sameToken) { store.cursor = 0L; store.schedule = "[]" }
        // Failures and the stop reason reset on every configure, even with the same token.
        store.failures = 0
        store.stoppedReason = ""
        store.enabled = true
        PushNotifications.ensureChannels(context)
        // Re-arm alarms from the stored schedule, then poll right away.
        PushScheduler.replanAlarms(context)
        // The next scheduled poll comes 60 s later for the same token and 5 s later for a new one.
        // The immediate poll runs alongside it.
        PushScheduler.scheduleNext(context, if (sameToken) 60L else 5L)
        PushPoller.pollAsync(context)
        return true
    }

    fun disable(context: Context) {
        PushScheduler.cancel(context)
        PushStore(context).clearDevice()
        // A user-initiated stop leaves no stop reason behind.
        PushStore(context).stoppedReason = ""
    }

    // Android 13+ runtime permission; returns false below API 33 or without an activity.
    fun requestPermission(activity: Activity?): Boolean {
        if (Build.VERSION.SDK_INT < 33 || activity == null) return false
        return try {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 22352)
            true
        } catch (e: Exception) {
            false
        }
    }

    // Current state as a JSON string.
    @Throws(JSONException::class)
    fun status(context: Context): String {
        val s = PushStore(context)
        return JSONObject()
            .put("supported", true)
            .put("enabled", s.enabled && s.token.isNotEmpty())
            .put("permission", PushNotifications.permissionState(context))
            .put("intervalMinutes", s.intervalMinutes)
            .put("leadMinutes", s.leadMinutes)
            .put("lastPollAt", s.lastPollAt)
            .put("lastResult", s.lastResult)
            .put("failures", s.failures)
            .put("nextPollAt", s.nextPollAt / 1000)
            .put("cursor", s.cursor)
            .put("alarms", s.alarmCodes.split(',').count { it.isNotEmpty() })
            .put("stoppedReason", s.stoppedReason)
            .put("lastError", s.lastError)
            .put("scheduler", s.scheduler)
            .toString()
    }
}
