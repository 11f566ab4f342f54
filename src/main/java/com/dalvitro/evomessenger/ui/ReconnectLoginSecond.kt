package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.AppGraph

/** Second login effect of the root: reconnects the login flow. */
suspend fun reconnectLoginSecond(graph: AppGraph) {
    // Same call as reconnectLoginFirst; running both effects calls reconnect twice.
    graph.login.reconnect()
}
