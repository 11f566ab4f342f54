package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/**
 * A drafted report as received over the wire. Every field is optional
 * when decoding and falls back to its default.
 */
@Serializable
class ReportDraft(
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val version: String? = null,
    val os: String? = null,
    val redactions: Int = 0,
) {
    /** Omits the field contents. */
    override fun toString(): String = "ReportDraft()"
}
