package com.dalvitro.evomessenger.chat

/** A message rendered in the thread (server-confirmed or optimistic). */
class Bubble(
    val key: String,
    val seq: Long?,
    val clientMsgId: String?,
    val senderId: String,
    val text: String,
    val at: String,
    val status: BubbleStatus,
    val rateLimited: Boolean = false,
    /** Attachment of a media message, if any. */
    val attachment: Attachment? = null,
    val unreadBy: Int? = null,
) {
    /** Copy that always keeps [key] and [clientMsgId]. */
    fun copy(
        seq: Long? = this.seq,
        senderId: String = this.senderId,
        text: String = this.text,
        at: String = this.at,
        status: BubbleStatus = this.status,
        rateLimited: Boolean = this.rateLimited,
        attachment: Attachment? = this.attachment,
        unreadBy: Int? = this.unreadBy,
    ): Bubble = Bubble(key, seq, clientMsgId, senderId, text, at, status, rateLimited, attachment, unreadBy)

    /**
     * Only the status is printed, so key, sender, text and attachment never reach logs through
     * toString. Equality is by identity, since this is not a data class.
     */
    override fun toString(): String = "Bubble($status)"
}
