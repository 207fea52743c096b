/*
 * Plain JUnit checks, without Robolectric, of the pure rules in PushConfig and PushLogic: config
 * parsing, the URL allow-list, backoff, the delay after a good poll and alarm planning.
 */
package com.valbezo.push

import com.valbezo.push.PushLogic.Scheduled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushRulesTest {

    @Test
    fun configParsing() {
        // An empty url falls back to DEFAULT_URL; intervalMinutes 45 comes back as 30 and
        // leadMinutes 90 as 60, while 15 is kept as given.
        assertEquals(
            PushConfig.Parsed(TOKEN, PushLogic.DEFAULT_URL, 30, 60),
            PushConfig.parse("""{"token": "$TOKEN", "url": "", "intervalMinutes": 45, "leadMinutes": 90}""")
        )
        assertEquals(15, PushConfig.parse("""{"token": "$TOKEN", "intervalMinutes": 15}""")!!.interval)
        // Any bad part voids the whole config: a short token, a trailing '!', another host or
        // unparsable text all give null.
        assertNull(PushConfig.parse("""{"token": "short"}"""))
        assertNull(PushConfig.parse("""{"token": "$TOKEN!"}"""))
        assertNull(PushConfig.parse(config(url = "https://elsewhere.example/api/push/v1/poll")))
        assertNull(PushConfig.parse("{not json"))
    }

    @Test
    fun onlyTheKnownHttpsHostsAreAllowed() {
        assertTrue(PushLogic.isAllowedUrl(PushLogic.DEFAULT_URL))
        assertTrue(PushLogic.isAllowedUrl("https://www.notify-host.example:443/poll"))
        listOf(
            "http://notify-host.example/poll",
            "https://notify-host.example.evil.example/poll",
            "https://notify-host.example:8443/poll",
            "https://user@notify-host.example/poll",
            "https://notify-host.example/poll?x=1",
            "https://notify-host.example/poll#top",
            "https://notify host/",
        ).forEach { assertFalse(it, PushLogic.isAllowedUrl(it)) }
    }

    @Test
    fun backoffGrowsByCodeAndStaysWithinItsBounds() {
        // For 500 the delay goes from 1800 s to 3600 s at the second failure and stops at 6 h; 404
        // starts at 6 h and reaches 24 h by the third; an interval of 60 makes the first 500 delay
        // 3600 s.
        assertEquals(1800L, PushLogic.backoff(500, 1, 15))
        assertEquals(3600L, PushLogic.backoff(500, 2, 15))
        assertEquals(6 * 3600L, PushLogic.backoff(500, 9, 15))
        assertEquals(6 * 3600L, PushLogic.backoff(404, 1, 15))
        assertEquals(24 * 3600L, PushLogic.backoff(404, 3, 15))
        assertEquals(1800L, PushLogic.backoff(429, 6, 15))
        assertEquals(3600L, PushLogic.backoff(500, 1, 60))
    }

    @Test
    fun aServerHintLengthensButNeverShortensTheInterval() {
        // Seconds returned are the larger of the interval (30 min = 1800 s) and the hint, capped
        // at 86400: 7200 stays, 600 and 0 give 1800.
        assertEquals(7200L, PushLogic.nextAfterOk(30, 7200))
        assertEquals(1800L, PushLogic.nextAfterOk(30, 600))
        assertEquals(1800L, PushLogic.nextAfterOk(30, 0))
        assertEquals(86400L, PushLogic.nextAfterOk(30, 200000))
    }

    @Test
    fun planAlarmsKeepsOneUpcomingAlarmPerKey() {
        val now = 1_000_000L
        // The duplicate a keeps its earliest entry, and entries at now, with an empty key or with
        // empty text are dropped. With a 10-minute lead, a at now+3600 triggers at now+3000. b at
        // now+60 would fall before now, so it triggers at now+5. Results come sorted by trigger
        // time.
        val plan = PushLogic.planAlarms(
            listOf(
                Scheduled("a", "raids", "A", now + 3600),
                Scheduled("a", "raids", "again", now + 7200),
                Scheduled("b", "hunt", "B", now + 60),
                Scheduled("past", "raids", "P", now),
                Scheduled("", "raids", "no key", now + 100),
                Scheduled("c", "raids", "", now + 100),
            ),
            now, 10
        )
        assertEquals(listOf("b", "a"), plan.map { it.item.key })
        assertEquals("A", plan[1].item.text)
        assertEquals((now + 5) * 1000, plan[0].triggerAtMs)
        assertEquals((now + 3000) * 1000, plan[1].triggerAtMs)
        assertEquals(PushLogic.alarmCode("a"), plan[1].code)

        val many = (1..30).map { Scheduled("k$it", "raids", "t", now + it * 60L) }
        assertEquals(PushLogic.MAX_ALARMS, PushLogic.planAlarms(many, now, 0).size)
    }
}
