package com.dalvitro.evomessenger.ui.search

/**
 * A per-row Add failure.
 */
internal enum class RowFailure { GENERIC, USER_GONE, RATE_LIMITED }
