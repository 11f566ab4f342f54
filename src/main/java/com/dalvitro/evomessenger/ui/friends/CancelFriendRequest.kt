/*
 * Suspending form: runs in the caller's coroutine and returns once the model cancels the
 * requestId.
 */
package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest

/** Withdraw an outgoing request. */
public suspend fun cancelFriendRequest(
    model: FriendsModel,
    request: FriendRequest,
) {
    model.cancel(request.requestId)
}
