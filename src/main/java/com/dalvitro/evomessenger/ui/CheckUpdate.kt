package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.update.UpdateCheck
import com.dalvitro.evomessenger.update.UpdateService

/**
 * Runs the update check for the update card.
 */
suspend fun checkUpdate(service: UpdateService): UpdateCheck = service.check()
