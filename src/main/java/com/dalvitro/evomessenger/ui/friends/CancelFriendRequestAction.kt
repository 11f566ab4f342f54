package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Withdraw an outgoing request. */
public fun cancelFriendRequest(
    scope: CoroutineScope,
    model: FriendsModel,
    request: FriendRequest,
): () -> Unit = { scope.launch { model.cancel(request.requestId) } }
