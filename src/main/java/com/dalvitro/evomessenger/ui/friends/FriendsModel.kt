package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.FriendRequest
import com.dalvitro.evomessenger.chat.FriendsApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Plain-coroutine model for the Friends screen. Mutations
 * (accept/reject/cancel/remove) run through [act]: on success the lists are
 * updated locally, then settled.
 *
 * Defensive-404 matrix:
 * - a 404, REQUEST_NOT_FOUND or NOT_FOUND failure of any mutation →
 *   ALREADY_HANDLED + drop the matching request or friend row from the lists.
 */
class FriendsModel(
    private val api: FriendsApi,
    private val onSignedOut: suspend () -> Unit = {},
) {
    private val _state = MutableStateFlow(FriendsState())
    val state: StateFlow<FriendsState> = _state

    suspend fun load() {
        _state.update { it.copy(ui = FriendsUi.LOADING, notice = null) }
        try {
            val friends = api.listFriends()
            val requests = api.listRequests()
            // Both lists are fetched before a single update, so a failure in either leaves the
            // lists unchanged.
            _state.update {
                settle(
                    it.copy(
                        friends = friends,
                        incoming = requests.incoming,
                        outgoing = requests.outgoing,
                        busy = emptySet(),
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOut) {
            onSignedOut()
        } catch (e: Exception) {
            _state.update { it.copy(ui = if (e.isOffline()) FriendsUi.OFFLINE else FriendsUi.ERROR) }
        }
    }

    /** Accepts an incoming request and adds the returned friend, sorted by display name. */
    suspend fun accept(requestId: String) = act(requestId) {
        val created = api.accept(requestId)
        _state.update { st ->
            val incoming = st.incoming.filterNot { it.requestId == requestId }
            // An existing row with the same userId is dropped first, so the accepted friend
            // appears once.
            val friends = (st.friends.filterNot { it.userId == created.userId } + created)
                .sortedBy { it.displayName }
            settle(st.copy(incoming = incoming, friends = friends, notice = FriendsNotice.ACCEPTED))
        }
    }

    suspend fun reject(requestId: String) = act(requestId) {
        api.reject(requestId)
        _state.update {
            settle(
                it.copy(
                    incoming = it.incoming.filterNot { r -> r.requestId == requestId },
                    notice = FriendsNotice.REJECTED,
                ),
            )
        }
    }

    suspend fun cancel(requestId: String) = act(requestId) {
        api.cancel(requestId)
        _state.update {
            settle(
                it.copy(
                    outgoing = it.outgoing.filterNot { r -> r.requestId == requestId },
                    notice = FriendsNotice.CANCELLED,
                ),
            )
        }
    }

    fun setQuery(q: String) {
        // Input longer than 100 characters is cut to its first 100.
        _state.update { it.copy(query = q.take(MAX_QUERY)) }
    }

    /** Avatar bytes for a row; any failure other than cancellation yields null. */
    suspend fun avatar(userId: String): ByteArray? = try {
        api.avatar(userId)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    fun askRemove(friend: Friend) {
        _state.update { it.copy(confirmRemove = friend) }
    }

    fun dismissRemove() {
        _state.update { it.copy(confirmRemove = null) }
    }

    suspend fun confirmRemove() {
        // The pending target is read and cleared before the call, so a second confirm finds null
        // and returns.
        val target = _state.value.confirmRemove ?: return
        _state.update { it.copy(confirmRemove = null) }
        act(target.userId) {
            api.remove(target.userId)
            _state.update {
                settle(
                    it.copy(
                        friends = it.friends.filterNot { f -> f.userId == target.userId },
                        notice = FriendsNotice.REMOVED,
                    ),
                )
            }
        }
    }

    /** Mark `id` busy for the action; duplicate presses while busy are ignored;
     *  the defensive-404 matrix maps server NOT_FOUND to ALREADY_HANDLED and
     *  drops the row. The busy id is cleared once the action ends. */
    private suspend fun act(id: String, block: suspend () -> Unit) {
        var started = false
        // The lambda can run more than once under contention, so both branches assign `started`
        // and only the final run's value counts.
        _state.update {
            if (id in it.busy) {
                started = false
                it // duplicate press ignored
            } else {
                started = true
                it.copy(busy = it.busy + id, notice = null)
            }
        }
        // A press for an id already in `busy` returns here without calling the block.
        if (!started) return
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it never becomes a FAILED or OFFLINE notice.
            throw e
        } catch (e: SignedOut) {
            onSignedOut()
        } catch (e: Exception) {
            // Only an ApiException can count as gone; any other exception makes `let` yield null,
            // and `== true` turns that into false.
            val gone = (e as? ApiException)?.let {
                it.status == 404 ||
                    it.code == ErrorCode.REQUEST_NOT_FOUND ||
                    it.code == ErrorCode.NOT_FOUND
            } == true
            _state.update {
                if (gone) {
                    // The id may be a request id or a user id depending on the caller, so it is
                    // removed from all three lists.
                    settle(
                        it.copy(
                            friends = it.friends.filterNot { f -> f.userId == id },
                            incoming = it.incoming.filterNot { r -> r.requestId == id },
                            outgoing = it.outgoing.filterNot { r -> r.requestId == id },
                            notice = FriendsNotice.ALREADY_HANDLED,
                        ),
                    )
                } else {
                    it.copy(notice = if (e.isOffline()) FriendsNotice.OFFLINE else FriendsNotice.FAILED)
                }
            }
        } finally {
            // Runs on success, failure, sign-out and cancellation alike, so the id never stays
            // busy.
            _state.update { it.copy(busy = it.busy - id) }
        }
    }

    /** All three lists empty → the single EMPTY UI, otherwise IDLE. */
    private fun settle(s: FriendsState): FriendsState = s.copy(
        ui = if (s.friends.isEmpty() && s.incoming.isEmpty() && s.outgoing.isEmpty()) FriendsUi.EMPTY else FriendsUi.IDLE,
    )

    // Unreachable and any IOException map to the offline variants; every other exception is a
    // generic failure.
    private fun Exception.isOffline(): Boolean = this is Unreachable || this is IOException

    companion object {
        const val MAX_QUERY = 100

        fun noticeKey(n: FriendsNotice): String = when (n) {
            FriendsNotice.ACCEPTED -> "friends.accepted"
            FriendsNotice.REJECTED -> "friends.rejected"
            FriendsNotice.CANCELLED -> "friends.cancelled"
            FriendsNotice.REMOVED -> "friends.removed"
            FriendsNotice.ALREADY_HANDLED -> "friends.alreadyHandled"
            FriendsNotice.FAILED -> "friends.actionFail"
            FriendsNotice.OFFLINE -> "friends.offline"
        }

        /** The other party of a request: the sender of an [incoming] one, else the recipient. */
        fun requestDisplayName(r: FriendRequest, incoming: Boolean): String =
            (if (incoming) r.from else r.to).displayName

        /** Whether the notice reports a failed action. */
        fun isFailure(n: FriendsNotice): Boolean =
            n == FriendsNotice.FAILED || n == FriendsNotice.OFFLINE
    }
}
