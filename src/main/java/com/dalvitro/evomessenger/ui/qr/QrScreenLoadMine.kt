/*
 * Forwards to MineQrModel.load(), suspending the caller until that call returns.
 */
package com.dalvitro.evomessenger.ui.qr

private suspend fun qrScreenLoadMine(mine: MineQrModel) { mine.load() }
