package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Принять входящую заявку. Используем [FriendsModel.accept] из [scope].
 */
public fun acceptFriendRequest(
    scope: CoroutineScope,
    model: FriendsModel,
    request: FriendRequest,
): () -> Unit = { scope.launch { model.accept(request.requestId) } }
