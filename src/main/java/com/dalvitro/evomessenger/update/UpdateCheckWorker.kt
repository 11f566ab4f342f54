/*
 * Runs as periodic WorkManager work. It builds the updater and stops early unless the service is a
 * DevUpdateService and notify or auto-download is on. It then checks for a newer version and posts
 * at most one notification per version. With auto-download on, it also downloads and verifies the
 * APK, asking for a retry only when the download fails.
 */
package com.dalvitro.evomessenger.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic background checker.
 *
 * Example:
 *   input:  the periodic work is scheduled; device has network
 *   output: on a new dev version, a notification; with auto-download on it
 *           also downloads and verifies the APK in the background
 *   edge:   a failed download is retried while fewer than three attempts ran
 */
class UpdateCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val service = UpdateModule.create(applicationContext) as? DevUpdateService
            ?: return@withContext Result.success()
        val prefs = service.prefs()
        if (!prefs.autoDownload && !prefs.notify) return@withContext Result.success()

        val check = service.check()
        if (check !is UpdateCheck.Available) return@withContext Result.success()

        // Notify once per version.
        if (UpdatePolicy.shouldNotify(
                prefs,
                check.version,
                service.settings.lastNotified(),
                UpdateNotifier.permissionGranted(applicationContext),
            )
        ) {
            // The version is recorded only after the notification was actually posted, so a post
            // that fails is tried again on the next run.
            if (UpdateNotifier.notifyAvailable(applicationContext, check.version)) {
                service.settings.setLastNotified(check.version)
            }
        }

        if (!prefs.autoDownload) return@withContext Result.success()

        // Only a failed download is retried; every other outcome is final.
        if (service.download(check) is DownloadResult.Failed) {
            // runAttemptCount starts at 0, so failing runs 0, 1 and 2 ask for a retry, and the
            // fourth failure in a row reports success and waits for the next period.
            if (runAttemptCount < 3) Result.retry() else Result.success()
        } else {
            Result.success()
        }
    }
}
