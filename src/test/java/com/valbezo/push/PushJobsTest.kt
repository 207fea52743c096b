/*
 * Robolectric tests of the scheduling side of push: alarms planned from the stored schedule, the
 * alarm receiver that posts reminders, disabling, backoff after a failed poll, the status JSON and
 * the permission request. Each test writes PushStore fields directly and calls PushScheduler,
 * PushManager or the receiver. It then reads the outcome from the store and from shadows of
 * NotificationManager, JobScheduler and AlarmManager.
 */
package com.valbezo.push

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// No push server listens here, so every poll that these tests start fails to connect.
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PushStore(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val jobs = shadowOf(app.getSystemService(JobScheduler::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Epoch seconds, the unit of the schedule's at values.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Granted before each test so a missing permission can't be why nothing posts.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Both fields are set; a blank token alone makes status report disabled, as the status test
     * shows.
     */
    private fun enable() {
        store.token = TOKEN
        store.enabled = true
    }

    @Test
    fun anArmedEventAlarmPostsItsReminder() {
        enable()
        store.schedule = """[{"key": "raid-1", "group": "hunt", "text": "Raid starts", "at": ${now + 3600}}]"""
        PushScheduler.replanAlarms(app)
        // fireAlarm fires at once whatever the trigger time; idling the main looper then delivers
        // the broadcast to the receiver.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications.size())
        // The notification id is alarmCode of the key, and group hunt maps to channel
        // wolfots_hunt.
        assertEquals("wolfots_hunt", notifications.getNotification(PushLogic.alarmCode("raid-1")).channelId)
    }

    @Test
    fun anEventAlarmPostsNothingWhenStaleKeylessOrDisabled() {
        enable()
        val receiver = PushAlarmReceiver()
        fun alarm(key: String?, at: Long) = Intent(PushAlarmReceiver.ACTION_ALARM)
            .putExtra("key", key).putExtra("group", "raids").putExtra("text", "Raid").putExtra("at", at)
        // An event 3700 s past is treated as stale; with the keyless alarm and the one sent while
        // disabled, none of the three may post.
        receiver.onReceive(app, alarm("raid-1", now - 3700))
        receiver.onReceive(app, alarm(null, now))
        store.enabled = false
        receiver.onReceive(app, alarm("raid-1", now))
        assertEquals(0, notifications.size())
    }

    @Test
    fun disableCancelsAllScheduledWorkAndClearsTheDevice() {
        configureAndPoll(app)
        store.schedule = """[{"key": "raid-1", "group": "raids", "text": "Raid starts", "at": ${now + 7200}}]"""
        PushScheduler.replanAlarms(app)
        // The job left by the failed poll stays pending, while the refused scheduleNext arms a
        // poll alarm; with the event alarm that makes the two alarms asserted below.
        jobs.failOnJob(PushScheduler.JOB_ID)
        PushScheduler.scheduleNext(app, 600)
        // A nonzero cursor and a stop reason are set so that their reset by disable is visible.
        store.cursor = 5
        store.stoppedReason = "gone"
        assertNotNull(jobs.getPendingJob(PushScheduler.JOB_ID))
        assertEquals(2, alarms.scheduledAlarms.size)

        PushManager.disable(app)
        assertNull(jobs.getPendingJob(PushScheduler.JOB_ID))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("", store.token)
        assertEquals(0L, store.cursor)
        assertFalse(store.enabled)
        assertEquals("", store.stoppedReason)
    }

    @Test
    fun anUnreachableServerBacksOff() {
        configureAndPoll(app)
        // -1 records the failed connection; one failure keeps push enabled and delays the next job
        // by backoff(-1, 1, 30) seconds, checked in milliseconds.
        assertEquals(-1, store.lastResult)
        assertEquals(1, store.failures)
        assertTrue(store.enabled)
        assertEquals(
            PushLogic.backoff(-1, 1, 30) * 1000,
            jobs.getPendingJob(PushScheduler.JOB_ID).minLatencyMillis
        )
    }

    @Test
    fun statusReflectsTheStore() {
        enable()
        store.intervalMinutes = 60
        store.leadMinutes = 15
        store.cursor = 7
        // Comma-separated codes; status reports their count, two here.
        store.alarmCodes = "11,12"
        // Stored in milliseconds; status reports whole seconds, so 1_700_000_123_456 comes back as
        // 1_700_000_123.
        store.nextPollAt = 1_700_000_123_456L
        store.stoppedReason = "gone"
        store.scheduler = "alarm"
        val status = JSONObject(PushManager.status(app))
        assertTrue(status.getBoolean("enabled"))
        assertEquals("granted", status.getString("permission"))
        assertEquals(60, status.getInt("intervalMinutes"))
        assertEquals(15, status.getInt("leadMinutes"))
        assertEquals(7L, status.getLong("cursor"))
        assertEquals(2, status.getInt("alarms"))
        assertEquals(1_700_000_123L, status.getLong("nextPollAt"))
        assertEquals("gone", status.getString("stoppedReason"))
        assertEquals("alarm", status.getString("scheduler"))

        store.token = ""
        assertFalse(JSONObject(PushManager.status(app)).getBoolean("enabled"))
    }

    @Test
    fun requestPermissionAsksTheGivenActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(PushManager.requestPermission(activity))
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // With no activity there is nothing to ask, and false is returned.
        assertFalse(PushManager.requestPermission(null))
    }
}
