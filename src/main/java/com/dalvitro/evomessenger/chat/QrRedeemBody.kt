package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Request body for redeeming a QR token. `toString()` keeps the token out of logs. */
@Serializable
class QrRedeemBody(val token: String) {
    /**
     * Empty on purpose: listing the token here would print it into logs.
     */
    override fun toString(): String = "QrRedeemBody()"
}
