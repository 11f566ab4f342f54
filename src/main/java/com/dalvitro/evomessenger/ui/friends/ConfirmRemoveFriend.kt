package com.dalvitro.evomessenger.ui.friends

/** Confirm removing a friend. */
public suspend fun confirmRemoveFriend(model: FriendsModel) {
    // Takes no friend argument; removeFriend hands the friend to askRemove first.
    model.confirmRemove()
}
