package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.AppGraph

/** Foreground login effect of the root: reconnects the login flow. */
suspend fun reconnectLoginOnForeground(graph: AppGraph) {
    // Same call as reconnectLoginOnNetwork; running both effects calls reconnect twice.
    graph.login.reconnect()
}
