/*
 * Decides when the next poll runs and arms per-event alarms from the cached schedule. scheduleNext
 * tries three JobInfo configurations in turn for PushJobService under one job id, then falls back
 * to a PushAlarmReceiver alarm. It records in PushStore the mechanism used, the planned time in
 * milliseconds and the first failure text. A separate set of alarms, one per entry from
 * PushLogic.planAlarms, is tracked through request codes in alarmCodes so cancelAlarms can find
 * them again; replanAlarms cancels those first. cancel removes the job, the poll alarm and the
 * schedule alarms together.
 */
package com.valbezo.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONArray

/**
 * Schedules the next poll with JobScheduler, falling back to an AlarmManager
 * alarm when no job can be scheduled, and arms alarms for scheduled events.
 */
object PushScheduler {
    /**
     * Fixed ids mean each new schedule replaces the previous job or poll alarm instead of adding
     * another one.
     */
    const val JOB_ID = 1464881992
    const val POLL_ALARM_CODE = 1464881993

    /**
     * Schedule the next poll. [delaySeconds] is relative; 0 = run ASAP.
     */
    fun scheduleNext(context: Context, delaySeconds: Long) {
        val store = PushStore(context)
        if (!store.enabled || store.token.isEmpty()) return
        // A negative delay becomes 0 ms, and anything above MAX_NEXT_SECONDS is clamped to it
        // before conversion to milliseconds.
        val delayMs = delaySeconds.coerceIn(0, PushLogic.MAX_NEXT_SECONDS) * 1_000
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        var scheduled = false
        var detail = if (scheduler == null) "no JobScheduler" else ""
        if (scheduler != null) {
            val component = ComponentName(context, PushJobService::class.java)
            // Ambitious -> compatible -> minimal.
            val builders = listOf<(JobInfo.Builder) -> JobInfo.Builder>(
                { builder ->
                    builder
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(delayMs)
                        .setOverrideDeadline(delayMs + 6 * 3_600_000L) // at most 6h late
                        .setPersisted(true)
                        .setBackoffCriteria(30 * 60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                },
                { builder ->
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(delayMs)
                },
                { builder -> builder.setMinimumLatency(delayMs) }
            )
            // The first configuration that schedules wins. All of them use JOB_ID, so a success
            // replaces any pending poll job.
            for (configure in builders) {
                try {
                    val job = configure(JobInfo.Builder(JOB_ID, component)).build()
                    if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) {
                        scheduled = true
                        break
                    }
                    // Keep the first failure reason.
                    if (detail.isEmpty()) detail = "JobScheduler refused the job"
                } catch (error: Exception) {
                    if (detail.isEmpty()) {
                        // Only the first failure is kept, cut to 160 characters.
                        detail = "${error.javaClass.simpleName}: ${error.message.orEmpty()}".take(160)
                    }
                }
            }
            if (scheduled) {
                // Removing the fallback alarm keeps a job and a poll alarm from both being
                // pending.
                cancelPollAlarm(context)
                store.nextPollAt = System.currentTimeMillis() + delayMs
                store.scheduler = "job"
                // detail can still hold an earlier builder's failure even though a later builder
                // succeeded.
                store.lastError = detail
                return
            }
        }
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires at least 5 s ahead: a delay of 0 gives now + 5000 ms.
            val triggerAt = System.currentTimeMillis() + maxOf(delayMs, 5_000L)
            // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so setting
            // it replaces any earlier poll alarm.
            val pending = pollAlarmIntent(context, create = true)!!
            // Inexact alarm, allowed while idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
            store.nextPollAt = triggerAt
            store.scheduler = "alarm"
        } catch (error: Exception) {
            // The alarm failure is appended to any job failure, and the whole text is cut to 200
            // characters.
            detail = (detail + "; alarm ${error.javaClass.simpleName}: ${error.message.orEmpty()}").take(200)
            // An empty scheduler value records that neither a job nor an alarm was set.
            store.scheduler = ""
        }
        store.lastError = detail
    }

    /**
     * With create false, FLAG_NO_CREATE returns null when no such PendingIntent exists.
     */
    private fun pollAlarmIntent(context: Context, create: Boolean): PendingIntent? {
        val intent = Intent(context, PushAlarmReceiver::class.java)
            .setAction(PushAlarmReceiver.ACTION_POLL)
        return PendingIntent.getBroadcast(
            context, POLL_ALARM_CODE, intent,
            (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
    }

    private fun cancelPollAlarm(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val pending = pollAlarmIntent(context, create = false) ?: return
        alarm?.cancel(pending)
        // Cancelling the PendingIntent itself makes later NO_CREATE lookups return null.
        pending.cancel()
    }

    /** Cancels the poll job, the poll alarm and all schedule alarms. */
    fun cancel(context: Context) {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(JOB_ID)
        cancelPollAlarm(context)
        cancelAlarms(context)
        PushStore(context).nextPollAt = 0
    }

    // --- schedule alarms (independent of the poll work) ---

    private fun alarmIntent(context: Context, code: Int, item: PushLogic.Scheduled?, create: Boolean): PendingIntent? {
        // Extras are not part of PendingIntent matching, so a lookup with a null item and the same
        // code finds the armed alarm.
        val intent = Intent(context, PushAlarmReceiver::class.java).setAction(PushAlarmReceiver.ACTION_ALARM)
        if (item != null) {
            intent.putExtra("key", item.key)
                .putExtra("group", item.group)
                .putExtra("text", item.text)
                .putExtra("at", item.at)
        }
        return PendingIntent.getBroadcast(
            context, code, intent,
            (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
    }

    fun cancelAlarms(context: Context) {
        val store = PushStore(context)
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // Codes are stored comma-separated; pieces that do not parse are dropped, and an empty
        // string yields none.
        store.alarmCodes.split(',').mapNotNull { it.toIntOrNull() }.forEach { code ->
            val pending = alarmIntent(context, code, null, create = false) ?: return@forEach
            alarm?.cancel(pending)
            pending.cancel()
        }
        store.alarmCodes = ""
    }

    /** Parses at most 100 entries, keeping only the known fields. */
    fun parseSchedule(json: String): List<PushLogic.Scheduled> {
        val out = mutableListOf<PushLogic.Scheduled>()
        // Invalid JSON throws before the loop, leaving the list empty.
        try {
            val array = JSONArray(json)
            // Fields are truncated, a missing group becomes "raids" and a missing "at" becomes 0.
            for (i in 0 until minOf(array.length(), 100)) {
                val item = array.optJSONObject(i) ?: continue
                out.add(
                    PushLogic.Scheduled(
                        key = item.optString("key", "").take(64),
                        group = item.optString("group", "raids").take(16),
                        text = item.optString("text", "").take(200),
                        at = item.optLong("at", 0)
                    )
                )
            }
        } catch (e: Exception) {
            // Invalid JSON: no schedule.
        }
        return out
    }

    /** Cancels previous alarms, then arms the currently eligible ones. Idempotent. */
    fun replanAlarms(context: Context) {
        cancelAlarms(context)
        val store = PushStore(context)
        // Cancelling comes first, so a disabled store still ends with no schedule alarms.
        if (!store.enabled || store.token.isEmpty()) return
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Current time is passed in seconds, together with the lead in minutes.
        val alarms = PushLogic.planAlarms(
            parseSchedule(store.schedule),
            System.currentTimeMillis() / 1000,
            store.leadMinutes
        )
        val armed = mutableListOf<Int>()
        for (entry in alarms) {
            val pending = alarmIntent(context, entry.code, entry.item, create = true) ?: continue
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.triggerAtMs, pending)
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, entry.triggerAtMs, pending)
            }
            armed.add(entry.code)
        }
        // Only codes whose alarms were actually set are saved for the next cancelAlarms.
        store.alarmCodes = armed.joinToString(",")
    }
}
