package com.dalvitro.evomessenger.chat

import kotlinx.coroutines.flow.FlowCollector

/** Retries the connection each time a value is emitted. */
internal class ChatClientStartCollector(private val client: ChatClient) : FlowCollector<Unit> {
    /**
     * The value is ignored, and each emission makes exactly one retryNow call.
     */
    override suspend fun emit(value: Unit) {
        client.retryNow()
    }
}
