package com.dalvitro.evomessenger.ui.search

/**
 * A per-row Add failure.
 */
enum class RowFailure { GENERIC, USER_GONE, RATE_LIMITED }
