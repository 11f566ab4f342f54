package com.dalvitro.evomessenger.ui.search

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.chat.RequestOutcome
import com.dalvitro.evomessenger.chat.UserSearchApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the search UI. A typed phone is normalized to E.164 and sent to the server.
 *
 * An invalid format is rejected locally without any request. An already-accepted
 * pair is reported as a friend, not an error.
 */
class FriendSearchModel(
    private val api: UserSearchApi,
    private val friendsApi: FriendsApi,
    val enabled: Boolean,
    private val selfUserId: String? = null,
) {
    private val _state = MutableStateFlow(FriendSearchState())
    val state: StateFlow<FriendSearchState> = _state

    /** Searches by the typed phone. No-op while the flag is off or the query is blank. */
    suspend fun search(input: String) {
        if (!enabled) return
        val query = input.trim()
        if (query.isEmpty()) return

        val e164 = normalizePhone(query)
        if (e164 == null) {
            // Each new phase replaces the whole state, which clears earlier rows and errors.
            _state.value = FriendSearchState(phase = SearchPhase.INVALID_PHONE)
            return
        }
        _state.value = FriendSearchState(phase = SearchPhase.SEARCHING)
        try {
            // Dropping the caller and duplicate userIds can leave the list empty, which reports
            // NOT_FOUND.
            val found = api.searchByPhone(e164)
                .filterNot { it.userId == selfUserId }
                .distinctBy { it.userId }
            if (found.isEmpty()) {
                _state.value = FriendSearchState(phase = SearchPhase.NOT_FOUND)
                return
            }
            // Seeding the relation marks is best-effort (see softSet).
            val friends = softSet { friendsApi.listFriends().mapTo(mutableSetOf()) { it.userId } }
            val pending = softSet {
                friendsApi.listRequests().outgoing.mapTo(mutableSetOf()) { it.to.userId }
            }
            // Friends are checked first, so a peer in both sets shows FRIEND.
            val results = found.map { peer ->
                ResultRow(
                    peer,
                    when (peer.userId) {
                        in friends -> Relation.FRIEND
                        in pending -> Relation.REQUESTED
                        else -> Relation.NONE
                    },
                )
            }
            _state.value = FriendSearchState(phase = SearchPhase.RESULTS, rows = results)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation isn't swallowed and
            // shown as an error.
            throw e
        } catch (e: SignedOut) {
            // Propagates to the caller instead of becoming a search state.
            throw e
        } catch (_: Unreachable) {
            _state.value = FriendSearchState(phase = SearchPhase.OFFLINE)
        } catch (e: ApiException) {
            _state.value = FriendSearchState(phase = SearchPhase.ERROR, error = searchError(e))
        } catch (_: Exception) {
            _state.value = FriendSearchState(phase = SearchPhase.ERROR, error = SearchError.GENERIC)
        }
    }

    /** Requests friendship with [userId] from the search results. */
    suspend fun sendRequest(userId: String) {
        val row = _state.value.rows.firstOrNull { it.peer.userId == userId } ?: return
        // Only NONE rows send. A row already REQUESTING, REQUESTED or FRIEND is ignored, so a
        // repeat tap during the call sends nothing.
        if (row.relation != Relation.NONE) return
        setRow(userId, Relation.REQUESTING, null)
        try {
            val outcome = api.sendFriendRequest(userId)
            setRow(userId, if (outcome == RequestOutcome.ACCEPTED) Relation.FRIEND else Relation.REQUESTED, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOut) {
            throw e
        } catch (e: ApiException) {
            when (e.code) {
                // Already friends — not an error.
                ErrorCode.ALREADY_FRIENDS -> setRow(userId, Relation.FRIEND, null)
                ErrorCode.USER_NOT_FOUND, ErrorCode.NOT_FOUND ->
                    setRow(userId, Relation.NONE, RowFailure.USER_GONE)
                ErrorCode.RATE_LIMITED -> setRow(userId, Relation.NONE, RowFailure.RATE_LIMITED)
                else -> setRow(userId, Relation.NONE, RowFailure.GENERIC)
            }
        } catch (_: Exception) {
            setRow(userId, Relation.NONE, RowFailure.GENERIC)
        }
    }

    /**
     * A read that only refines what the result screen shows — who's already a
     * friend, who's already been asked. Cancellation, [SignedOut] and [Unreachable]
     * are rethrown; any other failure yields an empty set.
     */
    private suspend fun softSet(block: suspend () -> Set<String>): Set<String> = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: SignedOut) {
        throw e
    } catch (e: Unreachable) {
        // Rethrown so a lost connection surfaces as OFFLINE rather than as results with every
        // relation NONE.
        throw e
    } catch (_: Exception) {
        emptySet()
    }

    private fun setRow(userId: String, relation: Relation, failure: RowFailure?) {
        // Rows are matched by userId against the current state. If a new search has replaced the
        // rows, nothing changes.
        _state.update { state ->
            val updated = state.rows.map { row ->
                if (row.peer.userId == userId) row.copy(relation = relation, failure = failure) else row
            }
            state.copy(rows = updated)
        }
    }

    // A not-found code or HTTP 404 means phone search is unavailable.
    private fun searchError(e: ApiException): SearchError = when {
        e.code == ErrorCode.RATE_LIMITED -> SearchError.RATE_LIMITED
        // A 404 status counts even when the code is different. RATE_LIMITED is checked first.
        e.code == ErrorCode.NOT_FOUND || e.status == 404 -> SearchError.PHONE_UNAVAILABLE
        else -> SearchError.GENERIC
    }

    companion object {
        /**
         * Example: "+44 20 7946 0000" becomes "+442079460000" (12 digits) and matches. "0044…" and
         * a number without `+` are rejected.
         */
        private val E164 = Regex("^\\+[1-9][0-9]{6,14}$")

        /**
         * Normalizes a typed phone to E.164 (`+` then 7–15 digits, leading digit
         * non-zero), or null when it can't be. Whitespace, `-`, `(` and `)` are
         * dropped; every letter is rejected.
         */
        fun normalizePhone(raw: String): String? {
            // Only these separators are stripped. A dot or a slash stays, so the match fails.
            val s = raw.filterNot { it.isWhitespace() || it == '-' || it == '(' || it == ')' }
            return if (E164.matches(s)) s else null
        }
    }
}
