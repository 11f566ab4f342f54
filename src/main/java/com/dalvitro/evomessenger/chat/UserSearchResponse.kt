/*
 * Holds user search results as peers, defaulting to an empty list.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
class UserSearchResponse(val users: List<Peer> = emptyList())
