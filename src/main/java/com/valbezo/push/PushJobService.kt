package com.valbezo.push

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

// JobScheduler entry point: runs one poll per job.
class PushJobService : JobService() {

    @Volatile
    private var worker: Thread? = null

    // true = work continues on the worker thread, which calls jobFinished()
    // when the poll is done; false = nothing to do while disabled.
    override fun onStartJob(params: JobParameters): Boolean {
        val store = PushStore(applicationContext)
        if (!store.enabled || store.token.isEmpty()) return false
        val thread = Thread {
            PushPoller.pollOnce(applicationContext)
            // false tells the scheduler not to retry this job.
            jobFinished(params, false)
        }.apply { name = "app-push" }
        thread.start()
        // The thread is kept so onStopJob can interrupt it.
        worker = thread
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // An interrupt only asks the poll to stop; the thread is not awaited.
        worker?.interrupt()
        return false // no reschedule
    }
}
