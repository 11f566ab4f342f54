/*
 * Phases that MineQrModel publishes; it sets a token and expiry only in READY.
 */
package com.dalvitro.evomessenger.ui.qr

enum class MineQrPhase { LOADING, READY, EXPIRED, ERROR, OFFLINE }
