package com.dalvitro.evomessenger.ui.search

/** A panel-level search failure. */
enum class SearchError { GENERIC, RATE_LIMITED, PHONE_UNAVAILABLE }
