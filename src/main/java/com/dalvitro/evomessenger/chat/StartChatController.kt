package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Start-chat use case: resolves or creates a 1:1 room through [api], then
 * hands the resulting Room to [openChat] to enter the conversation.
 *
 *  - a guard stops re-entrancy while a start is already in flight;
 *  - a peer missing from the directory maps to its own not-found state;
 *    every other API error collapses to a generic network state;
 *  - a sign-out resets the state and calls [onSignedOut].
 */
class StartChatController(
    private val api: ChatApi,
    private val openChat: (Room) -> Unit,
    private val onSignedOut: suspend () -> Unit = {}
) : DirectChatStarter {

    // Starts IDLE. NOT_FOUND and NETWORK stay until dismiss() or a new start; only STARTING blocks
    // a new start.
    private val _state = MutableStateFlow(StartChatState.IDLE)

    /** Current phase; drives card presentation. */
    val state: StateFlow<StartChatState> = _state

    /**
     * Starts a direct chat with [peerUserId]. An empty id or a call while
     * already starting is ignored; the room is entered as soon as the
     * create call resolves.
     */
    override suspend fun startDirectChat(peerUserId: String) {
        // The check and the write below run with no suspension between them. A second call made
        // while the first is suspended in createRoom therefore sees STARTING and returns.
        if (peerUserId.isEmpty() || _state.value == StartChatState.STARTING) return
        _state.value = StartChatState.STARTING
        try {
            val created = api.createRoom(peerUserId)
            // The phase returns to IDLE before entering the room.
            _state.value = StartChatState.IDLE
            openChat(Room(created.roomId, "", "direct", created.peer))
        } catch (e: CancellationException) {
            // Cancellation stays silent and propagates.
            throw e
        } catch (e: SignedOut) {
            // Forced sign-out: end quietly (no card).
            _state.value = StartChatState.IDLE
            // The state is already IDLE while this suspends, so a new start is not blocked.
            onSignedOut()
        } catch (e: ApiException) {
            // Only the peer being absent from the directory has its own
            // state; every other code collapses to the generic network state.
            _state.value = when (e.code) {
                ErrorCode.USER_NOT_FOUND -> StartChatState.NOT_FOUND
                else -> StartChatState.NETWORK
            }
        } catch (e: Exception) {
            // This also catches other exceptions thrown by openChat after the phase went IDLE,
            // which turns them into NETWORK.
            _state.value = StartChatState.NETWORK
        }
    }

    /** Card dismissed. */
    fun dismiss() {
        // A STARTING phase is kept; the in-flight request's outcome lands
        // regardless.
        if (_state.value != StartChatState.STARTING) _state.value = StartChatState.IDLE
    }
}
