/*
 * Fetches pending events from a push server with a bearer token, shows each new one as a
 * notification and decides when the next poll runs. pollOnce uses the running flag so polls never
 * overlap, then loads PushStore and hands off to pollStore. pollStore builds the request from the
 * stored URL and cursor, maps the HTTP status through PushLogic.verdict, and then either stops the
 * device, handles the reply or schedules a backoff. handle moves the cursor past the events it
 * shows, saves and re-arms any schedule, and returns the delay that is passed to
 * PushScheduler.scheduleNext.
 */
package com.valbezo.push

import android.content.Context

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Polls the push server, posts the returned events and schedules the next poll.
 */
object PushPoller {
    /**
     * Set while a poll runs; compareAndSet lets a concurrent caller skip instead of running a
     * second request.
     */
    private val running = AtomicBoolean(false)

    /** For the "sync now" action: runs off the calling thread. */
    fun pollAsync(context: Context) {
        // The application context is captured so the thread does not keep a caller's activity
        // alive.
        val appContext = context.applicationContext
        Thread { pollOnce(appContext) }.apply { name = "wolfots-push-now" }.start()
    }

    /** Runs at most one poll at a time; a call while another poll runs returns at once. */
    fun pollOnce(context: Context) {
        val appContext = context.applicationContext
        if (!running.compareAndSet(false, true)) return
        try {
            val store = PushStore(appContext)
            // A disabled or tokenless store returns without scheduling, so this path queues no
            // further poll.
            if (!store.enabled || store.token.isEmpty()) return
            try {
                pollStore(appContext, store)
            } catch (e: Throwable) {
                // Unexpected failure: count it and back off.
                store.failures += 1
                // -2 marks a failure thrown out of pollStore, such as malformed JSON in handle,
                // apart from HTTP codes and the -1 network case.
                store.lastResult = -2
                PushScheduler.scheduleNext(
                    appContext,
                    PushLogic.backoff(-2, store.failures, store.intervalMinutes)
                )
            }
        } finally {
            // Reset in finally, so an early return or an exception still lets later polls run.
            running.set(false)
        }
    }

    private fun pollStore(appContext: Context, store: PushStore) {
        val base = store.url
        // A rejected URL stops the device before any request carries the token.
        if (!PushLogic.isAllowedUrl(base)) {
            stop(appContext, store, "bad_url")
            return
        }
        var code = -1
        var body = ""
        try {
            val connection = URL(PushLogic.pollUrl(base, store.cursor)).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false // redirects are not followed, so the bearer stays with this URL
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.useCaches = false
                connection.setRequestProperty("Authorization", "Bearer ${store.token}")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "WolfOTS-Android-Push/1")
                // The body is read only on 200; every other status leaves it empty.
                code = connection.responseCode
                if (code == 200) body = readLimited(connection)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // This also catches readLimited's "reply too large" exception, so an oversized reply
            // is recorded as -1 like a network error.
            code = -1 // network errors and timeouts
        }

        // Stored in seconds, unlike PushScheduler's nextPollAt, which is in milliseconds.
        store.lastPollAt = System.currentTimeMillis() / 1000
        store.lastResult = code
        when (PushLogic.verdict(code)) {
            "stop" -> stop(appContext, store, if (code == 410) "gone" else "unauthorized")
            "ok" -> {
                // failures is reset only after handle returns, so a parse error in handle still
                // counts as a failure through pollOnce's catch.
                val next = handle(appContext, store, body)
                store.failures = 0
                PushScheduler.scheduleNext(appContext, next)
            }
            else -> {
                // The growing failure count is passed to backoff along with the status code.
                store.failures += 1
                PushScheduler.scheduleNext(
                    appContext,
                    PushLogic.backoff(code, store.failures, store.intervalMinutes)
                )
            }
        }
    }

    private fun readLimited(conn: HttpURLConnection): String {
        val out = ByteArrayOutputStream()
        conn.inputStream.use { input ->
            val buffer = ByteArray(8192)
            // The size check runs after each chunk is written, so up to one 8 KiB buffer past the
            // limit is read before the exception.
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                // Replies over 64 KiB are rejected.
                if (out.size() > PushLogic.MAX_REPLY_BYTES) throw IllegalStateException("reply too large")
            }
        }
        // Decoding happens once the whole reply is read, so multi-byte characters split across
        // chunks come out intact.
        return out.toString("UTF-8")
    }

    /** Posts events (cursor-gated), refreshes the cached schedule, returns delay seconds. */
    private fun handle(appContext: Context, store: PushStore, body: String): Long {
        val json = JSONObject(body)
        val events = json.optJSONArray("events")
        var maxId = store.cursor
        if (events != null) {
            // Only the first MAX_EVENTS entries are looked at, and entries that are not objects
            // are skipped.
            for (i in 0 until minOf(events.length(), PushLogic.MAX_EVENTS)) {
                val event = events.optJSONObject(i) ?: continue
                // A missing id reads as 0 and is skipped whenever the cursor is 0 or more.
                val id = event.optLong("id", 0)
                if (id <= store.cursor) continue // dedupe is cursor-based
                // The id is masked to 31 bits, so 0x100000005 posts as 5. post's result is
                // ignored, so an event that is not shown still advances the cursor.
                PushNotifications.post(
                    appContext,
                    (id and 0x7fffffff).toInt(),
                    event.optString("group", "account"),
                    event.optString("text", "")
                )
                maxId = maxOf(maxId, id)
            }
        }
        // The server cursor can only move the stored cursor forward: with cursor 10, events 11 and
        // 12, and "cursor": 8, the result is 12.
        store.cursor = maxOf(maxId, json.optLong("cursor", maxId))
        // When the reply has no "schedule", the stored schedule and its alarms stay as they are.
        json.optJSONArray("schedule")?.let {
            store.schedule = it.toString()
            // Re-arm the schedule alarms right away.
            PushScheduler.replanAlarms(appContext)
        }
        return PushLogic.nextAfterOk(store.intervalMinutes, json.optLong("nextPollSeconds", 0))
    }

    /**
     * Scheduling is cancelled before the device is cleared; the reason is stored last.
     */
    private fun stop(appContext: Context, store: PushStore, reason: String) {
        PushScheduler.cancel(appContext)
        store.clearDevice()
        store.stoppedReason = reason
    }
}
