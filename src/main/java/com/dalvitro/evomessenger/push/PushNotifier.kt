package com.dalvitro.evomessenger.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalvitro.evomessenger.MainActivity
import com.dalvitro.evomessenger.R
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.update.UpdateNotifier

/**
 * System notification about a new message, in its own channel.
 * A tap opens the chat (intent extra "roomId").
 * Errors from system calls are swallowed.
 */
object PushNotifier {
  const val CHANNEL_ID = "messages"
  private const val NOTIFICATION_ID = 8302

  fun ensureChannel(context: Context) {
    // Any failure here, such as a null manager, is swallowed and the channel is simply not
    // created.
    runCatching {
      val manager = context.getSystemService(NotificationManager::class.java)
      val channel = NotificationChannel(
        CHANNEL_ID,
        Copy.t("settings.pushChannelName"),
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply { description = Copy.t("settings.pushChannelDescription") }
      manager.createNotificationChannel(channel)
    }
  }

  /**
   * Posts the notification if permission is granted.
   * Returns `true` if it was shown.
   *
   * The title is the app name.
   */
  fun show(context: Context, roomId: String): Boolean {
    // Without permission nothing is posted and false is returned.
    if (!UpdateNotifier.permissionGranted(context)) return false
    return runCatching {
      // Safe to repeat: an existing channel keeps its user settings and only its name and
      // description are updated.
      ensureChannel(context)
      val manager = context.getSystemService(NotificationManager::class.java)
      val notification = Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_message)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(Copy.t("chat.pushBody"))
        .setCategory(Notification.CATEGORY_MESSAGE)
        // PRIVATE: on the lock screen, the title and text but not the contents.
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(openRoomIntent(context, roomId))
        .setAutoCancel(true)
        .build()
      // The tag is roomId and the id is fixed, so each room keeps a single notification that a
      // newer push replaces.
      manager.notify(roomId, NOTIFICATION_ID, notification)
      true
    }.getOrDefault(false)
  }

  /**
   * Intent that opens a specific chat. `FLAG_UPDATE_CURRENT` + `FLAG_IMMUTABLE`:
   * a second push for the same room updates the intent instead of creating duplicates.
   */
  fun openRoomIntent(context: Context, roomId: String): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
      .putExtra(PushRouting.EXTRA_ROOM_ID, roomId)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // The request code is roomId.hashCode(), giving each room its own PendingIntent; rooms with
    // colliding hashes share one, and the later extras win.
    return PendingIntent.getActivity(
      context,
      roomId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

}
