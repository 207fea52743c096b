/*
 * Helpers shared by the push tests: config builds minimal config JSON with an overridable token
 * and url, and configureAndPoll asserts it was accepted, then waits for the poll it starts.
 */
package com.valbezo.push

import android.content.Context
import org.junit.Assert.assertTrue

// A token of the allowed form; the push stand-in is started with it.
const val TOKEN = "0123456789abcdefghijklmnopqrstuvwxyzABCD"

fun config(token: String = TOKEN, url: String = PushLogic.DEFAULT_URL) =
    """{"token": "$token", "url": "$url"}"""

// Waits for the poll threads that configure, the job and the poll alarm start.
fun awaitPolls() {
    // Joins only threads alive now, each for at most 30 s.
    Thread.getAllStackTraces().keys
        .filter { it.name in setOf("wolfots-push-now", "app-push", "app-push-alarm") }
        .forEach { it.join(30_000) }
}

fun configureAndPoll(context: Context, json: String = config()) {
    assertTrue(PushManager.configure(context, json))
    awaitPolls()
}
