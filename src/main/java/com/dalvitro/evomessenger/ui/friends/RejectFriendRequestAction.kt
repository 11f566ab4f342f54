package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reject an incoming request. */
public fun rejectFriendRequest(
    scope: CoroutineScope,
    model: FriendsModel,
    request: FriendRequest,
): () -> Unit = { scope.launch { model.reject(request.requestId) } }
