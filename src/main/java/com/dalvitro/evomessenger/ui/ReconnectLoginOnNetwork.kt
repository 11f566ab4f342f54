package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.AppGraph

/** Network-available login effect of the root: reconnects the login flow. */
suspend fun reconnectLoginOnNetwork(graph: AppGraph) {
    // Same call as reconnectLoginOnForeground; each root effect triggers its own reconnect.
    graph.login.reconnect()
}
