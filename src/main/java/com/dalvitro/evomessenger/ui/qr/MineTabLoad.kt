/*
 * Suspends the caller while the given MineQrModel runs its load step.
 */
package com.dalvitro.evomessenger.ui.qr

private suspend fun mineTabLoad(model: MineQrModel) { model.load() }
