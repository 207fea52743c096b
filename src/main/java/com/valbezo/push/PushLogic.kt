package com.valbezo.push

import java.net.URI

object PushLogic {

    const val ERROR_BACKOFF_SECONDS = 30 * 60L
    const val NOT_FOUND_BACKOFF_SECONDS = 6 * 3600L
    const val ERROR_BACKOFF_MAX_SECONDS = 6 * 3600L
    const val MIN_NEXT_SECONDS = 15 * 60L
    const val MAX_NEXT_SECONDS = 24 * 3600L
    const val MAX_ALARMS = 20
    const val MAX_EVENTS = 20
    const val MAX_REPLY_BYTES = 64 * 1024
    const val DEFAULT_URL = "https://notify-host.example/api/push/v1/poll"
    const val DEFAULT_INTERVAL = 30
    const val DEFAULT_LEAD = 10
    val INTERVALS = intArrayOf(15, 30, 60)

    // The token is only sent to an https URL on the known hosts, without
    // credentials, query or fragment, on the default port or 443.
    fun isAllowedUrl(url: String): Boolean = try {
        val u = URI(url)
        (u.scheme == "https" &&
            (u.host == "notify-host.example" || u.host == "www.notify-host.example") &&
            u.rawUserInfo == null && (u.port == -1 || u.port == 443) &&
            u.rawQuery == null && u.rawFragment == null)
    } catch (e: Exception) {
        false
    }

    fun isValidToken(token: String): Boolean =
        token.length in 32..128 && token.all {
            it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z'
        }

    fun validInterval(minutes: Int): Int = if (minutes in INTERVALS) minutes else DEFAULT_INTERVAL

    // The cursor is clamped to be non-negative.
    fun pollUrl(base: String, cursor: Long): String = "$base?after=${maxOf(0L, cursor)}"

    // A server hint may lengthen but never shorten the interval; the result
    // is clamped to the allowed range.
    fun nextAfterOk(intervalMinutes: Int, serverSeconds: Long): Long {
        val next = intervalMinutes * 60L
        // With a 30-minute interval (1800 s), a hint of 7200 gives 7200 and a hint of 600 gives
        // 1800. A hint of 200000 is capped at 86400.
        val adaptive = if (serverSeconds > 0) maxOf(next, serverSeconds) else next
        return adaptive.coerceIn(MIN_NEXT_SECONDS, MAX_NEXT_SECONDS)
    }

    fun verdict(code: Int): String = when (code) {
        200 -> "ok"
        // These codes end polling; every other non-200 code backs off.
        401, 403, 410 -> "stop"
        else -> "backoff"
    }

    // Exponential backoff; 404 starts from a longer base, 429 waits at least
    // 30 minutes or the interval.
    fun backoff(code: Int, failures: Int, intervalMinutes: Int): Long {
        // failures includes the current error, so the first one uses step 0.
        val step = (failures - 1).coerceIn(0, 8)
        val delay = when (code) {
            // For a 404 on the third failure (step 2), 6 h shl 2 = 24 h, which is already the cap.
            404 -> (NOT_FOUND_BACKOFF_SECONDS shl step).coerceAtMost(MAX_NEXT_SECONDS)
            429 -> maxOf(intervalMinutes * 60L, ERROR_BACKOFF_SECONDS)
            else -> (ERROR_BACKOFF_SECONDS shl step).coerceAtMost(ERROR_BACKOFF_MAX_SECONDS)
        }
        // A delay is never shorter than the configured interval and always within 15 min to 24 h.
        return maxOf(delay, intervalMinutes * 60L).coerceIn(MIN_NEXT_SECONDS, MAX_NEXT_SECONDS)
    }

    data class Scheduled(val key: String, val group: String, val text: String, val at: Long)
    data class Alarm(val code: Int, val triggerAtMs: Long, val item: Scheduled)

    // One alarm per upcoming event key, nearest first, capped. A trigger that
    // already falls inside the lead window is clamped to now + 5s.
    fun planAlarms(items: List<Scheduled>, nowSeconds: Long, leadMinutes: Int): List<Alarm> =
        items.asSequence()
            .filter { it.key.isNotEmpty() && it.text.isNotEmpty() && it.at > nowSeconds }
            .distinctBy { it.key }
            .sortedBy { it.at }
            .take(MAX_ALARMS)
            .map { item ->
                val trigger = maxOf(nowSeconds + 5, item.at - leadMinutes * 60L) * 1000L
                Alarm(alarmCode(item.key), trigger, item)
            }
            .toList()

    // Stable code per alarm key: low 24 bits of the key hash under a fixed
    // 0x57 high byte.
    fun alarmCode(key: String): Int = (key.hashCode() and 0xFFFFFF) or 0x57000000
}
