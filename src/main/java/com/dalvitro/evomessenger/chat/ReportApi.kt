package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException

/** Abstraction over the relay that drafts reports. */
interface ReportApi {
    /**
     * @param kind the user's pick.
     * @param note the user's own words.
     * @param version the requester's app version.
     * @param os the requester's OS/SDK string.
     */
    @Throws(ApiException::class)
    suspend fun draft(
        kind: ReportKind,
        note: String,
        version: String?,
        os: String?,
    ): ReportDraft
}
