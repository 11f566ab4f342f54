package com.dalvitro.evomessenger.ui.qr

class MineQrState(
    val phase: MineQrPhase = MineQrPhase.LOADING,
    /** The live token; left out of [toString]. */
    val token: String? = null,
    /** Expiry instant in epoch ms. */
    val expiresAtMs: Long = 0L,
) {
    /**
     * Prints only the phase, keeping token and expiry out of logs.
     */
    override fun toString(): String = "MineQrState($phase)"
}
