package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** A file attached to a message, as the API returns it. */
@Serializable
data class Attachment(
    val id: String,
    val name: String = "",
    val size: Long = 0L,
    val kind: String = "",
    val contentType: String = "",
    val expired: Boolean = false,
    val hasThumbnail: Boolean = false,
) {
    /**
     * Prints only the kind, so the id, file name and size never appear in this string.
     */
    override fun toString() = "Attachment($kind)"
}
