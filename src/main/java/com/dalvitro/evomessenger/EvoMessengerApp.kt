package com.dalvitro.evomessenger

import android.app.Application
import com.dalvitro.evomessenger.push.AppForeground
import com.dalvitro.evomessenger.push.PushNotifier

class EvoMessengerApp : Application() {
    /** Manual DI root — built once per process on first access. */
    val graph: AppGraph by lazy { AppGraph(this) }

    /**
     * Single process-wide foreground tracker, registered via the app-level
     * activity lifecycle callbacks.
     */
    val foreground = AppForeground()

    override fun onCreate() {
        super.onCreate()
        // Registered before any activity starts, so the tracker sees every activity's lifecycle.
        registerActivityLifecycleCallbacks(foreground)
        // Runs on every process start, before any activity can show a notification.
        PushNotifier.ensureChannel(this)
    }
}
