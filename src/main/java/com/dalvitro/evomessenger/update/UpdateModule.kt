/*
 * Wires the dev updater into the app. create builds a service from the repository base.
 * onAppStart first brings the periodic background check in line with the current preferences.
 * Then, with auto-download on, it runs one check-download-install pass on its own IO scope, and
 * the running flag makes overlapping app-start passes skip rather than queue.
 */
package com.dalvitro.evomessenger.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Composition point for the dev updater: builds the service and keeps the
 * background check scheduled.
 */
object UpdateModule {

    private const val WORK_NAME = "dev-update-check"

    // Guards against overlapping app-start update runs.
    internal val running = AtomicBoolean(false)

    // A dedicated supervised scope for background download/install.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The update file server; the system property `evomessenger.update.url` points it elsewhere (a local stand-in). */
    private fun repo(): String =
        System.getProperty("evomessenger.update.url") ?: "https://nexus.repo.example/repository/app-bin-dev/messenger-android"

    /** No notice surface: always null. */
    fun createNotice(context: Context): UpdateNotice? = null

    /** Nothing to do when a notice starts. */
    fun onNoticeStart(context: Context, notice: UpdateNotice) {
    }

    /** The updater, or `null` to leave the app inert. */
    fun create(context: Context): UpdateService? {
        // Returns null only when UpdateUrl.base rejects the repository address, which leaves the
        // updater inert.
        val base = UpdateUrl.base(repo()) ?: return null
        return DevUpdateService(context.applicationContext, base)
    }

    /** Reconcile the periodic schedule, then (in Auto) start an update right away. */
    fun onAppStart(context: Context, service: UpdateService) {
        sync(context.applicationContext, service.prefs())
        // compareAndSet claims the flag only when no pass is running, so a second app start during
        // a pass returns here without doing any work.
        if (!service.prefs().autoDownload || !running.compareAndSet(false, true)) return
        scope.launch {
            try {
                val check = service.check()
                if (check !is UpdateCheck.Available) return@launch
                // Without a DevUpdateService there are no settings, so lastPrompted is passed as
                // null and a successful install records nothing.
                val dev = service as? DevUpdateService
                val settings = dev?.settings
                val verified = service.download(check)
                if (verified !is DownloadResult.Verified) return@launch
                if (!UpdatePolicy.shouldAutoInstall(service.prefs(), verified.version, settings?.lastPrompted())) return@launch
                if (service.install(verified) && settings != null) {
                    settings.setLastPrompted(verified.version)
                }
                // A failed install records nothing, so the next app start retries.
            } finally {
                // The flag is released in finally, so an early return or exception in the pass
                // cannot lock out later app starts.
                running.set(false)
            }
        }
    }

    /** Keep the periodic job in line with the current preferences. */
    internal fun sync(context: Context, prefs: UpdatePrefs) {
        runCatching {
            val workManager = WorkManager.getInstance(context)
            val repo = repo()
            // When the policy says not to schedule, any existing job is cancelled, and because
            // runCatching is inline this return leaves sync.
            if (!UpdatePolicy.shouldSchedule(true, repo, prefs)) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            // Runs every six hours on a connected network, and KEEP leaves an already enqueued job
            // and its timing untouched.
            val request = PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
        // WorkManager failures degrade to "no background checks" — the app keeps
        // running.
    }
}
