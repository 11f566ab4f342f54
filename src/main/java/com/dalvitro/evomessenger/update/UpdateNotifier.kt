/*
 * Posts one self-update notification, but only when the platform lets the app notify.
 * notifyAvailable turns the version into localized text through Copy and hands it to notifyText.
 * notifyText checks permissionGranted, registers the channel, builds a tap action that opens the
 * app, and posts under a fixed id. Any failure returns false instead of throwing, so false always
 * means nothing was shown.
 */
package com.dalvitro.evomessenger.update

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.dalvitro.evomessenger.R
import com.dalvitro.evomessenger.design.Copy

/**
 * In-app self-update notifications. Posting notifications requires POST_NOTIFICATIONS on API 33+;
 * we only notify when it is granted — otherwise we stay silent.
 * All copy resolves through [Copy] keys.
 */
object UpdateNotifier {
    private const val CHANNEL = "update"
    /**
     * Reusing one id means a later update notification replaces the earlier one instead of
     * stacking.
     */
    private const val ID = 8301

    /**
     * Below API 33 the runtime permission check is skipped. In both cases the answer still depends
     * on areNotificationsEnabled. For example, API 34 with the permission denied goes straight to
     * false.
     */
    fun permissionGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
            } catch (_: Throwable) {
                false
            }
        } else {
            false
        }

    fun notifyAvailable(
        context: Context,
        version: String,
    ): Boolean = notifyText(context, Copy.t("update.available", "버전" to version))

    /** Shows [text] as the notification body (title is the app name). Returns false if silent. */
    fun notifyText(
        context: Context,
        text: String,
    ): Boolean {
        if (!permissionGranted(context)) return false
        return try {
            val nm = context.getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists does not duplicate it, so doing this on
            // every post is harmless.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    Copy.t("update.sectionTitle"),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            // If the package has no launch intent, open stays null and tapping only dismisses the
            // notification through auto-cancel.
            val open =
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    // Request code 0 plus FLAG_UPDATE_CURRENT reuses a single PendingIntent slot.
                    // FLAG_IMMUTABLE is mandatory when targeting API 31+.
                    PendingIntent.getActivity(
                        context,
                        0,
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
            val notification =
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            nm.notify(ID, notification)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
