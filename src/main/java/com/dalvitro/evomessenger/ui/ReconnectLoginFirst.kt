package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.AppGraph

/** First login effect of the root: reconnects the login flow. */
suspend fun reconnectLoginFirst(graph: AppGraph) {
    // Same call as reconnectLoginSecond; each root effect triggers its own reconnect.
    graph.login.reconnect()
}
