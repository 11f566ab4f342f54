package com.dalvitro.evomessenger.push

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide foreground tracker: the app is in the foreground while at least one of its
 * activities is started. Read from the FCM thread, so the count is atomic.
 */
class AppForeground : Application.ActivityLifecycleCallbacks {
    private val started = AtomicInteger(0)

    val inForeground: Boolean get() = started.get() > 0

    override fun onActivityStarted(activity: Activity) {
        started.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        // Never below zero, even if a stop arrives for a start that was not seen.
        started.updateAndGet { maxOf(0, it - 1) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
