package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.Api
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Opens the chat WebSocket (`wss://host/ws/chat?ticket=…`, `ws://` for an http base) as a
 * [WsLike]. Callbacks are handed to [post], which puts them on the main thread.
 */
class OkHttpWs(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val post: (() -> Unit) -> Unit,
) {
    fun open(ticket: String): WsLike {
        val url = baseUrl.replaceFirst(Regex("^http"), "ws") + Api.WS_PATH + "?ticket=" + URLEncoder.encode(ticket, "UTF-8")
        val sock = Sock()
        sock.ws = client.newWebSocket(Request.Builder().url(url).build(), sock.listener)
        return sock
    }

    private inner class Sock : WsLike {
        lateinit var ws: WebSocket
        override var onMessage: ((String) -> Unit)? = null
        override var onClosed: ((Int) -> Unit)? = null
        /** A socket reports its end once, whether it closed or failed. */
        private val ended = AtomicBoolean(false)

        override fun send(data: String): Boolean = ws.send(data)

        override fun close(code: Int) {
            ws.close(code, null)
        }

        private fun end(code: Int) {
            if (ended.compareAndSet(false, true)) post { onClosed?.invoke(code) }
        }

        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                post { onMessage?.invoke(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                end(code)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end(code)

            // 1006: closed abnormally, without a close frame.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(1006)
        }
    }
}
