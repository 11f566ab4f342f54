/*
 * Runs the dev update service the way the Settings card and the periodic worker use it, against a
 * local file server. Tests switch the served folder to change what the check finds.
 * SettingsModel.afterCheck and afterDownload are fed the service's results to get the card's
 * state. The preference toggles are checked for persistence and for scheduling or cancelling the
 * unique work "dev-update-check". The worker is run through WorkManager's test driver and polled
 * until it finishes, so each run has ended before its notifications are counted.
 */
package com.dalvitro.evomessenger.update

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvitro.evomessenger.ui.SettingsModel
import com.dalvitro.evomessenger.ui.UpdateUiState
import com.dalvitro.stubs.updates.UpdateFileServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dev update channel as Settings' card and the periodic worker run it, against the stand-in file server. */
@RunWith(RobolectricTestRunner::class)
class DevUpdateTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The server URL goes into a system property before the service field below is initialised, so
     * that UpdateModule.create points at this server.
     */
    private val files = UpdateFileServer.start(File("stubs/updates/current"))
        .also { System.setProperty("evomessenger.update.url", it.url) }
    private val service = UpdateModule.create(context) as DevUpdateService

    @After fun stop() = files.shutdown()

    /**
     * Changes the folder of the running server, so the next check sees different files.
     */
    private fun serve(folder: String) { files.folder = File("stubs/updates/$folder") }

    @Test fun cardShowsLatestThenTheNewerVersion() {
        assertEquals(UpdateUiState.LATEST, SettingsModel.afterCheck(service.check(), service.prefs()).ui)
        serve("newer")
        val check = service.check() as UpdateCheck.Available
        assertEquals("0.9.1-dev.600", check.version)
        // Once the check finds a newer version, the step with the service's current preferences
        // shows AVAILABLE and asks to start a download.
        assertEquals(SettingsModel.CheckStep(UpdateUiState.AVAILABLE, startDownload = true), SettingsModel.afterCheck(check, service.prefs()))
    }

    @Test fun brokenListsFailTheCheck() {
        for (folder in listOf("two-apks", "wrong-name")) {
            serve(folder)
            // Each broken list must fail the whole check. The folder name is the assertion
            // message, to show which one failed.
            assertEquals(folder, UpdateCheck.Failed, service.check())
        }
    }

    /**
     * The served list is not signed by the key the service verifies against, so the download is
     * rejected as BAD_SIGNATURE and no APK is left in the cache.
     */
    @Test fun installIsRefusedAtTheSignature() {
        serve("newer")
        val result = service.download(service.check() as UpdateCheck.Available)
        assertEquals(DownloadResult.Rejected(RejectReason.BAD_SIGNATURE), result)
        assertEquals(
            SettingsModel.DownloadStep(UpdateUiState.DOWNLOAD_FAILED, "update.reasonSignature", installNow = false),
            SettingsModel.afterDownload(result, service.prefs(), manual = true),
        )
        assertFalse(File(context.cacheDir, "updates/update.apk").exists())
    }

    @Test fun togglesPersistAndScheduleOrCancelThePeriodicCheck() {
        // The test WorkManager must be set up before any toggle tries to schedule work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        service.setNotify(true)
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        service.setAutoDownload(false)
        service.setNotify(false)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
        service.setAutoInstall(true)
        // A service newly created from the same context reads back all three toggles, so they were
        // persisted.
        assertEquals(UpdatePrefs(autoDownload = false, autoInstall = true, notify = false), UpdateModule.create(context)!!.prefs())
    }

    @Test fun workerNotifiesOncePerVersion() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Permission to post notifications is granted, so the worker can post its notification.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        serve("newer")
        service.setNotify(true)
        val shade = shadowOf(context.getSystemService(NotificationManager::class.java))
        runWork()
        assertEquals(listOf("새 버전이 있습니다: 0.9.1-dev.600"), shade.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        // Clearing the shade lets the second count show that the repeat run for the same version
        // posted nothing.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        runWork()
        assertEquals(0, shade.size())
    }

    /**
     * single() requires exactly one work entry under the unique name.
     */
    private fun work(): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork("dev-update-check").get().single()

    /** WorkManager's test driver runs the periodic check once; waits until it is done. */
    private fun runWork() {
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            // Meeting the constraints and the period delay is what makes the test driver start a
            // run of the periodic work.
            setAllConstraintsMet(work().id)
            setPeriodDelayMet(work().id)
        }
        // Polls every 20 ms for up to 15 s, idling the main looper in between so work posted to
        // the main thread can run. check throws if the time runs out.
        val until = System.currentTimeMillis() + 15_000
        while (work().state == WorkInfo.State.RUNNING) {
            check(System.currentTimeMillis() < until) { "still running" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
