/*
 * Builds a ChatClient on hand-made ChatApi, socket and timer objects, and sends one message that
 * the socket answers with a rate-limit error. It then renders the room's rows with
 * ConversationRowItem and clicks resend. The socket records every frame so the first send can be
 * compared with the resend. The id lambda always returns "c1", and the timers never fire.
 */
package com.dalvitro.evomessenger.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvitro.evomessenger.chat.ChatApi
import com.dalvitro.evomessenger.chat.ChatClient
import com.dalvitro.evomessenger.chat.ChatDeps
import com.dalvitro.evomessenger.chat.MessagePageResult
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.Timers
import com.dalvitro.evomessenger.chat.WsLike
import com.dalvitro.evomessenger.chat.conversationRows
import com.dalvitro.evomessenger.design.Copy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A failed send shows its failure and the resend goes out again with the same clientMsgId. */
@RunWith(RobolectricTestRunner::class)
class ConversationRowItemTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every frame handed to send, in order.
     */
    private val sent = ArrayList<String>()
    private val socket = object : WsLike {
        // send returns the result of add, which is true, so each send is reported as accepted.
        override fun send(data: String) = sent.add(data)
        override fun close(code: Int) {}
        // The client installs these handlers; the test calls onMessage to deliver server frames.
        override var onMessage: ((String) -> Unit)? = null
        override var onClosed: ((Int) -> Unit)? = null
    }
    private val api = object : ChatApi {
        override suspend fun wsTicket() = "t"
        override suspend fun listRooms() = emptyList<Room>()
        override suspend fun listMessages(roomId: String, before: Long?, limit: Int?) = MessagePageResult(emptyList(), false)
        override suspend fun createRoom(peerUserId: String) = error("unused")
    }
    private val timers = object : Timers {
        // set returns Unit as the handle and never calls fn, so no retry or timeout runs on its
        // own.
        override fun set(ms: Long, fn: () -> Unit): Any = Unit
        override fun clear(handle: Any) {}
    }

    @Test fun aFailedSendCanBeResent() {
        // The lambdas are the socket factory, one that always returns true, the id source fixed at
        // "c1", the timers and a fixed clock.
        val client = ChatClient(ChatDeps(api, { socket }, { true }, { "c1" }, timers, { "2026-01-01T09:00:00Z" }), CoroutineScope(Dispatchers.Main))
        val room = Room("r1", "personal", "direct")
        client.start()
        // waitForIdle lets start run on Main, so the socket exists and onMessage is set before it
        // is called.
        compose.waitForIdle()
        socket.onMessage!!("""{"type":"hello"}""")
        client.send("r1", "안녕")
        // The error frame carries the same clientMsgId, which ties the failure to the bubble just
        // sent.
        socket.onMessage!!("""{"type":"error","clientMsgId":"c1","error":"rate_limited"}""")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val st by client.state.collectAsState()
            Column { conversationRows(st.rooms["r1"]!!.bubbles, room, "me").forEach { ConversationRowItem(it, null, room, client) } }
        }
        compose.onNodeWithText(Copy.t("chat.sendFailRateLimited")).assertExists()
        compose.onNodeWithText(Copy.t("chat.resend")).performClick()
        compose.onNodeWithText(Copy.t("chat.sending")).assertExists()
        // Exactly two identical frames. Because the id lambda always gives "c1", the exact string
        // below is what pins the resend's payload and id.
        assertEquals(listOf(sent[0], sent[0]), sent)
        assertEquals("""{"type":"message","roomId":"r1","clientMsgId":"c1","text":"안녕"}""", sent[1])
    }
}
