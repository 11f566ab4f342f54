package com.dalvitro.evomessenger.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Injected side effects of the chat client.
 *
 *  - [openSocket]: opens a raw socket for the given ws ticket.
 *  - [restoreSession]: refresh the access token. Returns whether it succeeded.
 *  - [newId]: produce a fresh message id.
 *  - [nowIso]: the current time as an ISO-8601 string.
 */
class ChatDeps(
    val api: ChatApi,
    val openSocket: (ticket: String) -> WsLike,
    val restoreSession: suspend () -> Boolean,
    val newId: () -> String,
    val timers: Timers,
    val nowIso: () -> String,
    val boundary: EncryptionBoundary = IdentityBoundary,
    // Optional; null by default.
    val files: AttachmentStore? = null,
    val random: () -> Double = { Math.random() },
    /** Pulsed when the session refreshes its token. */
    val tokenRefreshed: Flow<Unit> = emptyFlow(),
)
