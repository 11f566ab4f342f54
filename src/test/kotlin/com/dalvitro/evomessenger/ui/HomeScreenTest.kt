/*
 * Renders HomeScreen in the theme with a ChatApi whose listRooms comes from a lambda, then reads
 * the Chats tab from the screen. It covers order by last-message time, the unread badge cap,
 * preview text, the empty state's action, and the error state with retry. wsTicket and createRoom
 * throw if called.
 */
package com.dalvitro.evomessenger.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvitro.evomessenger.chat.ChatApi
import com.dalvitro.evomessenger.chat.LastMessage
import com.dalvitro.evomessenger.chat.MessagePageResult
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.design.Copy
import java.io.IOException
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Chats tab's states from what [ChatApi.listRooms] answers. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun api(list: () -> List<Room>) = object : ChatApi {
        override suspend fun wsTicket() = error("unused")
        override suspend fun listRooms() = list()
        override suspend fun listMessages(roomId: String, before: Long?, limit: Int?) = MessagePageResult(emptyList(), false)
        override suspend fun createRoom(peerUserId: String) = error("unused")
    }

    /**
     * Apart from the api, only onOpenFriends is observed; the other HomeScreen arguments are
     * fixed.
     */
    private fun show(api: ChatApi, onOpenFriends: () -> Unit = {}) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            EvoMessengerTheme { HomeScreen(api, {}, {}, onOpenFriends, emptySet(), null, 0) }
        }
    }

    /**
     * Every room is "group_free" with a text last message. The name is what the tests look for on
     * screen.
     */
    private fun room(id: String, name: String, at: String, unread: Int, text: String) =
        Room(id, "personal", "group_free", name = name, lastMessage = LastMessage("text", text, at), unread = unread)

    @Test fun roomsShowNewestFirstWithBadgesAndPreviews() {
        // The newer room is listed second, so its position must come from the timestamps. 150
        // unread shows as "99+", and the padded two-line text is expected trimmed with the break
        // shown as a space.
        show(api { listOf(room("a", "옛 방", "2025-01-01T00:00:00Z", 0, "예전"), room("b", "새 방", "2025-06-01T00:00:00Z", 150, " 안녕\n하세요 ")) })
        compose.onNodeWithText("99+").assertExists()
        compose.onNodeWithText("안녕 하세요").assertExists()
        val newer = compose.onNodeWithText("새 방").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < compose.onNodeWithText("옛 방").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test fun anEmptyListOffersTheFriendsTab() {
        var opened = false
        show(api { emptyList() }) { opened = true }
        compose.onNodeWithText(Copy.t("home.empty")).assertExists()
        compose.onNodeWithText(Copy.t("home.emptyAction")).performClick()
        assertTrue(opened)
    }

    @Test fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        var calls = 0
        // calls++ == 0 compares before incrementing, so only the first call throws and the retry
        // gets one room.
        show(api { if (calls++ == 0) throw IOException("down") else listOf(room("a", "방", "2025-01-01T00:00:00Z", 0, "")) })
        compose.onNodeWithText(Copy.t("home.error")).assertExists()
        compose.onNodeWithText(Copy.t("home.retry")).performClick()
        compose.onNodeWithText("방").assertExists()
        // That room's text is empty, and its preview is expected to show the
        // home.previewAttachment copy.
        compose.onNodeWithText(Copy.t("home.previewAttachment")).assertExists()
    }
}
