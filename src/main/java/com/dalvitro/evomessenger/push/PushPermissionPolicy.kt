package com.dalvitro.evomessenger.push

/**
 * Нужно ли спросить POST_NOTIFICATIONS на старте.
 */
object PushPermissionPolicy {
  /** Версия API, с которой POST_NOTIFICATIONS — отдельное runtime-разрешение. */
  const val TIRAMISU = 33

  /**
   * Спрашивать на этом запуске? Только если: платформа требует разрешения на уведомления, оно ещё не
   * выдано, push реально доступен и мы об этом ещё не спрашивали.
   */
  fun shouldRequest(sdkInt: Int, granted: Boolean, pushAvailable: Boolean, alreadyAsked: Boolean): Boolean =
    sdkInt >= TIRAMISU && !granted && pushAvailable && !alreadyAsked
}
