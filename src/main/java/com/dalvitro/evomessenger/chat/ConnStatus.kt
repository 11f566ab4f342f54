package com.dalvitro.evomessenger.chat

/** The connection-lifecycle indicator shown to the user: CONNECTING,
 *  RECONNECTING, OFFLINE, CONNECTED, or HIDDEN when nothing is shown. */
enum class ConnStatus { HIDDEN, CONNECTING, RECONNECTING, OFFLINE, CONNECTED }
