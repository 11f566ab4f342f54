package com.dalvitro.evomessenger.ui.qr

class ScanState(
    val phase: ScanPhase = ScanPhase.CHECKING_PERMISSION,
    /** Shown after a successful redeem. */
    val friendName: String? = null,
) {
    /**
     * Only the phase appears here, so friendName never shows in string output.
     */
    override fun toString(): String = "ScanState($phase)"
}
