package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend

/** Открыть друга по его userId. */
public fun openFriend(
    onOpenFriend: (String) -> Unit,
    friend: Friend,
): () -> Unit = { onOpenFriend(friend.userId) }
