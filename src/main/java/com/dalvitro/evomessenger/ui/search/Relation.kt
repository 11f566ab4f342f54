package com.dalvitro.evomessenger.ui.search

/**
 * The client-side relationship a search result has to the signed-in account:
 *  [FRIEND] → already a contact; [REQUESTING] → request in flight; [REQUESTED] → a request was sent;
 *  [NONE] → not connected yet.
 */
enum class Relation { NONE, REQUESTING, REQUESTED, FRIEND }
