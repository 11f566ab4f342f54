package com.dalvitro.evomessenger.chat

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatClient sends over OkHttpWs and settles its bubble on the server's echo. */
@RunWith(RobolectricTestRunner::class)
class ChatClientSocketTest {
    @Test fun sendGoesOutAndTheEchoSettlesTheBubble() = runBlocking {
        val frames = LinkedBlockingQueue<String>()
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"type":"hello"}""") }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames += text
                if (text.contains("\"message\"")) {
                    val cid = Regex("\"clientMsgId\":\"([^\"]+)\"").find(text)!!.groupValues[1]
                    webSocket.send("""{"type":"message","roomId":"r1","seq":7,"senderId":"me","text":"hi","at":"2026-01-01T00:00:00Z","clientMsgId":"$cid"}""")
                }
            }
        }))
        server.start()
        val main = Executors.newSingleThreadExecutor()
        val scope = CoroutineScope(Job() + main.asCoroutineDispatcher())
        val ws = OkHttpWs(OkHttpClient(), server.url("").toString().trimEnd('/')) { main.execute(it) }
        val api = object : ChatApi {
            override suspend fun wsTicket() = "t 1"
            override suspend fun listRooms() = emptyList<Room>()
            override suspend fun listMessages(roomId: String, before: Long?, limit: Int?) = MessagePageResult(emptyList(), false)
            override suspend fun createRoom(peerUserId: String) = error("unused")
        }
        val timers = object : Timers {
            override fun set(ms: Long, fn: () -> Unit): Any = scope.launch { delay(ms); fn() }
            override fun clear(handle: Any) { (handle as Job).cancel() }
        }
        val client = ChatClient(ChatDeps(api, { ws.open(it) }, { true }, { "c1" }, timers, { "2026-01-01T00:00:00Z" }), scope)
        scope.launch { client.start() }
        withTimeout(10_000) { client.state.first { it.conn == ConnState.ONLINE } }
        scope.launch { client.send("r1", "hi") }
        val bubble = withTimeout(10_000) {
            client.state.first { it.rooms["r1"]?.bubbles?.singleOrNull()?.status == BubbleStatus.SENT }
        }.rooms["r1"]!!.bubbles.single()
        assertEquals(7L, bubble.seq)
        assertEquals("/ws/chat?ticket=t+1", server.takeRequest().path)
        assertEquals("""{"type":"message","roomId":"r1","clientMsgId":"c1","text":"hi"}""", frames.poll(5, TimeUnit.SECONDS))
        withContext(scope.coroutineContext) { client.stop() }
        server.shutdown()
        main.shutdown()
    }
}
