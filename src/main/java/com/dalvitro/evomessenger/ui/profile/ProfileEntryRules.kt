/*
 * Picks the user a profile card opens for, as a (userId, displayName) pair, from a room header, a
 * message sender or a friend entry. A null result means no card opens, and open keeps an already
 * open target instead of replacing it with a new request.
 */
package com.dalvitro.evomessenger.ui.profile

import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.design.Copy

private const val DIRECT = "direct"

internal object ProfileEntryRules {

  /**
   * Null unless the room kind is direct and its peer has a non-empty userId.
   */
  fun headerTarget(room: Room): Pair<String, String>? =
    if (room.kind != DIRECT) null
    else room.peer?.takeIf { it.userId.isNotEmpty() }?.let {
      // A blank name falls back to the localized unnamed label.
      it.userId to it.displayName.ifBlank { Copy.t("home.unnamed") }
    }

  fun senderTarget(room: Room, mine: Boolean, senderId: String, senderName: String?): Pair<String, String>? =
    when {
      // The viewer's own messages never open a card.
      mine -> null
      room.kind == DIRECT -> headerTarget(room)
      // A null sender name becomes an empty string.
      GroupRules.isGroup(room) && senderId.isNotEmpty() -> senderId to (senderName ?: "")
      else -> null
    }

  fun friendTarget(userId: String, displayName: String): Pair<String, String>? =
    if (userId.isEmpty()) null else userId to displayName

  fun open(current: Pair<String, String>?, requested: Pair<String, String>?): Pair<String, String>? =
    current ?: requested
}
