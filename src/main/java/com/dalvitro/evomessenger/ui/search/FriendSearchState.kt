package com.dalvitro.evomessenger.ui.search

/**
 * A snapshot of the Friends-search panel. [rows] is the result list; [error] the optional
 * panel-level message.
 */
data class FriendSearchState(
    val phase: SearchPhase = SearchPhase.IDLE,
    val rows: List<ResultRow> = emptyList(),
    val error: SearchError? = null,
)
