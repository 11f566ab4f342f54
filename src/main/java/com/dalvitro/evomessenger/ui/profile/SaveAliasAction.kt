/*
 * Suspending wrapper that reads the draft's value when run and passes it to model.saveAlias.
 */
package com.dalvitro.evomessenger.ui.profile

import androidx.compose.runtime.MutableState

internal class SaveAliasAction(
  private val model: MemberProfileModel,
  private val draft: MutableState<String>,
) {
  suspend fun run() {
    model.saveAlias(
      draft.value
    )
  }
}
