/*
 * Describes an update notice: the installed version and kind to show, a check that yields the
 * displayed state, an install launcher that reports real launches, and a notify preference.
 */
package com.dalvitro.evomessenger.update

import android.content.Context

/**
 * User-facing update notice: what is shown and what its actions do.
 */
interface UpdateNotice {
    val installedVersion: String
    val kind: NoticeKind

    /** Check now and report what the user sees. */
    fun check(): NoticeState

    /**
     * Open the install surface for a verified download. Returns true on a real
     * launch.
     */
    fun open(context: Context): Boolean

    // Notification preference.
    fun notifyWanted(): Boolean

    fun setNotify(value: Boolean)
}
