/*
 * Wraps one user id so kotlinx.serialization encodes it as an object with a userId field.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
internal class UserIdBody(val userId: String)
