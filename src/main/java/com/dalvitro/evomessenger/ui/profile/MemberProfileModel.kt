package com.dalvitro.evomessenger.ui.profile

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.chat.AliasApi
import com.dalvitro.evomessenger.chat.AliasChange
import com.dalvitro.evomessenger.chat.AliasError
import com.dalvitro.evomessenger.chat.AliasRules
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.chat.ProfileApi
import com.dalvitro.evomessenger.chat.RequestOutcome
import com.dalvitro.evomessenger.chat.StartChatController
import com.dalvitro.evomessenger.chat.UserSearchApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Profile card for a single user: loads the profile and the viewer's relation
 * to that user, and offers the "Add friend", "Start chat" and private alias
 * actions where the relation allows them.
 *
 * The relation decides which actions are available:
 *  - SELF is checked first, so the own card never queries the friends list;
 *  - NO_FRIENDS_FEATURE (organization servers) → no friend actions;
 *  - FRIEND → chat and alias;
 *  - REQUEST_SENT / REQUEST_RECEIVED → pending, no new request;
 *  - NONE → "Add friend".
 *
 * On [SignedOut] every call asks the host to finish sign-out via [onSignedOut]
 * instead of showing an error.
 */
class MemberProfileModel(
    private val userId: String,
    /** This account's id, or null when unknown — a null id never matches,
     *  so the card is then never treated as the own card. */
    private val myUserId: String?,
    /** The host server's realm. On "organization" servers the friendship
     *  system is off, so friend actions and aliases are not offered. */
    private val realm: String?,
    private val profileApi: ProfileApi,
    private val friendsApi: FriendsApi,
    private val searchApi: UserSearchApi,
    /** Starts the direct chat for [chat]. */
    val chats: StartChatController,
    private val onSignedOut: suspend () -> Unit = {},
    /** Backend for the private alias; null means aliases are not available. */
    private val aliasApi: AliasApi? = null,
    /** Notified after an alias has been saved. */
    private val onAliasChanged: (AliasChange) -> Unit = {},
) {
    private val _state = MutableStateFlow(ProfileCardState())
    val state: StateFlow<ProfileCardState> = _state

    /** Resets the card, then fetches the profile and the relation. Failures
     *  end up in the state; only cancellation propagates. */
    suspend fun load() {
        // A reload drops the earlier relation, notices and editor state. canAdd and canChat stay
        // false until the new fetch finishes.
        _state.update { ProfileCardState() } // start from a clean card
        try {
            val profile = profileApi.user(userId)
            // Match by the profile's own id, falling back to the requested id
            // when the server left it empty.
            val identity = profile.userId.ifEmpty { userId }
            val relation = relationOf(identity)
            _state.update {
                it.copy(load = CardLoad.READY, profile = profile, relation = relation)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOut) {
            // Signed out: hand over to the host instead of showing an error.
            onSignedOut()
        } catch (e: Exception) {
            _state.update { it.copy(load = CardLoad.ERROR, errorKey = errorKey(e)) }
        }
    }

    /** SELF first (no friends lookup for the own card), then the friends-off
     *  short-circuit, then the friends list and the pending requests. */
    private suspend fun relationOf(profileUserId: String): Relation = when {
        myUserId != null && profileUserId == myUserId -> Relation.SELF
        !friendsEnabled() -> Relation.NO_FRIENDS_FEATURE
        else -> {
            val registry = friendsApi.listFriends()
            // The pending requests are fetched only when the user is not already a friend, which
            // saves a second call for friends.
            if (registry.any { it.userId == profileUserId }) {
                Relation.FRIEND
            } else {
                val requests = friendsApi.listRequests()
                when {
                    requests.outgoing.any { it.to.userId == profileUserId } -> Relation.REQUEST_SENT
                    requests.incoming.any { it.from.userId == profileUserId } -> Relation.REQUEST_RECEIVED
                    else -> Relation.NONE
                }
            }
        }
    }

    /** False on organization servers (no friendship system there). */
    fun friendsEnabled(): Boolean = realm != "organization"

    /** "Add friend" is possible only on a loaded card with no relation yet. */
    fun canAdd(): Boolean {
        val state = _state.value
        return state.load == CardLoad.READY && state.relation == Relation.NONE
    }

    /** The alias row's gate: an alias backend, a friends-capable server, a
     *  loaded FRIEND card, and no earlier lock in this card. */
    fun canAlias(): Boolean {
        val state = _state.value
        return aliasApi != null &&
            friendsEnabled() &&
            state.load == CardLoad.READY &&
            state.relation == Relation.FRIEND &&
            !state.aliasBlocked
    }

    /** The current private alias to prefill the editor with, or empty when
     *  there is none or the card has not loaded. */
    fun aliasInitial(): String = _state.value.profile?.let(AliasRules::currentAlias) ?: ""

    /** Whether the card currently shows a private alias. */
    fun hasAlias(): Boolean = _state.value.profile?.let(AliasRules::currentAlias) != null

    /** Opens the editor; does nothing unless [canAlias]. */
    fun openAlias() {
        // Opening the editor clears any error left from an earlier attempt.
        if (canAlias()) _state.update { it.copy(aliasOpen = true, aliasError = null) }
    }

    /** Closes the editor without saving — ignored while a save is in flight. */
    fun closeAlias() {
        if (!_state.value.aliasSaving) {
            _state.update { it.copy(aliasOpen = false, aliasError = null) }
        }
    }

    /** Clears the alias by saving an empty one. */
    suspend fun resetAlias() {
        saveAlias("")
    }

    /** Saves [raw] as the private alias, updates the card and notifies
     *  [onAliasChanged]; a locked result blocks further edits on this card. */
    suspend fun saveAlias(raw: String) {
        val api = aliasApi ?: return
        val current = _state.value
        // The aliasSaving check stops a second save while one is in flight. canAlias already
        // covers the load state, relation and lock.
        if (!canAlias() || current.aliasSaving) return
        // Invalid input is rejected before aliasSaving is set, so it never reaches the server and
        // never leaves the editor stuck in saving.
        if (AliasRules.invalidLocally(raw)) {
            _state.update { it.copy(aliasError = AliasError.INVALID) }
            return
        }
        // The profile is taken from the snapshot before the request, so the change is computed
        // against the names shown when the save started.
        val profile = current.profile ?: return
        _state.update { it.copy(aliasSaving = true, aliasError = null) }
        try {
            // This uses the requested id, not the profile's own id.
            val saved = api.put(userId, AliasRules.clean(raw))
            val change = AliasRules.changeOf(userId, profile.displayName, profile.originalDisplayName, saved)
            _state.update {
                it.copy(
                    profile = AliasRules.applyToProfile(profile, change),
                    aliasOpen = false,
                    aliasSaving = false,
                    aliasError = null,
                )
            }
            // Listeners are notified only after a successful save, and only once the card already
            // shows the new alias.
            onAliasChanged(change)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOut) {
            // The saving flag is cleared before handing over, so a card that stays visible is not
            // left frozen.
            _state.update { it.copy(aliasSaving = false) }
            onSignedOut()
        } catch (e: Exception) {
            val err = AliasRules.errorOf(e)
            _state.update {
                it.copy(
                    aliasSaving = false,
                    aliasError = err,
                    // A lock stays for the rest of this card.
                    aliasBlocked = it.aliasBlocked || err == AliasError.LOCKED,
                )
            }
        }
    }

    /** Chat can be started only from a loaded FRIEND card. */
    fun canChat(): Boolean {
        val state = _state.value
        return state.load == CardLoad.READY && state.relation == Relation.FRIEND
    }

    /** Opens the direct chat with this friend through [chats]. */
    suspend fun chat() {
        if (!canChat()) return
        chats.startDirectChat(userId)
    }

    /** Sends a friend request via [searchApi]; an ACCEPTED outcome means the
     *  two are friends now, anything else leaves the request pending. */
    suspend fun add() {
        // The adding flag guards against sending a second request while one is pending.
        if (!canAdd() || _state.value.adding) return
        // Any notice from an earlier attempt is cleared when a new request starts.
        _state.update { it.copy(adding = true, notice = null) }
        try {
            // Every outcome other than ACCEPTED is treated as a pending request.
            val accepted = searchApi.sendFriendRequest(userId) == RequestOutcome.ACCEPTED
            _state.update {
                it.copy(
                    relation = if (accepted) Relation.FRIEND else Relation.REQUEST_SENT,
                    adding = false,
                    notice = if (accepted) AddNotice.NOW_FRIENDS else null,
                )
            }
        } catch (e: CancellationException) {
            // This is caught ahead of SignedOut, ApiException and Exception, for the same reason
            // as in load.
            throw e
        } catch (e: SignedOut) {
            // adding is reset before handing over, so the button does not stay busy.
            _state.update { it.copy(adding = false) }
            onSignedOut()
        } catch (e: ApiException) {
            when (e.code) {
                // Already friends on the server: converge instead of showing an error.
                ErrorCode.ALREADY_FRIENDS ->
                    _state.update { it.copy(relation = Relation.FRIEND, adding = false) }
                ErrorCode.RATE_LIMITED ->
                    _state.update { it.copy(adding = false, notice = AddNotice.RATE_LIMITED) }
                ErrorCode.USER_NOT_FOUND ->
                    _state.update { it.copy(adding = false, notice = AddNotice.NOT_FOUND) }
                else ->
                    _state.update { it.copy(adding = false, notice = AddNotice.FAILED) }
            }
        } catch (e: Exception) {
            // Failures that are not API errors are shown as a network problem.
            _state.update { it.copy(adding = false, notice = AddNotice.OFFLINE) }
        }
    }

    companion object {
        /** Text key for the load-error view. */
        fun errorKey(e: Throwable): String = when {
            e is ApiException && e.code == ErrorCode.USER_NOT_FOUND -> "chat.profileNotFound"
            e is ApiException && e.code == ErrorCode.RATE_LIMITED -> "chat.profileRateLimited"
            // Specific codes are matched first. Any other API error falls back to the generic key,
            // and non-API errors count as network failures.
            e is ApiException -> "chat.profileFailed"
            else -> "chat.profileNetwork"
        }

        /** User-facing text key for an add notice. */
        fun noticeKey(n: AddNotice): String = when (n) {
            AddNotice.NOW_FRIENDS -> "chat.profileNowFriends"
            // These keys match those in errorKey, so a load error and an add notice for the same
            // cause show the same text.
            AddNotice.RATE_LIMITED -> "chat.profileRateLimited"
            AddNotice.NOT_FOUND -> "chat.profileNotFound"
            AddNotice.OFFLINE -> "chat.profileNetwork"
            AddNotice.FAILED -> "chat.profileFailed"
        }

        /** Whether the notice reports a failure (everything but NOW_FRIENDS). */
        fun isFailure(n: AddNotice): Boolean = n != AddNotice.NOW_FRIENDS
    }
}
