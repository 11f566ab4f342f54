package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Body of POST /api/users/search: one number in E.164 form. */
@Serializable
class PhoneSearchBody(val e164: String)
