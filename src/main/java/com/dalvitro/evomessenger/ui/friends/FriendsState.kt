package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.FriendRequest

/**
 * Derived properties are getters, so they are recomputed on every read and never stored.
 */
data class FriendsState(
    val ui: FriendsUi = FriendsUi.LOADING,
    val friends: List<Friend> = emptyList(),
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
    /** Ids of requests with an in-flight action. */
    val busy: Set<String> = emptySet(),
    val notice: FriendsNotice? = null,
    val confirmRemove: Friend? = null,
    /** Client-side name filter. Cached lists stay complete; only the view is filtered. */
    val query: String = "",
) {
    /**
     * A blank query means no search, so incoming and outgoing are shown unfiltered.
     */
    val searching: Boolean get() = !FriendsFilter.isBlank(query)

    val visibleFriends: List<Friend> get() = FriendsFilter.filter(friends, query)
    /**
     * Incoming requests match on the sender's display name, outgoing ones below on the
     * recipient's.
     */
    val visibleIncoming: List<FriendRequest> get() = if (searching) incoming.filter { FriendsFilter.matches(it.from.displayName, query) } else incoming
    val visibleOutgoing: List<FriendRequest> get() = if (searching) outgoing.filter { FriendsFilter.matches(it.to.displayName, query) } else outgoing

    /** True when the list is idle, a search is active and nothing in any group matched. */
    val searchEmpty: Boolean
        get() =
            ui == FriendsUi.IDLE && searching &&
                visibleFriends.isEmpty() && visibleIncoming.isEmpty() && visibleOutgoing.isEmpty()
}
