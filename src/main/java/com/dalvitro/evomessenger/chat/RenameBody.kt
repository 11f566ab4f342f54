package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Request body for a rename: carries only the new name. */
@Serializable
class RenameBody(
    val name: String,
)
