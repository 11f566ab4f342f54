/*
 * Names the two states a request can be in: pending or accepted.
 */
package com.dalvitro.evomessenger.chat

enum class RequestOutcome {
    PENDING,
    ACCEPTED,
}
