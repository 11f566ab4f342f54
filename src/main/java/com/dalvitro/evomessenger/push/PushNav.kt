package com.dalvitro.evomessenger.push

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Канал «навигация из пуша»:
 *  - [viewingRoomId] — какой чат сейчас открыт;
 *  - [pendingRoomId] — ожидающее открытие чата (тап по уведомлению).
 */
class PushNav {
  val pendingRoomId = MutableStateFlow<String?>(null)

  /**
   * Volatile so a write from one thread is seen by readers on other threads.
   */
  @Volatile var viewingRoomId: String? = null
}
