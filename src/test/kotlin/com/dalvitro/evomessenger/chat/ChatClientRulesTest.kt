/*
 * Tests ChatClient in isolation: the api, socket factory, session restore, id source, timers,
 * clock and random source are all fakes that record into this class's fields. Sockets are kept in
 * creation order, so sockets.last() is the live connection, and frames are injected through its
 * onMessage. Timers are only stored and run when a test calls one by hand. The client runs on
 * Dispatchers.Main, which Robolectric backs with the main looper, so each step idles that looper
 * before asserting.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules chatting rests on: merge order, read monotonicity, backoff, close codes. */
@RunWith(RobolectricTestRunner::class)
class ChatClientRulesTest {
    /**
     * Every string the client sent over any socket, in the order it was sent.
     */
    private val sent = ArrayList<String>()
    private val sockets = ArrayList<WsLike>()
    /**
     * Pending timers as (delay, callback) pairs. set returns the pair itself as its handle, so
     * clear can remove that exact pair.
     */
    private val timers = ArrayList<Pair<Long, () -> Unit>>()
    /**
     * restore is the value restoreSession returns, and restores counts how often it was called.
     */
    private var restore = true
    private var restores = 0
    private var history = listOf<WireMessage>()
    /**
     * newId yields "c1", "c2" and so on, so the first send in a test gets clientMsgId "c1".
     */
    private var ids = 0

    private val api = object : ChatApi {
        override suspend fun wsTicket() = "t"
        override suspend fun listRooms() = emptyList<Room>()
        override suspend fun listMessages(roomId: String, before: Long?, limit: Int?) = MessagePageResult(history, false)
        override suspend fun createRoom(peerUserId: String) = error("unused")
    }

    /**
     * random is fixed at 0.5, which the backoff test shows adds no jitter. That makes every
     * scheduled delay exact, for example delayMs(1, 0.5) = 1000.
     */
    private val client = ChatClient(
        ChatDeps(
            api,
            openSocket = {
                object : WsLike {
                    override fun send(data: String) = sent.add(data)
                    override fun close(code: Int) {}
                    override var onMessage: ((String) -> Unit)? = null
                    override var onClosed: ((Int) -> Unit)? = null
                }.also { sockets += it }
            },
            restoreSession = { restores++; restore },
            newId = { "c${++ids}" },
            timers = object : Timers {
                override fun set(ms: Long, fn: () -> Unit): Any = (ms to fn).also { timers += it }
                override fun clear(handle: Any) { timers.remove(handle) }
            },
            nowIso = { "2026-01-01T00:00:00Z" },
            random = { 0.5 },
        ),
        CoroutineScope(Dispatchers.Main),
    )

    private fun msg(seq: Long, sender: String = "u2", cid: String? = null, unreadBy: Int? = null) =
        WireMessage(seq, "text", sender, "m$seq", "2026-01-01T00:00:00Z", cid, null, unreadBy)

    /**
     * Delivers a frame on the latest socket, then idles the main looper so the client has finished
     * handling it.
     */
    private fun frame(json: String) { sockets.last().onMessage!!(json); ShadowLooper.idleMainLooper() }

    /**
     * start() opens the first socket only once the looper runs. The hello frame then makes the
     * client treat the connection as established.
     */
    private fun online() {
        client.start()
        ShadowLooper.idleMainLooper()
        frame("""{"type":"hello"}""")
    }

    private fun bubbles() = client.state.value.rooms["r"]!!.bubbles
    /**
     * Read frames are picked out by the quoted "read" substring.
     */
    private fun reads() = sent.filter { it.contains("\"read\"") }

