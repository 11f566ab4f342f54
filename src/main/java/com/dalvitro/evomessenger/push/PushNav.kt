package com.dalvitro.evomessenger.push

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The "navigation from a push" channel:
 *  - [viewingRoomId] — which chat is open right now;
 *  - [pendingRoomId] — a chat waiting to be opened (a tap on the notification).
 */
class PushNav {
  val pendingRoomId = MutableStateFlow<String?>(null)

  /**
   * Volatile so a write from one thread is seen by readers on other threads.
   */
  @Volatile var viewingRoomId: String? = null
}
