package com.dalvitro.evomessenger.ui.search

import com.dalvitro.evomessenger.chat.Peer

/**
 * One search result plus its per-row UI state: [relation] picks the inline indicator, and [failure]
 * marks a rejected Add.
 */
data class ResultRow(
    val peer: Peer,
    val relation: Relation = Relation.NONE,
    val failure: RowFailure? = null,
)
