/*
 * Suspending wrapper that only forwards to model.add, holding no state.
 */
package com.dalvitro.evomessenger.ui.profile

internal class AddMemberAction(
  private val model: MemberProfileModel,
) {
  suspend fun run() {
    model.add()
  }
}
