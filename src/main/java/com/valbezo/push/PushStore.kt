/*
 * Keeps push-polling settings and state in a private SharedPreferences file, with one property per
 * key. Each getter reads the file directly and each setter saves through apply(), so this object
 * caches nothing and every instance sees the same values. When a key is missing, the getter falls
 * back to a default: an empty string, zero, false, "[]" for the schedule, the PushLogic defaults
 * for interval and lead, or DEFAULT_URL. clearDevice resets the state tied to the device in one
 * edit.
 */
package com.valbezo.push

import android.content.Context
import android.content.SharedPreferences

/** Хранилище токена, курсора и кэша расписания. */
class PushStore(context: Context) {

    /**
     * Built from the application context, so the store keeps no reference to the context passed
     * in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("wolfots_push", Context.MODE_PRIVATE)

    /**
     * Reads as an empty string when never set or after clearDevice; a null from getString is also
     * mapped to "".
     */
    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    /**
     * Falls back to DEFAULT_URL until a value is stored.
     */
    var url: String
        get() = prefs.getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL
        set(v) = prefs.edit().putString(KEY_URL, v).apply()

    var intervalMinutes: Int
        get() = prefs.getInt(KEY_INTERVAL, PushLogic.DEFAULT_INTERVAL)
        set(v) = prefs.edit().putInt(KEY_INTERVAL, v).apply()

    var leadMinutes: Int
        get() = prefs.getInt(KEY_LEAD, PushLogic.DEFAULT_LEAD)
        set(v) = prefs.edit().putInt(KEY_LEAD, v).apply()

    /**
     * Starts at 0 when never set and returns to 0 after clearDevice removes the key.
     */
    var cursor: Long
        get() = prefs.getLong(KEY_CURSOR, 0L)
        set(v) = prefs.edit().putLong(KEY_CURSOR, v).apply()

    /**
     * Off by default; clearDevice writes false explicitly instead of removing the key.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_ENABLED, v).apply()

    /** Причина остановки опросов (пусто, если не задана). */
    var stoppedReason: String
        get() = prefs.getString(KEY_STOPPED, "") ?: ""
        set(v) = prefs.edit().putString(KEY_STOPPED, v).apply()

    // --- Диагностика ---
    var lastPollAt: Long
        get() = prefs.getLong(KEY_LAST_POLL_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_POLL_AT, v).apply()

    /** Результат последнего опроса. */
    var lastResult: Int
        get() = prefs.getInt(KEY_LAST_RESULT, 0)
        set(v) = prefs.edit().putInt(KEY_LAST_RESULT, v).apply()

    /**
     * Reads 0 after clearDevice removes the key.
     */
    var failures: Int
        get() = prefs.getInt(KEY_FAILURES, 0)
        set(v) = prefs.edit().putInt(KEY_FAILURES, v).apply()

    /** Планируемое время следующего опроса. */
    var nextPollAt: Long
        get() = prefs.getLong(KEY_NEXT_POLL_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_NEXT_POLL_AT, v).apply()

    /** Кэш расписания в виде JSON-массива. */
    var schedule: String
        get() = prefs.getString(KEY_SCHEDULE, "[]") ?: "[]"
        set(v) = prefs.edit().putString(KEY_SCHEDULE, v).apply()

    /** Коды, по которым планируется локальный будильник. */
    var alarmCodes: String
        get() = prefs.getString(KEY_ALARMS, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ALARMS, v).apply()

    /** Последнее сообщение об ошибке опроса для диагностики. */
    var lastError: String
        get() = prefs.getString(KEY_LAST_ERROR, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LAST_ERROR, v).apply()

    /** Кто совершает периодические опросы (диагностика). */
    var scheduler: String
        get() = prefs.getString(KEY_SCHEDULER, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SCHEDULER, v).apply()

    /**
     * Uses one editor, so the five removals and enabled=false are committed together. The url,
     * interval, lead, stoppedReason, alarmCodes and the other diagnostic values are kept. After
     * this call, schedule reads "[]" again.
     */
    fun clearDevice() = prefs.edit()
        .remove(KEY_TOKEN).remove(KEY_CURSOR).remove(KEY_SCHEDULE)
        .remove(KEY_FAILURES).remove(KEY_NEXT_POLL_AT)
        .putBoolean(KEY_ENABLED, false)
        .apply()

    companion object {
        private const val DEFAULT_URL = "https://game-server.example/api/push/v1/poll"
        // These strings are the stored key names, so renaming one makes any value already saved
        // under the old name unreadable.
        private const val KEY_TOKEN = "token"
        private const val KEY_URL = "url"
        private const val KEY_INTERVAL = "interval"
        private const val KEY_LEAD = "lead"
        private const val KEY_CURSOR = "cursor"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_STOPPED = "stopped"
        private const val KEY_LAST_POLL_AT = "lastPollAt"
        private const val KEY_LAST_RESULT = "lastResult"
        private const val KEY_FAILURES = "failures"
        private const val KEY_NEXT_POLL_AT = "nextPollAt"
        private const val KEY_SCHEDULE = "schedule"
        private const val KEY_ALARMS = "alarms"
        private const val KEY_LAST_ERROR = "lastError"
        private const val KEY_SCHEDULER = "scheduler"
    }
}
