/*
 * Serializable pair of a user ID and a nullable alias.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
class AliasResult(
    val userId: String = "",
    val alias: String? = null,
) {
    /**
     * Prints no field values.
     */
    override fun toString(): String = "AliasResult()"
}
