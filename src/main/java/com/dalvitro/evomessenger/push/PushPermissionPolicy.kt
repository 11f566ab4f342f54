package com.dalvitro.evomessenger.push

import android.os.Build

/**
 * Нужно ли спросить POST_NOTIFICATIONS на старте.
 */
object PushPermissionPolicy {
  /**
   * Спрашивать на этом запуске? Только если: платформа требует разрешения на уведомления, оно ещё не
   * выдано, push реально доступен и мы об этом ещё не спрашивали.
   */
  fun shouldRequest(sdkInt: Int, granted: Boolean, pushAvailable: Boolean, alreadyAsked: Boolean): Boolean =
    sdkInt >= Build.VERSION_CODES.TIRAMISU && !granted && pushAvailable && !alreadyAsked
}
