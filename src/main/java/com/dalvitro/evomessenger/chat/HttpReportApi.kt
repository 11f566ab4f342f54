/*
 * Asks the server to draft a bug or improvement report from the user's note. The note, kind and
 * client details are encoded as JSON and POSTed through the session. The reply is checked before
 * it is returned. A non-200 reply becomes an ApiException carrying the parsed reason code. A 200
 * reply that is malformed or incomplete becomes INTERNAL_ERROR with status 200.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import kotlinx.serialization.SerializationException

/** [ReportApi] over the shared [SessionManager]. */
internal class HttpReportApi(private val session: SessionManager) : ReportApi {

    override suspend fun draft(
        kind: ReportKind,
        note: String,
        version: String?,
        os: String?,
    ): ReportDraft {
        // The kind is sent as its wire value and app is always "android". version and os pass
        // through as given, even when null.
        val body =
            wireJson.encodeToString(
                DraftRequest.serializer(),
                DraftRequest(
                    note = note,
                    kind = kind.wire,
                    client = DraftClient(app = "android", version = version, os = os),
                ),
            )
        val res = session.request("POST", "/api/me/agent/bug-draft", body)
        // Non-200 responses carry the server reason-code in the error body.
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        val d =
            try {
                wireJson.decodeFromString(ReportDraft.serializer(), res.body)
            } catch (e: SerializationException) {
                // A 200 body that does not decode as a ReportDraft is reported as INTERNAL_ERROR
                // while keeping status 200.
                throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
            }
        // Only accept a known kind with a non-blank title and body.
        if ((d.kind != "bug" && d.kind != "improvement") || d.title.isBlank() || d.body.isBlank()) {
            // For example, a kind of "feature" or a title of only spaces ends here, even though
            // the JSON parsed.
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
        return d
    }
}
