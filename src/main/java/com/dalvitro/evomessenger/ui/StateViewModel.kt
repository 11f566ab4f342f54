package com.dalvitro.evomessenger.ui

import androidx.compose.ui.semantics.LiveRegionMode

object StateViewModel {
    enum class Kind { LOADING, EMPTY, ERROR }

    // Retry funkcia len pri error.
    fun showsRetry(kind: Kind, hasRetry: Boolean): Boolean = kind == Kind.ERROR && hasRetry

    // Akčné tlačidlo len pri empty a keď je definovaný štítok.
    fun showsAction(kind: Kind, label: String?, hasAction: Boolean): Boolean =
        kind == Kind.EMPTY && hasAction && !label.isNullOrBlank()

    // Čítačky hláskajú chyby, loading polite, empty iba vizuálne.
    fun liveRegion(kind: Kind): LiveRegionMode? = when (kind) {
        Kind.LOADING -> LiveRegionMode.Polite
        // Assertive interrupts current speech, so errors are announced at once. A null mode sets
        // no live region.
        Kind.ERROR -> LiveRegionMode.Assertive
        Kind.EMPTY -> null
    }
}
