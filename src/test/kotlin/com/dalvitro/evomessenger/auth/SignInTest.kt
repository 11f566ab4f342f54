package com.dalvitro.evomessenger.auth

import android.os.Looper
import com.dalvitro.evomessenger.AppHarness
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, sign-up, restore, refresh and logout through the app's graph against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val h = AppHarness()

    @After fun stop() = h.close()

    /**
     * Shared precondition: init must have left the flow at CHOICE before start or signIn is
     * called.
     */
    private fun ready() {
        h.run { h.graph.login.init() }
        assertEquals(LoginState.CHOICE, h.graph.login.state.value)
    }

    @Test fun signInRoundTripEndsSignedInWithTheUsersRooms() {
        ready()
        assertEquals(listOf("personal", "organization"), h.graph.login.realms.value.map { it.realm })
        h.signIn()
        assertEquals(LoginState.AUTHENTICATED, h.graph.login.state.value)
        assertEquals("u-minji", h.graph.session.userId)
        // The rooms come from the seed file. Comparing them as a set leaves the order of listRooms
        // unchecked.
        assertEquals(setOf("r-minji-junho", "r-hiking"), h.run { h.graph.api.listRooms() }.map { it.roomId }.toSet())
    }

    @Test fun signUpCreatesAFreshAccount() {
        ready()
        h.signIn(signup = true)
        assertEquals(LoginState.AUTHENTICATED, h.graph.login.state.value)
        // A sign-up must create a new account rather than reuse the default seeded user, and that
        // new account has no rooms.
        assertNotEquals("u-minji", h.graph.session.userId)
        assertTrue(h.run { h.graph.api.listRooms() }.isEmpty())
    }

    @Test fun aRestartRestoresTheStoredSessionWithoutTheBrowser() {
        ready()
        h.signIn(user = "u-junho")
        // restart builds a second AppGraph over the same context, so the stored session carries
        // over. No started activity afterwards means the browser was never opened.
        val next = h.restart()
        h.run { next.login.init() }
        assertEquals(LoginState.AUTHENTICATED, next.login.state.value)
        assertEquals("u-junho", next.session.userId)
        assertNull(shadowOf(h.context).nextStartedActivity)
    }

    @Test fun anExpiredAccessTokenIsRefreshedOnTheNextCall() {
        ready()
        h.signIn()
        // Once the server expires access tokens, the next listRooms still returns the two seeded
        // rooms and the session stays signed in.
        h.server.expireAccessTokens()
        assertEquals(2, h.run { h.graph.api.listRooms() }.size)
        assertTrue(h.graph.session.signedIn.value)
    }

    @Test fun logoutEndsTheSessionOnTheServerAndReturnsToTheRealmChoice() {
        ready()
        h.signIn()
        h.run { h.graph.logout() }
        // The server's logouts list records whose session it ended, so exactly one entry means one
        // server-side logout.
        assertEquals(listOf("u-minji"), h.server.logouts)
        assertFalse(h.graph.session.signedIn.value)
        assertEquals(LoginState.CHOICE, h.graph.login.state.value)
    }

    @Test fun aBrowserReturnThatNeverComesEndsInTheRetryableErrorAfterTheTimeout() {
        ready()
        h.graph.login.start("personal")
        // No deep link is ever delivered. Idling fifteen seconds of looper time lets the return
        // timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(LoginState.ERROR_RETURN, h.graph.login.state.value)
    }

    @Test fun aStaleHandoffEndsInTheRetryableError() {
        ready()
        h.graph.login.start("personal")
        val link = h.browse()
        // Everything after "handoff=" is replaced, so the link no longer carries the handoff the
        // server issued. retry() then returns the flow to CHOICE.
        h.run { h.graph.login.onDeepLink(link.replaceAfter("handoff=", "stale")) }
        assertEquals(LoginState.ERROR_RETURN, h.graph.login.state.value)
        h.graph.login.retry()
        assertEquals(LoginState.CHOICE, h.graph.login.state.value)
    }
}
