/*
 * Suspending form: runs in the caller's coroutine and returns once the model accepts the
 * requestId.
 */
package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest

/** Accept an incoming request. */
public suspend fun acceptFriendRequest(
    model: FriendsModel,
    request: FriendRequest,
) {
    model.accept(request.requestId)
}
