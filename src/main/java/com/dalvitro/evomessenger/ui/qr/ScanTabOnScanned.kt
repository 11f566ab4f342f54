/*
 * Passes a decoded value to ScanModel.onScanned, which ignores it unless scanning.
 */
package com.dalvitro.evomessenger.ui.qr

private suspend fun scanTabOnScanned(model: ScanModel, v: String) { model.onScanned(v) }
