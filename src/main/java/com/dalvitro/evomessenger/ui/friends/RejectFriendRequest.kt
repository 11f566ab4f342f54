package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest

/** Отклонить входящий запрос. */
public suspend fun rejectFriendRequest(
    model: FriendsModel,
    request: FriendRequest,
) {
    // Suspends the caller until reject returns; the scope overload launches instead.
    model.reject(request.requestId)
}
