/*
 * Serializable alias record whose fields all default to empty strings.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** One saved alias. */
@Serializable
class AliasEntry(
    val userId: String = "",
    val alias: String = "",
    val originalDisplayName: String = "",
) {
    /**
     * Prints no field values.
     */
    override fun toString(): String = "AliasEntry()"
}
