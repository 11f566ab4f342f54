package com.dalvitro.evomessenger.auth

import kotlinx.serialization.Serializable

/** The `{"error":"<code>"}` body of an error response. */
@Serializable
class ErrorBody(val error: String? = null)
