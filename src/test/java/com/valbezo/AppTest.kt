/*
 * Robolectric checks of the two activities. MainActivity must leave exactly the four push channels
 * registered and a POST_NOTIFICATIONS request behind. Restarter gets the pid of a process that has
 * already ended. It must then start MainActivity as a cleared new task, finish, and call exit(0).
 * A SecurityManager turns that exit into a SecurityException, and it is installed only while the
 * main looper is driven.
 */
package com.valbezo

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.security.Permission
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun mainActivityCreatesTheChannelsAndAsksForThePermission() {
        // setup() runs create, start and resume, so onCreate has done its work before the system
        // service is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels
        // Compared as sets, so channel order doesn't matter but an extra or missing id fails.
        assertEquals(
            setOf("wolfots_raids", "wolfots_hunt", "wolfots_market", "wolfots_account"),
            channels.map { it.id }.toSet()
        )
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    // Restarter ends its process with Runtime.exit(0); this keeps the test JVM alive.
    private class ExitTrap : SecurityManager() {
        /**
         * Left empty so every other permission check passes; only exit is refused.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    fun restarterRelaunchesMainActivityOnceTheProcessHasEnded() {
        // Starting a process that exits at once and waiting for it gives a pid that no longer
        // runs.
        val ended = ProcessBuilder("true").start().apply { waitFor() }
        val intent = Intent().putExtra(Restarter.EXTRA_PID, ended.pid().toInt())
        val restarter = Robolectric.buildActivity(Restarter::class.java, intent).create().get()
        var exited: Throwable? = null
        System.setSecurityManager(ExitTrap())
        try {
            val deadline = System.currentTimeMillis() + 10_000
            // Idles the main looper every 20 ms for up to 10 s until the trapped exit surfaces, so
            // work that Restarter posts later still gets run.
            while (exited == null && System.currentTimeMillis() < deadline) {
                try {
                    shadowOf(Looper.getMainLooper()).idle()
                } catch (e: SecurityException) {
                    exited = e
                }
                Thread.sleep(20)
            }
        } finally {
            // Removed in finally so the trap never outlives this test, even when the loop throws.
            System.setSecurityManager(null)
        }
        assertEquals("exit 0", exited?.message)
        val started = shadowOf(restarter).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Masks to the two flags so any other flags on the intent don't matter.
        assertEquals(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            started.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        assertTrue(restarter.isFinishing)
    }
}
