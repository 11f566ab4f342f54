package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend

/** Удалить друга — запрос подтверждения через [FriendsModel.askRemove]. */
public fun removeFriend(
    model: FriendsModel,
    friend: Friend,
): () -> Unit = { model.askRemove(friend) }
