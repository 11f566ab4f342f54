package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accept an incoming request. Calls [FriendsModel.accept] in [scope].
 */
public fun acceptFriendRequest(
    scope: CoroutineScope,
    model: FriendsModel,
    request: FriendRequest,
): () -> Unit = { scope.launch { model.accept(request.requestId) } }
