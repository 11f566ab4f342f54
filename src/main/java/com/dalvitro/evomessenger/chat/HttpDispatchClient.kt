/*
 * Sends a bug report as a JSON POST through the session and returns a DispatchOutcome chosen from
 * the HTTP status, without throwing on error statuses.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import kotlinx.serialization.encodeToString

/** [DispatchClient] backed by `POST /api/me/reports`. */
class HttpDispatchClient(private val session: SessionManager) : DispatchClient {

    override suspend fun bugReport(
        kind: ReportKind,
        title: String,
        body: String,
    ): DispatchOutcome {
        val json = wireJson.encodeToString(RelayRequest(kind.wire, title, body))
        val res = session.request(
            method = "POST", path = "/api/me/reports",
            body = json,
        )
        // Only 200 counts as OK; 400, 429 and 503 each map to their own outcome, and any other
        // status, such as 404 or 500, becomes SERVER.
        return when (res.status) {
            200 -> DispatchOutcome.OK
            400 -> DispatchOutcome.REJECTED
            429 -> DispatchOutcome.RATE_LIMITED
            503 -> DispatchOutcome.NOT_CONNECTED
            else -> DispatchOutcome.SERVER
        }
    }
}
