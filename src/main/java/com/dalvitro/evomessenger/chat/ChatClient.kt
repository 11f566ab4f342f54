package com.dalvitro.evomessenger.chat

/** How many rooms are caught up in parallel. */
internal const val CATCH_UP_CONCURRENCY = 8
