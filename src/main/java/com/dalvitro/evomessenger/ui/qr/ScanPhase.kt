/*
 * Phases ScanModel moves through; a permission revoke leaves REDEEMING untouched.
 */
package com.dalvitro.evomessenger.ui.qr

/** Scan screen phases. */
enum class ScanPhase {
    CHECKING_PERMISSION, DENIED, SCANNING, CAMERA_FAILED, REDEEMING,
    DONE, INVALID, ALREADY_FRIENDS, RATE_LIMITED, OFFLINE, ERROR,
}
