package com.dalvitro.evomessenger.push

import android.os.Build

/**
 * Whether to ask for POST_NOTIFICATIONS at startup.
 */
object PushPermissionPolicy {
  /**
   * Ask on this launch? Only if: the platform requires the notification permission, it is not yet
   * granted, push is actually available and we have not asked about it yet.
   */
  fun shouldRequest(sdkInt: Int, granted: Boolean, pushAvailable: Boolean, alreadyAsked: Boolean): Boolean =
    sdkInt >= Build.VERSION_CODES.TIRAMISU && !granted && pushAvailable && !alreadyAsked
}
