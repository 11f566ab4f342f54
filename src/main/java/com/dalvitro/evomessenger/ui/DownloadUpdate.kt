package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.update.DownloadResult
import com.dalvitro.evomessenger.update.UpdateCheck
import com.dalvitro.evomessenger.update.UpdateService

/**
 * Downloads the update the check reported as available.
 */
suspend fun downloadUpdate(service: UpdateService, target: UpdateCheck.Available): DownloadResult =
    service.download(target)
