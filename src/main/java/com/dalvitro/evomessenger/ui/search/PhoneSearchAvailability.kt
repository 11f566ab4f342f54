package com.dalvitro.evomessenger.ui.search

/**
 * Whether the Friends pane's phone-number lookup is enabled in this client.
 */
internal object PhoneSearchAvailability {
    /**
     * This is fixed at true, and as a val it cannot change at runtime.
     */
    val enabled: Boolean = true
}
