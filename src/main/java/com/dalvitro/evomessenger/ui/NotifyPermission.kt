package com.dalvitro.evomessenger.ui

/**
 * Whether the notification permission is [granted], and [ask] to request it.
 */
class NotifyPermission(val granted: Boolean, val ask: () -> Unit)
