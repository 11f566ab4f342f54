/*
 * Suspending wrapper that only forwards to model.chat, holding no state.
 */
package com.dalvitro.evomessenger.ui.profile

internal class ChatAction(
  private val model: MemberProfileModel,
) {
  suspend fun run() {
    model.chat()
  }
}
