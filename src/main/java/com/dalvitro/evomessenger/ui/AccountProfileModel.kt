package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.chat.MyProfile
import com.dalvitro.evomessenger.chat.ProfileApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The snapshot the "your profile" screen reads (see [AccountProfile]): the
 * signed-in member's own card.
 *
 * The photo bytes are kept in this model and reused while the server reports
 * the same avatar version.  [clear] wipes everything on sign-out.
 */
class AccountProfileModel(
    private val api: ProfileApi,
    /** The realm host, read on every call. */
    private val realm: () -> String?,
    /** Runs if the upstream session is gone. */
    private val onSignedOut: suspend () -> Unit = {},
) {
    private val flow = MutableStateFlow(AccountProfileState())
    val state: StateFlow<AccountProfileState> = flow

    /**
     * Fetch the member and their photo.  A no-op while a load is already in
     * flight.
     *
     * A refresh (profile already on hand) that then fails keeps the card; only
     * a failure with no card, or after an earlier failure, marks the state failed.
     */
    suspend fun load() {
        // Overlapping callers return at once without waiting for the running load.
        if (flow.value.loading) return
        flow.update { it.copy(loading = true) }
        try {
            val mine = api.me()
            val card = build(mine)
            flow.update { AccountProfileState(profile = card, loading = false, failed = false) }
        } catch (e: CancellationException) {
            flow.update { it.copy(loading = false) }
            throw e
        } catch (expired: SignedOut) {
            // Profile and failed stay unchanged; the sign-out handler takes over.
            flow.update { it.copy(loading = false) }
            onSignedOut()
        } catch (e: Exception) {
            flow.update {
                // A refresh keeps failed false only if a card is on hand and the last load
                // succeeded. After a good load, the first failure leaves failed false; a second
                // failure in a row sets it true.
                val renewing = it.profile != null && !it.failed
                // With no card yet, store a blank card that carries only the realm, so the screen
                // can still show the host.
                val card = it.profile?.copy(realm = realm()) ?: AccountProfile(realm = realm())
                AccountProfileState(
                    profile = card,
                    loading = false,
                    failed = !renewing,
                )
            }
        }
    }

    /**
     * Show a profile the server already returned, keeping the loading flag as
     * it is and clearing any failure.
     */
    suspend fun adopt(mine: MyProfile) {
        val next = build(mine)
        // A fresh state resets failed to false.
        flow.update { AccountProfileState(profile = next, loading = it.loading) }
    }

    /** The member removed their photo: the card has no face. */
    fun photoRemoved() {
        // The version is dropped with the bytes so a later build never reuses an empty cache.
        flow.update { it.copy(profile = it.profile?.copy(photo = null, photoVersion = null)) }
    }

    /**
     * The card as the member sees it.  The bytes come from the cache when the
     * card already shows THIS version.  The cache keys on the version, not on
     * the photo being nil: a version change with the old bytes still in the
     * card must fetch.
     */
    private suspend fun build(mine: MyProfile): AccountProfile {
        val version = mine.avatarVersion
        val held = flow.value.profile
        val photo = if (!mine.hasAvatar || version == null || mine.userId.isEmpty()) {
            null
        } else if (held?.photo != null && held.photoVersion == version) {
            held.photo
        } else {
            try {
                api.avatar(mine.userId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The text refresh must not be hostage to the photo.
                null
            }
        }
        return AccountProfile(
            name = SettingsLayout.displayName(mine.displayName),
            realm = realm(),
            statusMessage = mine.statusMessage.trim().ifEmpty { null },
            photo = photo,
            // Keyed to the bytes actually shown: a version with no face yet
            // carries no version.
            photoVersion = if (photo != null) version else null,
            loginId = mine.loginId?.trim()?.ifEmpty { null },
            email = mine.email?.trim()?.ifEmpty { null },
        )
    }

    /** Forget the last member — called on sign-out. */
    fun clear() {
        flow.value = AccountProfileState()
    }
}
