package com.dalvitro.evomessenger.ui.profile

/**
 * Takes no input; run suspends, so call it from a coroutine.
 */
internal class ResetAliasAction(
  private val model: MemberProfileModel,
) {
  suspend fun run() {
    model.resetAlias()
  }
}
