package com.valbezo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import java.io.File

// Waits for the process given in EXTRA_PID to exit. If it lingers past WAIT_MS
// it is killed once, and after up to KILL_WAIT_MS more MainActivity is launched
// again if the process is gone. This process then exits.
class Restarter : Activity() {
    companion object {
        const val EXTRA_PID = "pid"
        private const val WAIT_MS = 20000L
        private const val KILL_WAIT_MS = 3000L

        // Polls /proc until the process is gone or the timeout passes.
        private fun waitGone(pid: Int, ms: Long): Boolean {
            val deadline = SystemClock.uptimeMillis() + ms
            while (File("/proc/$pid").exists()) {
                if (SystemClock.uptimeMillis() >= deadline)
                    return false
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    // An interrupt counts as the process still being alive.
                    return false
                }
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pid = intent.getIntExtra(EXTRA_PID, -1)
        // Polling runs off the UI thread, which up to 23 s of waiting would block.
        Thread {
            // A missing extra gives -1, and waiting on our own pid could never end, so both cases
            // launch at once.
            var okToLaunch = pid <= 0 || pid == android.os.Process.myPid() ||
                waitGone(pid, WAIT_MS)
            if (!okToLaunch) {
                // Force-kill once; relaunch only if the process is then gone.
                android.os.Process.killProcess(pid)
                okToLaunch = waitGone(pid, KILL_WAIT_MS)
            }
            runOnUiThread {
                if (okToLaunch) {
                    val i = Intent(this, MainActivity::class.java)
                    // CLEAR_TASK needs NEW_TASK; together they start MainActivity in an emptied
                    // task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(i)
                }
                finish()
                // Exits only after startActivity has been issued.
                Runtime.getRuntime().exit(0)
            }
        }.start()
    }
}
