/*
 * Startup wiring only: onCreate inflates the layout, then registers the push channels before
 * asking for the notification permission, so the channels are already there when the request is
 * made.
 */
package com.valbezo

import android.app.Activity
import android.os.Bundle

import com.github.valbezo.R
import com.valbezo.push.PushManager
import com.valbezo.push.PushNotifications

// The launcher activity: shows the main layout, creates the push channels and asks for the
// notification permission, without which nothing can post on Android 13 and later.
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        PushNotifications.ensureChannels(this)
        PushManager.requestPermission(this)
    }
}
