package com.dalvitro.evomessenger.ui.profile

/** Relation of the viewer to the shown profile. */
enum class Relation {
  SELF, NONE, FRIEND, REQUEST_SENT, REQUEST_RECEIVED,
  /**
   * Kept apart from NONE, which is the card's default relation.
   */
  NO_FRIENDS_FEATURE,
}
