package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.chat.MyProfile
import com.dalvitro.evomessenger.chat.ProfileApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Viewmodel of the profile-photo flow: pick, preview, upload and removal of the avatar.
 * The picked bytes are checked with [AvatarPhotoRules] before any upload.
 */
class AvatarPhotoModel(
    private val api: ProfileApi,
    private val onUploaded: suspend (MyProfile) -> Unit,
    private val onRemoved: () -> Unit = {},
    private val onSignedOut: suspend () -> Unit = {},
) {
    private val flow = MutableStateFlow(AvatarPhotoState())
    val state: StateFlow<AvatarPhotoState> = flow

    /**
     * A file landed from the picker. [bytes] is null when the read failed ([unreadable]
     * shows the unreadable notice) or the user cancelled ([unreadable] = false shows
     * nothing). While an upload or removal is in flight the pick is ignored.
     */
    fun pick(bytes: ByteArray?, unreadable: Boolean = false) {
        if (flow.value.busy) return
        if (bytes == null) {
            // A cancelled pick (null and not unreadable) leaves the state untouched, including any
            // open preview.
            if (unreadable) flow.update { it.copy(phase = PhotoPhase.Idle, notice = PhotoNotice.UNREADABLE) }
            return
        }
        val rejected = AvatarPhotoRules.check(bytes)
        flow.update {
            // A fresh state drops any earlier notice, and a refused file leaves the phase Idle.
            if (rejected != null) AvatarPhotoState(notice = rejected)
            else AvatarPhotoState(phase = PhotoPhase.Preview(bytes))
        }
    }

    fun cancelPreview() {
        // Busy phases and Idle are left as they are.
        flow.update { if (it.phase is PhotoPhase.Preview) AvatarPhotoState() else it }
    }

    suspend fun confirm() {
        val phase = flow.value.phase
        // Only a preview can be confirmed; once Uploading replaces it, a repeated call returns
        // here.
        if (phase !is PhotoPhase.Preview) return
        flow.value = AvatarPhotoState(PhotoPhase.Uploading)
        var signedIn = true
        try {
            val profile = api.uploadAvatar(phase.bytes)
            onUploaded(profile)
            flow.value = AvatarPhotoState(notice = PhotoNotice.UPLOADED)
        } catch (e: CancellationException) {
            flow.value = AvatarPhotoState()
            throw e
        } catch (_: SignedOut) {
            signedIn = false
            flow.value = AvatarPhotoState()
        } catch (e: Exception) {
            flow.value = AvatarPhotoState(notice = AvatarPhotoRules.noticeFor(e))
        }
        // Runs after the try, so a failure thrown by onSignedOut propagates instead of becoming an
        // error notice.
        if (!signedIn) onSignedOut()
    }

    suspend fun remove() {
        // A pending preview is discarded when removal starts.
        if (flow.value.busy) return
        flow.value = AvatarPhotoState(PhotoPhase.Removing)
        var signedIn = true
        try {
            api.deleteAvatar()
            onRemoved()
            flow.value = AvatarPhotoState(notice = PhotoNotice.REMOVED)
        } catch (e: CancellationException) {
            flow.value = AvatarPhotoState()
            throw e
        } catch (_: SignedOut) {
            signedIn = false
            flow.value = AvatarPhotoState()
        } catch (e: Exception) {
            flow.value = AvatarPhotoState(notice = AvatarPhotoRules.noticeFor(e))
        }
        if (!signedIn) onSignedOut()
    }

    fun clearNotice() {
        flow.update { it.copy(notice = null) }
    }
}
