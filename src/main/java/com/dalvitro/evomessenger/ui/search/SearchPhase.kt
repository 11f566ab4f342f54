package com.dalvitro.evomessenger.ui.search

/**
 * The Friends-search panel's render phase.
 */
enum class SearchPhase { IDLE, INVALID_PHONE, SEARCHING, RESULTS, NOT_FOUND, ERROR, OFFLINE }
