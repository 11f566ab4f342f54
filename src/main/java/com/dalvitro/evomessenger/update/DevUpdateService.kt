package com.dalvitro.evomessenger.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.dalvitro.evomessenger.store.SharedPreferencesStore
import java.io.File

/** Dev-track update service: checks and downloads from [base] through an [UpdateEngine]; install
 *  hands the verified APK to the system installer via a FileProvider URI. */
class DevUpdateService(private val context: Context, private val base: String) : UpdateService {

    private val store = SharedPreferencesStore(context)
    val settings = UpdateSettings(
        get = { store.get(it) },
        put = { k, v -> store.put(mapOf(k to v)) },
    )

    override val installedVersion: String = "0.9.1-dev.565"

    private val engine = UpdateEngine(
        fetcher = OkHttpFetcher(),
        dir = File(context.cacheDir, "updates"),
        installedVersion = installedVersion,
    )

    override fun prefs(): UpdatePrefs = settings.prefs()
    /**
     * Auto-download and notify changes are re-synced through UpdateModule. Auto-install is only
     * persisted.
     */
    override fun setAutoDownload(value: Boolean) { settings.setAutoDownload(value); UpdateModule.sync(context, settings.prefs()) }
    override fun setAutoInstall(value: Boolean) { settings.setAutoInstall(value) }
    override fun setNotify(value: Boolean) { settings.setNotify(value); UpdateModule.sync(context, settings.prefs()) }

    override fun check(): UpdateCheck = engine.check(base, installedVersion)

    override fun download(available: UpdateCheck.Available): DownloadResult =
        engine.download(base, available)

    override fun install(verified: DownloadResult.Verified): Boolean {
        if (!context.packageManager.canRequestPackageInstalls()) {
            // "Install unknown apps" not granted — send the user to grant it for this app. The
            // settings activity is launched on the main thread.
            val allow = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.packageName),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            postToMain(allow)
            return false
        }
        // FileProvider.getUriForFile can throw on a mis-mapped share; that just means no install.
        // The install intent is then started on the main thread.
        val uri =
            runCatching {
                // The authority is the package name plus ".updates". It must match the app's
                // declared FileProvider, or getUriForFile throws and install returns false.
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".updates",
                    verified.file,
                )
            }.getOrNull() ?: return false
        // The read grant lets the installer open the content URI. NEW_TASK is required because
        // context need not be an Activity.
        val intent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return postToMain(intent)
    }

    private fun postToMain(intent: Intent): Boolean {
        Handler(Looper.getMainLooper()).post {
            // No installer / couldn't start — the user just sees no installer appear.
            runCatching { context.startActivity(intent) }
        }
        // True only means the launch was queued; a startActivity that fails later on the main
        // thread still reports success.
        return true
    }
}
