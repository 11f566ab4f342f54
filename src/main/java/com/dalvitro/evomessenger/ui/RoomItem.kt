package com.dalvitro.evomessenger.ui

/**
 * The avatar fields default to null, so rows built without them carry no photo.
 */
data class RoomItem(
    val roomId: String,
    val title: String,
    val initial: String,
    val icon: RoomIconKind,
    val preview: String,
    val stamp: String,
    val badge: String?,
    val unread: Int,
    // User whose photo the row shows; null when there is none.
    val avatarUserId: String? = null,
    // Photo version of that user; null when there is none.
    val avatarVersion: Long? = null,
)
