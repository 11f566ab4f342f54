/*
 * Suspending form: runs in the caller's coroutine and returns once the model rejects the
 * requestId.
 */
package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.FriendRequest

/** Reject an incoming request. */
public suspend fun rejectFriendRequest(
    model: FriendsModel,
    request: FriendRequest,
) {
    model.reject(request.requestId)
}
