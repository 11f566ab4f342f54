/*
 * Tests push handling inside the app that AppHarness sets up. The messaging service is built
 * through Robolectric and given a data-only RemoteMessage that carries a roomId, and the
 * notification manager's shadow shows what was posted. Notification taps go through PushNotifier's
 * intent into MainActivity and are checked through Compose text. Token registration runs
 * PushRegistrar over the session's HTTP device API and a keystore-encrypted store.
 */
package com.dalvitro.evomessenger.push

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.evomessenger.EvoMessengerApp
import com.dalvitro.evomessenger.MainActivity
import com.dalvitro.evomessenger.store.AndroidKeystoreBackend
import com.dalvitro.evomessenger.store.EncryptedValueStore
import com.dalvitro.evomessenger.store.KeystoreSecretCipher
import com.dalvitro.evomessenger.store.SharedPreferencesStore
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push: a wake's notification and its suppression, the tap into the room, the token's registration. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()
    /**
     * The harness context is the app's Application, cast so the tests can reach its graph.
     */
    private val app get() = h.context as EvoMessengerApp
    private val shade get() = h.context.getSystemService(NotificationManager::class.java)

    @After fun stop() = h.close()

    /**
     * Each wake creates a fresh service instance and delivers one data message whose only field is
     * roomId.
     */
    private fun wake(roomId: String) = Robolectric.buildService(EvoMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("evomessenger@fcm.googleapis.com").addData("roomId", roomId).build())

    @Test fun aWakeNotifiesOnTheMessagesChannelUnlessItsRoomIsOnScreen() {
        shadowOf(h.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A roomId containing "../" posts nothing, and a seeded room posts on the messages
        // channel, which also exists afterwards.
        wake("../x")
        assertEquals(0, shadowOf(shade).size())
        wake("r-hiking")
        val posted = shadowOf(shade).allNotifications.single()
        assertEquals(PushNotifier.CHANNEL_ID, posted.channelId)
        assertTrue(shade.getNotificationChannel(PushNotifier.CHANNEL_ID) != null)
        shade.cancelAll()
        // With an activity running and viewingRoomId set, a wake for that room is suppressed,
        // while a wake for another room still notifies.
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        app.graph.pushNav.viewingRoomId = "r-hiking"
        wake("r-hiking")
        assertEquals(0, shadowOf(shade).size())
        wake("r-minji-junho")
        assertEquals(1, shadowOf(shade).size())
    }

    private fun shows(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theTapOpensItsRoomOnAColdStartAndWhileRunning() {
        h.signIn()
        val tap = PushNotifier.openRoomIntent(h.context, "r-hiking")
        // Cold start: the activity is launched with the intent saved in the tap's PendingIntent
        // and must show that room's message. newIntent then switches rooms while the app is
        // running, and no permission request is made.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(tap).savedIntent).setup()
        shows("찬성이에요 ⛰️ 간식은 제가 챙길게요")
        activity.newIntent(Intent(h.context, MainActivity::class.java).putExtra(PushRouting.EXTRA_ROOM_ID, "r-minji-junho"))
        shows("고마워 😊 사진 너무 예쁘다")
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
    }

    @Test fun theRegistrarRegistersReRegistersAndRemovesTheTokenEncryptedAtRest() {
        h.signIn()
        assertTrue(h.server.devices("u-minji").isEmpty())
        val provider = object : PushTokenProvider {
            override val available = true
            override suspend fun token() = "token-1"
            override fun delete() {}
        }
        val prefs = SharedPreferencesStore(h.context)
        // Only PushRegistrar.KEY is encrypted with the keystore cipher, so the raw preferences
        // value must differ from the token.
        val store = EncryptedValueStore(prefs, setOf(PushRegistrar.KEY), KeystoreSecretCipher(AndroidKeystoreBackend))
        val registrar = PushRegistrar(HttpDeviceApi(h.graph.session), provider, store, "0.9.1-dev.565")
        // onSignedIn registers the provider's token and onNewToken registers the replacement.
        // onLogout removes that token from the server and clears the stored value.
        h.run { registrar.onSignedIn() }
        assertEquals(listOf("token-1"), h.server.devices("u-minji").map { it.token })
        assertNotEquals("token-1", prefs.get(PushRegistrar.KEY))
        h.run { registrar.onNewToken("token-2") }
        assertTrue(h.server.devices("u-minji").any { it.token == "token-2" })
        h.run { registrar.onLogout() }
        assertFalse(h.server.devices("u-minji").any { it.token == "token-2" })
        assertNull(store.get(PushRegistrar.KEY))
    }
}
