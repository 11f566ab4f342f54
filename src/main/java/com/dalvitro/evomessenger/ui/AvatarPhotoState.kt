package com.dalvitro.evomessenger.ui

/**
 * State of the profile-photo flow: the phase of the current attempt plus the
 * newest refusal or outcome notice.
 */
data class AvatarPhotoState(
    val phase: PhotoPhase = PhotoPhase.Idle,
    val notice: PhotoNotice? = null,
) {
    /** Whether an upload or removal is in flight. */
    val busy: Boolean get() = phase is PhotoPhase.Uploading || phase is PhotoPhase.Removing
}
