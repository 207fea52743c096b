/*
 * End-to-end tests of polling over HTTPS. The class starts the stub server once, with the keystore
 * and password from system properties, TOKEN and a temporary data file, and stops it after all
 * tests. The data file holds two events, two schedule items and a 3600 s hint. Each test
 * configures through PushManager and waits for the poll threads. It then checks notifications, the
 * cursor, the planned alarms and the next job's latency.
 */
package com.valbezo.push

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Polls go to the stand-in in stubs/, which this machine's settings put behind notify-host.example.
@RunWith(RobolectricTestRunner::class)
class PushServerTest {
    companion object {
        private lateinit var server: Process
        private val data = File.createTempFile("push-data", ".json")

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            val now = System.currentTimeMillis() / 1000
            // Events are listed out of id order, and both schedule items lie two and three hours
            // ahead, so both are upcoming.
            data.writeText(
                """{"events": [{"id": 2, "group": "market", "text": "Item sold"},
                               {"id": 1, "group": "raids", "text": "Raid at 20:00"}],
                    "schedule": [{"key": "raid-1", "group": "raids", "text": "Raid starts", "at": ${now + 7200}},
                                 {"key": "hunt-1", "group": "hunt", "text": "Hunt ends", "at": ${now + 10800}}],
                    "nextPollSeconds": 3600}"""
            )
            // stderr is merged into stdout so a failure to start shows up in the first line read
            // below.
            server = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "stubs/PushServer.java",
                System.getProperty("push.stub.keystore"), System.getProperty("push.stub.password"),
                TOKEN, data.path
            ).redirectErrorStream(true).start()
            // It prints one line once it listens.
            val line = server.inputStream.bufferedReader().readLine()
            // readLine blocks until that line comes and gives null if the process ends first.
            check(line?.contains("listening") == true) { "push stand-in did not start: $line" }
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.destroy()
            // Waits for the process to end before the data file it reads is removed.
            server.waitFor()
            data.delete()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val store = PushStore(app)
    /**
     * Kept unwrapped because the tests call cancelAll on the real manager.
     */
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val jobs = shadowOf(app.getSystemService(JobScheduler::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun configurePostsTheEventsArmsTheScheduleAndPlansTheNextPoll() {
        configureAndPoll(app)
        assertEquals(2, shadowOf(notifications).size())
        // Notification ids are the event ids and each group picks its channel; the cursor becomes
        // 2, the highest id.
        assertEquals("wolfots_raids", shadowOf(notifications).getNotification(1).channelId)
        assertEquals("wolfots_market", shadowOf(notifications).getNotification(2).channelId)
        assertEquals(2L, store.cursor)
        assertTrue(store.schedule.contains("raid-1"))
        assertEquals(
            setOf(PushLogic.alarmCode("raid-1"), PushLogic.alarmCode("hunt-1")),
            store.alarmCodes.split(',').map { it.toInt() }.toSet()
        )
        assertEquals(2, alarms.scheduledAlarms.size)
        assertEquals("job", store.scheduler)
        // The 3600 s hint becomes the next delay: 3,600,000 ms.
        assertEquals(3_600_000L, jobs.getPendingJob(PushScheduler.JOB_ID).minLatencyMillis)

        notifications.cancelAll()
        // Asked with after=2 the stub server has no newer events, so nothing posts and the cursor
        // stays; this is checked right after pollOnce returns, without awaitPolls.
        PushPoller.pollOnce(app)
        assertEquals(0, shadowOf(notifications).size())
        assertEquals(2L, store.cursor)
    }

    @Test
    fun aBadConfigEnablesNothing() {
        assertFalse(PushManager.configure(app, config(token = "short")))
        assertFalse(PushManager.configure(app, config(url = "https://elsewhere.example/api/push/v1/poll")))
        assertFalse(store.enabled)
        assertNull(jobs.getPendingJob(PushScheduler.JOB_ID))
    }

    @Test
    fun aRefusedTokenStopsPolling() {
        // Forty Zs pass the token rules but differ from TOKEN, so the server answers 401 and the
        // app wipes the token and stops.
        configureAndPoll(app, config(token = "Z".repeat(40)))
        assertEquals(401, store.lastResult)
        assertFalse(store.enabled)
        assertEquals("", store.token)
        assertEquals("unauthorized", store.stoppedReason)
        assertNull(jobs.getPendingJob(PushScheduler.JOB_ID))
    }

    @Test
    fun anErrorReplyBacksOff() {
        // The stub server serves only the poll path, so this url gets 404, one failure and a
        // backoff delay.
        configureAndPoll(app, config(url = "https://notify-host.example/api/push/v1/missing"))
        assertEquals(404, store.lastResult)
        assertEquals(1, store.failures)
        assertTrue(store.enabled)
        assertEquals(
            PushLogic.backoff(404, 1, 30) * 1000,
            jobs.getPendingJob(PushScheduler.JOB_ID).minLatencyMillis
        )
    }

    @Test
    fun theJobPollsOnlyWhileEnabled() {
        configureAndPoll(app)
        notifications.cancelAll()
        // Cursor 0 makes the next poll fetch both events again.
        store.cursor = 0
        val service = Robolectric.buildService(PushJobService::class.java).create().get()
        val params = JobParameters(
            null, null, PushScheduler.JOB_ID, null, null, null, 0, false, false, false, null, null, null
        )
        // true means the poll goes on in another thread; awaitPolls joins it, and then the service
        // must have finished the job.
        assertTrue(service.onStartJob(params))
        awaitPolls()
        assertEquals(2, shadowOf(notifications).size())
        assertTrue(shadowOf(service).isJobFinished)

        PushManager.disable(app)
        assertFalse(service.onStartJob(params))
    }

    @Test
    fun thePollAlarmStandsInForARefusedJobAndPolls() {
        configureAndPoll(app)
        notifications.cancelAll()
        store.cursor = 0
        jobs.failOnJob(PushScheduler.JOB_ID)
        // The refused job makes scheduleNext record the error and fall back to a poll alarm,
        // picked out below by its action among the event alarms.
        PushScheduler.scheduleNext(app, 0)
        assertEquals("alarm", store.scheduler)
        assertEquals("JobScheduler refused the job", store.lastError)
        val poll = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.action == PushAlarmReceiver.ACTION_POLL
        }
        alarms.fireAlarm(poll)
        // Idling delivers the alarm broadcast, whose receiver starts the poll thread that
        // awaitPolls joins.
        shadowOf(Looper.getMainLooper()).idle()
        awaitPolls()
        assertEquals(2, shadowOf(notifications).size())
        assertEquals(2L, store.cursor)
    }
}
