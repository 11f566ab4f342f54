/*
 * Exercises UpdateEngine's verified path with a key pair the test makes itself. It copies the
 * `newer` folder into app storage, signs that folder's sums list, and gives the engine the public
 * half. The first test downloads and verifies the APK, then hands it to UpdateModule's installer
 * and checks the intent that is started. The second changes the served APK after signing and
 * checks that a hash mismatch removes both the old download and the partial file.
 */
package com.dalvitro.evomessenger.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.stubs.updates.UpdateFileServer
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine's verified path, with a signing key pair of the test's own in place of the pinned
 * one: the stand-in's `newer` folder, its list signed by that key.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateEngineTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new P-256 key pair for each test instance, so the signature is made fresh each time.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val folder = File(context.filesDir, "channel").also { to ->
        File("stubs/updates/newer").copyRecursively(to, overwrite = true)
        val sums = File(to, "dev/0.9.1-dev.600/sha256sums.txt")
        // Signs the exact bytes of sha256sums.txt and writes the signature, in Base64, beside it
        // as .sig, as the engine expects.
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(sums.readBytes()) }.sign()
        File(sums.path + ".sig").writeText(Base64.getEncoder().encodeToString(sig))
    }
    private val files = UpdateFileServer.start(folder)
    private val dir = File(context.cacheDir, "updates")
    private val engine = UpdateEngine(
        fetcher = OkHttpFetcher(),
        dir = dir,
        publicKeyB64 = Base64.getEncoder().encodeToString(keys.public.encoded),
        installedVersion = "0.9.1-dev.565",
    )

    @After fun stop() = files.shutdown()

    /**
     * The cast fails the test if the check does not find an update.
     */
    private fun available() = engine.check(files.url, "0.9.1-dev.565") as UpdateCheck.Available

    @Test fun verifiedApkIsHandedToTheInstallerThroughTheFileProvider() {
        val verified = engine.download(files.url, available()) as DownloadResult.Verified
        assertEquals(File(dir, "update.apk"), verified.file)
        assertEquals(available().apk.sha256, UpdateEngine.sha256(verified.file))
        // After verification the download is in update.apk and the .part file is gone.
        assertFalse(File(dir, "update.apk.part").exists())

        // The user has allowed this app to install unknown apps.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // install goes through the app's module, not this test's engine. It returns true once
        // installing unknown apps is allowed.
        assertTrue(UpdateModule.create(context)!!.install(verified))
        // Runs anything posted to the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is served through the app's FileProvider authority, not as a file path.
        assertEquals("content://com.dalvitro.evomessenger.updates/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun hashMismatchDeletesBothFiles() {
        dir.mkdirs()
        File(dir, "update.apk").writeText("an older download")
        // The APK is changed after the list was signed, so the signature still verifies but the
        // hash does not.
        File(folder, "dev/0.9.1-dev.600/evomessenger-0.9.1-dev.600.apk").writeText("not the listed bytes")
        assertEquals(DownloadResult.HashMismatch, engine.download(files.url, available()))
        // Both the earlier update.apk and the .part file must be gone.
        assertFalse(File(dir, "update.apk").exists())
        assertFalse(File(dir, "update.apk.part").exists())
    }
}
