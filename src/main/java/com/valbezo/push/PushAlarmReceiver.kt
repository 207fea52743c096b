package com.valbezo.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// ACTION_POLL runs one poll in the background; ACTION_ALARM posts the notification
// for a planned event alarm.
class PushAlarmReceiver : BroadcastReceiver() {

    /**
     * Polls start here in the background; any other action is checked against ACTION_ALARM below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_POLL) {
            // One poll off the main thread; goAsync keeps the broadcast alive
            // until the poll has finished.
            val pending = goAsync()
            // The application context is used on the worker thread because it outlives this
            // receiver call.
            val app = context.applicationContext
            Thread {
                try {
                    PushPoller.pollOnce(app)
                } finally {
                    pending.finish()
                }
            }.apply { name = "app-push-alarm" }.start()
            return
        }
        if (intent.action != ACTION_ALARM) return
        val store = PushStore(context)
        // A disabled or token-less setup posts nothing, even for alarms already armed.
        if (!store.enabled || store.token.isEmpty()) return

        // Drop alarms for events that began more than an hour ago.
        val at = intent.getLongExtra("at", 0L)
        val now = System.currentTimeMillis() / 1000
        // A missing "at" reads as 0 and is never dropped; with now = 10000, at = 6000 is dropped.
        if (at > 0 && at < now - 3600) return

        // A missing key drops the alarm, and the code matches the one used when planning it.
        PushNotifications.post(
            context,
            PushLogic.alarmCode(intent.getStringExtra("key") ?: return),
            intent.getStringExtra("group") ?: "raids",
            intent.getStringExtra("text") ?: "",
        )
    }

    companion object {
        const val ACTION_ALARM = "com.wolfots.push.ALARM"
        const val ACTION_POLL = "com.wolfots.push.POLL"
    }
}