    @Test fun historyEchoesAndRepeatsMergeInSeqOrderWithoutDuplicates() {
        // The history is listed newest first, so the assertions below show that the client sorts
        // by seq.
        history = listOf(msg(3), msg(2), msg(1))
        online()
        runBlocking { client.openRoom("r") }
        client.send("r", "mine")
        frame("""{"type":"message","roomId":"r","seq":5,"senderId":"u2","text":"m5","at":"2026-01-01T00:00:00Z"}""")
        // Trace: the history gives 1, 2, 3 and the live frame adds 5. The pending send has no seq
        // yet, so it stays last as null.
        assertEquals(listOf(1L, 2L, 3L, 5L, null), bubbles().map { it.seq })
        // The echo carries clientMsgId c1 and seq 4. It replaces the pending bubble, moves between
        // 3 and 5, keeps the key c1 and turns SENT. The repeated seq 5 adds no bubble; it only
        // sets unreadBy to 1.
        frame("""{"type":"message","roomId":"r","seq":4,"senderId":"me","text":"mine","at":"2026-01-01T00:00:00Z","clientMsgId":"c1"}""")
        frame("""{"type":"message","roomId":"r","seq":5,"senderId":"u2","text":"m5","at":"2026-01-01T00:00:00Z","unreadBy":1}""")
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), bubbles().map { it.seq })
        assertEquals("c1", bubbles()[3].key)
        assertEquals(BubbleStatus.SENT, bubbles()[3].status)
        assertEquals(1, bubbles()[4].unreadBy)
    }

    @Test fun readFramesOnlyMoveForward() {
        history = listOf(msg(3), msg(2), msg(1))
        online()
        runBlocking { client.openRoom("r") }
        frame("""{"type":"message","roomId":"r","seq":2,"senderId":"u2","text":"m2","at":"2026-01-01T00:00:00Z"}""")
        frame("""{"type":"message","roomId":"r","seq":6,"senderId":"u2","text":"m6","at":"2026-01-01T00:00:00Z"}""")
        // Opening the room reads up to 3. The seq 2 frame is behind that mark and sends no read,
        // while seq 6 moves the mark forward, so the sent read marks are exactly [3, 6].
        assertEquals(listOf(3, 6), reads().map { Regex("\"upToSeq\":(\\d+)").find(it)!!.groupValues[1].toInt() })
        assertTrue("r" in client.state.value.unreadCleared)
    }

    @Test fun backoffGrowsToItsCapWithJitter() {
        // Trace: the delay doubles from 1000 ms per attempt and is capped at 30000, so attempt 6
        // gives 30000 instead of 32000. For attempt 3, random 0.0 gives 4000 × 0.8 = 3200 and
        // random 1.0 gives 4000 × 1.2 = 4800. Attempt 0 gives 0.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 16000L, 30000L, 30000L), (1..7).map { ReconnectPolicy.delayMs(it, 0.5) })
        assertEquals(3200L, ReconnectPolicy.delayMs(3, 0.0))
        assertEquals(4800L, ReconnectPolicy.delayMs(3, 1.0))
        assertEquals(0L, ReconnectPolicy.delayMs(0, 1.0))
    }

    /**
     * A 4409 close after hello calls restoreSession once and opens a second socket without waiting
     * for a timer. Once restore returns false, the next 4409 sets signedOut and opens no third
     * socket.
     */
    @Test fun close4409RestoresTheSessionFirstAndAFailedRestoreSignsOut() {
        online()
        sockets.last().onClosed!!(4409)
        ShadowLooper.idleMainLooper()
        assertEquals(1, restores)
        assertEquals(2, sockets.size)
        restore = false
        frame("""{"type":"hello"}""")
        sockets.last().onClosed!!(4409)
        ShadowLooper.idleMainLooper()
        assertTrue(client.state.value.signedOut)
        assertEquals(2, sockets.size)
    }

    /**
     * A 1006 close before hello does not reconnect at once: the state is RECONNECTING and a timer
     * of delayMs(1, 0.5) = 1000 ms is pending. Running that timer by hand opens the second socket.
     */
    @Test fun aCloseBeforeHelloWaitsForTheBackoffInstead() {
        client.start()
        ShadowLooper.idleMainLooper()
        sockets.last().onClosed!!(1006)
        ShadowLooper.idleMainLooper()
        assertEquals(1, sockets.size)
        assertEquals(ConnState.RECONNECTING, client.state.value.conn)
        timers.single { it.first == ReconnectPolicy.delayMs(1, 0.5) }.second()
        ShadowLooper.idleMainLooper()
        assertEquals(2, sockets.size)
    }
}
