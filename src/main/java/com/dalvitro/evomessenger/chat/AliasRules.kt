package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode

/**
 * The pure part of aliases, kept out of the dialog so the rules (length,
 * error mapping, the optimistic patch) are unit-testable without a screen.
 */
object AliasRules {
    /** Maximum alias length in code points. */
    const val MAX = 30

    /** Strip line breaks and clip to the cap on code points. */
    fun clip(raw: String): String {
        // Both break characters are removed separately, so a "\r\n" pair disappears entirely
        // instead of leaving one character behind.
        val noBreaks = raw.replace("\n", "").replace("\r", "")
        // Input within the cap comes back as is, minus the removed breaks.
        if (noBreaks.codePointCount(0, noBreaks.length) <= MAX) return noBreaks
        // Cutting by code points keeps surrogate pairs whole: 31 emoji of two chars each yield the
        // first 30, which is 60 chars.
        return noBreaks.substring(0, noBreaks.offsetByCodePoints(0, MAX))
    }

    /** The value that goes out: clipped and trimmed. */
    fun clean(raw: String): String = clip(raw).trim()

    /** The displayed count (code points). */
    fun length(raw: String): Int = raw.codePointCount(0, raw.length)

    /** Whether the current input cannot be saved, known locally: it contains
     *  a line break or is too long once trimmed. */
    fun invalidLocally(raw: String): Boolean =
        raw.any { it == '\n' || it == '\r' } || length(raw.trim()) > MAX

    /** Map a thrown save/clear onto the UI error; anything that isn't an
     *  API error counts as offline. */
    fun errorOf(e: Throwable): AliasError = when {
        // The specific codes must come before the bare ApiException check, which would otherwise
        // catch them all.
        e is ApiException && e.code == ErrorCode.ALIAS_INVALID -> AliasError.INVALID
        e is ApiException && e.code == ErrorCode.USER_NOT_FOUND -> AliasError.NOT_FOUND
        e is ApiException && e.code == ErrorCode.ALIAS_LOCKED -> AliasError.LOCKED
        e is ApiException && e.code == ErrorCode.RATE_LIMITED -> AliasError.RATE_LIMITED
        // Any other API code becomes the generic failure, never offline.
        e is ApiException -> AliasError.FAILED
        else -> AliasError.OFFLINE
    }

    /** The string resource key for an alias error. */
    fun errorKey(e: AliasError): String = when (e) {
        AliasError.INVALID -> "chat.aliasInvalid"
        AliasError.NOT_FOUND -> "chat.aliasNotFound"
        AliasError.LOCKED -> "chat.aliasLocked"
        // These three use the profile keys rather than alias-specific ones.
        AliasError.RATE_LIMITED -> "chat.profileRateLimited"
        AliasError.OFFLINE -> "chat.profileNetwork"
        AliasError.FAILED -> "chat.profileFailed"
    }

    /** The alias already in place: when an original name is known, the
     *  display name is the alias. */
    fun currentAlias(p: UserProfile): String? =
        if (p.originalDisplayName != null) p.displayName else null

    /** The change the dialog saves for a contact: a set/changed alias keeps
     *  the real name in `original` (an existing original wins, so renaming an
     *  alias never replaces the original by the alias). When clearing, the
     *  original name becomes the display name again. */
    fun changeOf(
        userId: String,
        displayName: String,
        original: String?,
        alias: String?,
    ): AliasChange =
        if (alias == null) AliasChange(userId, original ?: displayName, null)
        else AliasChange(userId, alias, original ?: displayName)

    /** Applies the change to a profile. */
    fun applyToProfile(p: UserProfile, c: AliasChange): UserProfile =
        UserProfile(p.userId, c.displayName, p.statusMessage, p.hasAvatar, p.avatarVersion, c.original)

    /**
     * Peers belonging to other users pass through unchanged.
     */
    private fun with(peer: Peer, c: AliasChange): Peer =
        if (peer.userId == c.userId) peer.copy(displayName = c.displayName, original = c.original)
        else peer

    /** Patches the alias optimistically into a loaded room: the peer and
     *  every member entry for this user follow at once. */
    fun applyToRoom(room: Room, c: AliasChange): Room = room.copy(
        peer = room.peer?.let { with(it, c) },
        members = room.members.map { with(it, c) },
    )
}
