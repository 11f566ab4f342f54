/*
 * Signs in as an organization account, starts a chat client and loads the profile. It then renders
 * SettingsScreen or LicensesScreen depending on a flag. It checks that the connection row follows
 * client state from online to lost, the version line, each LicensesModel entry, and that the
 * privacy item starts an ACTION_VIEW activity for the organization realm's page.
 */
package com.dalvitro.evomessenger.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.evomessenger.chat.ConnState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings' connection row, version line, licenses screen and privacy link, fed by the app's models
 *  against the stand-in server (an organization account). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun stop() = h.close()

    @Test fun theRowsFollowTheConnectionAndTheLinksOpen() {
        h.signIn(realm = "organization")
        val client = h.graph.newChatClient().also { it.start() }
        val profile = AccountProfileModel(h.graph.profileApi, { h.graph.session.realm.value })
        h.run { profile.load() }
        // Waits until the client reports ONLINE, so the first row checked is the connected one.
        h.pumpUntil { client.state.value.conn == ConnState.ONLINE }
        // licenses is Compose state, so onLicenses and the back action recompose between the two
        // screens.
        var licenses by mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val st by client.state.collectAsState()
            EvoMessengerTheme {
                if (licenses) LicensesScreen { licenses = false }
                else SettingsScreen(update = null, notice = null, connection = st.conn, onLogout = {}, onBack = {},
                    profile = profile.state.value.profile, onLicenses = { licenses = true })
            }
        }
        compose.onNodeWithText("연결되어 있습니다.").assertExists()
        // onNetworkLost updates the client's state flow, and collectAsState recomposes the row.
        client.onNetworkLost()
        compose.onNodeWithText("인터넷 연결 없음 — 연결되면 자동으로 이어집니다").assertExists()
        compose.onNodeWithText("버전 0.9.1-dev.565 · 빌드 565").assertExists()
        compose.onNodeWithText("오픈소스 라이선스").performScrollTo().performClick()
        LicensesModel.entries.forEach { compose.onNodeWithText(it.name).assertExists() }
        compose.onNodeWithContentDescription("뒤로").performClick()
        compose.onNodeWithText("개인정보 처리방침").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them. nextStartedActivity
        // returns the intent fired from the application context by the privacy click.
        val opened = shadowOf(h.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://org-docs.example/privacy/", opened.action to opened.dataString)
        // Stops the client before the harness is closed in stop.
        client.stop()
    }
}
