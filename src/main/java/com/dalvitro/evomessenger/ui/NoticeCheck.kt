package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.update.NoticeState
import com.dalvitro.evomessenger.update.UpdateNotice

/**
 * Runs the server-side notice check for the notice card.
 */
suspend fun checkNotice(notice: UpdateNotice): NoticeState = notice.check()
