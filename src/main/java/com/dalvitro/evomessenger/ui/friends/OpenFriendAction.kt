package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend

/** Open a friend by their userId. */
public fun openFriend(
    onOpenFriend: (String) -> Unit,
    friend: Friend,
): () -> Unit = { onOpenFriend(friend.userId) }
