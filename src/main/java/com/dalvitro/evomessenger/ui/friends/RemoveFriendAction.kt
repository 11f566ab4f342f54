package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend

/** Remove a friend: asks for confirmation via [FriendsModel.askRemove]. */
public fun removeFriend(
    model: FriendsModel,
    friend: Friend,
): () -> Unit = { model.askRemove(friend) }
