/*
 * Checks three push rules as plain functions: which room ids PushRouting accepts, when a
 * notification is suppressed, and when PushPermissionPolicy asks for the notification permission.
 * It then checks that the "asked" flag set through one AppGraph is read back by a second AppGraph
 * built on the same application context.
 */
package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.AppGraph
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules push rests on: room id pattern, suppression, and the one permission request. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    @Test fun roomIdsAreOneToSixtyFourAsciiLettersDigitsDashesOrUnderscores() {
        assertEquals("r-1_A", PushRouting.validRoomId("r-1_A"))
        assertEquals("a".repeat(64), PushRouting.validRoomId("a".repeat(64)))
        // Each rejected input must give null: null, empty, 65 characters, a space, a path
        // separator sequence and a non-ASCII letter. The input doubles as the assertion message,
        // so a failure names the case.
        listOf(null, "", "a".repeat(65), "r 1", "../r", "방").forEach { assertNull(it, PushRouting.validRoomId(it)) }
        // A map whose only key is "room" yields no id, so the key roomIdOf reads is not "room".
        assertNull(PushRouting.roomIdOf(mapOf("room" to "r1")))
    }

    @Test fun onlyTheRoomOnScreenInTheForegroundIsSuppressed() {
        // Suppression needs both conditions: the app is in the foreground and the viewed room
        // equals the incoming room. Changing either one alone brings the notification back.
        assertFalse(PushRouting.shouldNotify(foreground = true, viewingRoomId = "r1", roomId = "r1"))
        assertTrue(PushRouting.shouldNotify(foreground = true, viewingRoomId = "r2", roomId = "r1"))
        assertTrue(PushRouting.shouldNotify(foreground = false, viewingRoomId = "r1", roomId = "r1"))
    }

    @Test fun thePermissionIsAskedOnceOnAndroid13WhenPushWorks() {
        // This is the only combination that returns true. Each later line changes one input: API
        // level 32, already granted, push unavailable, already asked.
        assertTrue(PushPermissionPolicy.shouldRequest(33, granted = false, pushAvailable = true, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldRequest(32, granted = false, pushAvailable = true, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldRequest(33, granted = true, pushAvailable = true, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldRequest(33, granted = false, pushAvailable = false, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldRequest(33, granted = false, pushAvailable = true, alreadyAsked = true))
        AndroidKeyStoreStandIn.install()
        // Two separate AppGraph instances are used, so the flag has to outlive the first object
        // and be stored against the application context.
        AppGraph(ApplicationProvider.getApplicationContext()).markPushPermissionAsked()
        assertTrue(AppGraph(ApplicationProvider.getApplicationContext()).pushPermissionAsked())
    }
}
