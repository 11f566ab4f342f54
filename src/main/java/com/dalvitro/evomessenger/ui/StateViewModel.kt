package com.dalvitro.evomessenger.ui

import androidx.compose.ui.semantics.LiveRegionMode

object StateViewModel {
    enum class Kind { LOADING, EMPTY, ERROR }

    // Retry only on error.
    fun showsRetry(kind: Kind, hasRetry: Boolean): Boolean = kind == Kind.ERROR && hasRetry

    // Action button only on empty and when a label is defined.
    fun showsAction(kind: Kind, label: String?, hasAction: Boolean): Boolean =
        kind == Kind.EMPTY && hasAction && !label.isNullOrBlank()

    // Screen readers announce errors, loading is polite, empty is visual only.
    fun liveRegion(kind: Kind): LiveRegionMode? = when (kind) {
        Kind.LOADING -> LiveRegionMode.Polite
        // Assertive interrupts current speech, so errors are announced at once. A null mode sets
        // no live region.
        Kind.ERROR -> LiveRegionMode.Assertive
        Kind.EMPTY -> null
    }
}
