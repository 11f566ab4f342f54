/*
 * Suspending wrapper that only forwards to model.load, holding no state.
 */
package com.dalvitro.evomessenger.ui.profile

internal class LoadMemberProfileAction(
  private val model: MemberProfileModel,
) {
  suspend fun run() {
    model.load()
  }
}
