package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.stubs.server.StubUser
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Chatting through the app's own ChatClient, as AppGraph builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val h = AppHarness()
    private lateinit var client: ChatClient
    /**
     * lazy, so the peer connects only in tests that touch it.
     */
    private val junho by lazy { StubUser.of(h.server, "u-junho").connect() }

    @Before fun online() {
        h.signIn()
        client = h.graph.newChatClient()
        client.start()
        h.pumpUntil { client.state.value.conn == ConnState.ONLINE }
    }

    @After fun stop() {
        client.stop()
        h.close()
    }

    private fun bubbles(roomId: String) = client.state.value.rooms[roomId]?.bubbles.orEmpty()

    @Test fun historySendsEchoesAndALiveMessageReadAtOnce() {
        h.run { client.openRoom("r-hiking") }
        val room = h.run { h.graph.api.listRooms() }.first { it.roomId == "r-hiking" }
        // chatRows turns the bubbles into display rows for the signed-in viewer. The first row is
        // a date header, and row 2 is a message from another sender.
        val rows = chatRows(bubbles("r-hiking"), room, "u-minji")
        assertTrue(rows.first() is ChatRow.DateHeader)
        assertEquals("이소라", (rows[2] as ChatRow.Message).senderName)
        // Both sends must be accepted. Added to the four history messages, six SENT bubbles mean
        // both echoes arrived, with seq 5 and 6.
        assertTrue(client.send("r-hiking", "하나") && client.send("r-hiking", "둘"))
        h.pumpUntil { bubbles("r-hiking").count { it.status == BubbleStatus.SENT } == 6 }
        assertEquals(listOf(5L, 6L), bubbles("r-hiking").takeLast(2).map { it.seq })
        junho.sendMessage("r-hiking", "셋")
        h.pumpUntil { bubbles("r-hiking").any { it.text == "셋" } }
        // A live message from the peer in the open room is read at once: the peer receives a read
        // frame from the signed-in user with upToSeq 7. The server's listing then shows that
        // message as the last one, with zero unread.
        val read = junho.awaitFrame("read") { it["readerId"].toString() == "\"u-minji\"" }
        assertEquals("7", read["upToSeq"].toString())
        val listed = h.run { h.graph.api.listRooms() }.first { it.roomId == "r-hiking" }
        assertEquals("셋", listed.lastMessage?.text)
        assertEquals(0, listed.unread)
    }

    @Test fun aSendWithoutEchoFailsAfterItsTimeoutAndTheResendDeliversItOnce() {
        h.run { client.openRoom("r-minji-junho") }
        // Whitespace-only text is refused, and send returns false.
        assertFalse(client.send("r-minji-junho", "   "))
        // loseFrames makes the server drop this user's frames, so no echo arrives. Idling ten
        // seconds of looper time lets the send timeout mark the bubble FAILED.
        h.server.loseFrames("u-minji", true)
        client.send("r-minji-junho", "잘 갔을까?")
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val failed = bubbles("r-minji-junho").last()
        assertEquals(BubbleStatus.FAILED, failed.status)
        h.server.loseFrames("u-minji", false)
        // resend reuses the failed bubble's key. The message arrives as seq 6, and the server
        // history holds the text once, under the same clientMsgId.
        client.resend("r-minji-junho", failed.key)
        h.pumpUntil { bubbles("r-minji-junho").last().status == BubbleStatus.SENT }
        assertEquals(6L, bubbles("r-minji-junho").last().seq)
        val history = h.run { h.graph.api.listMessages("r-minji-junho") }.messages
        assertEquals(1, history.count { it.text == "잘 갔을까?" && it.clientMsgId == failed.clientMsgId })
    }

    @Test fun reconnectsCatchUpWithPagedHistoryOnceEach() {
        h.run { client.openRoom("r-hiking") }
        // The server closes the socket with 4409, and the peer's message sent in the gap must
        // appear once the client is back ONLINE.
        h.server.closeSockets("u-minji", 4409)
        junho.sendMessage("r-hiking", "끊긴 사이")
        h.pumpUntil { bubbles("r-hiking").any { it.text == "끊긴 사이" } && client.state.value.conn == ConnState.ONLINE }
        client.onNetworkLost()
        assertEquals(ConnState.OFFLINE, client.state.value.conn)
        // Trace: 4 history messages, 1 gap message and 205 offline messages give 210 bubbles.
        // Their seqs must run 1..210 with no gaps and no duplicates after catching up.
        repeat(205) { junho.sendMessage("r-hiking", "밀린 $it") }
        // Stored on the server before the app comes back.
        junho.awaitFrame("message") { it["text"].toString() == "\"밀린 204\"" }
        client.onNetworkAvailable()
        h.pumpUntil { bubbles("r-hiking").size == 4 + 1 + 205 }
        h.pumpUntil { client.state.value.conn == ConnState.ONLINE }
        val seqs = bubbles("r-hiking").map { it.seq!! }
        assertEquals((1L..210L).toList(), seqs)
    }

    @Test fun attachmentThumbnailDownloadAndAnExpiredFile() {
        h.run { client.openRoom("r-minji-junho") }
        assertNotNull(h.run { client.thumbnail("r-minji-junho", "att-hangang") })
        val seen = ArrayList<DownloadState>()
        // Collects every state of the first download, so the test can check that it started as
        // Running.
        val job = h.graph.scope.launch { client.downloads.collect { m -> m["r-minji-junho/att-hangang"]?.let { seen += it } } }
        // The file name contains "/.."; the saved file must still land directly in the downloads
        // folder, with a .png name that contains no slash and non-empty content.
        client.download("r-minji-junho", AttachmentRef("att-hangang", "한강/../사진.png", 0, "image/png"))
        client.download("r-minji-junho", AttachmentRef("att-minutes", "회의록.pdf", 48213, "application/pdf"))
        h.pumpUntil { client.downloads.value.size == 2 && client.downloads.value.values.none { it is DownloadState.Running } }
        job.cancel()
        val saved = client.downloads.value["r-minji-junho/att-hangang"] as DownloadState.Saved
        assertEquals(File(h.context.getExternalFilesDir(null), "downloads"), saved.file.parentFile)
        assertTrue(saved.file.name.endsWith(".png") && !saved.file.name.contains("/") && saved.file.length() > 0)
        assertTrue(seen.first() is DownloadState.Running)
        // The server treats the second attachment as expired, so its download ends Failed with
        // EXPIRED.
        assertEquals(DownloadFailure.EXPIRED, (client.downloads.value["r-minji-junho/att-minutes"] as DownloadState.Failed).reason)
    }

    @Test fun aDirectChatStartsAndIsListedAfterwards() {
        var opened: Room? = null
        // StartChatController hands the started room to this callback. The room must have the
        // requested peer and be listed as a direct room.
        val starts = StartChatController(h.graph.api, { opened = it })
        h.run { starts.startDirectChat("u-sora") }
        val room = opened!!
        assertEquals("u-sora", room.peer?.userId)
        assertTrue(h.run { h.graph.api.listRooms() }.any { it.roomId == room.roomId && it.kind == "direct" })
    }
}
