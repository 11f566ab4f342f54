/*
 * Immutable snapshot of the profile card: load status, fetched profile, relation to the viewer,
 * add progress and notice, and alias dialog flags.
 */
package com.dalvitro.evomessenger.ui.profile

import com.dalvitro.evomessenger.chat.AliasError
import com.dalvitro.evomessenger.chat.UserProfile

/**
 * Defaults describe a card that is still loading and shows nothing.
 */
data class ProfileCardState(
  val load: CardLoad = CardLoad.LOADING,
  val errorKey: String? = null,
  val profile: UserProfile? = null,
  val relation: Relation = Relation.NONE,
  val adding: Boolean = false,
  val notice: AddNotice? = null,
  val aliasOpen: Boolean = false,
  val aliasSaving: Boolean = false,
  val aliasError: AliasError? = null,
  val aliasBlocked: Boolean = false,
)
