/*
 * Drives the QR friend exchange end to end through the app harness. The first test loads the
 * user's own code with a short server lifetime, waits for it to expire and reloads it to get a new
 * token. It then scans another user's code and checks that a friendship results, and finally scans
 * an unknown token. The scanned helper draws a string as the luminance frame a camera analyzer
 * would get, so decoding runs through QrCode.decode just as it does for a real frame. The second
 * test pins the bounds of ScanModel.plausible.
 */
package com.dalvitro.evomessenger.ui.qr

import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.stubs.server.StubUser
import com.google.zxing.PlanarYUVLuminanceSource
import java.time.Duration
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QR friend exchange through the models App.kt builds, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class QrTest {
    /**
     * A fresh harness for each test; stop closes it after every test, so no server state leaks
     * between tests.
     */
    private val h = AppHarness()

    @After fun stop() = h.close()

    /** What the camera's analyzer reads from a frame showing [value]'s QR code (a Y plane, 4 px a module). */
    private fun scanned(value: String): String? {
        val m = QrCode.encode(value)
        // There are 4 blank modules of margin on each side and 4 px per module, so a 21-module
        // matrix gives (21 + 8) * 4 = 116 px a side.
        val side = (m.size + 8) * 4
        // Pixel i maps to module (i % side / 4 - 4, i / side / 4 - 4). Dark modules become byte 0
        // and light ones -1 (0xFF, full white).
        val y = ByteArray(side * side) { i -> if (m.dark(i % side / 4 - 4, i / side / 4 - 4)) 0 else -1 }
        // The whole frame is the crop area, and it is not mirrored.
        return QrCode.decode(PlanarYUVLuminanceSource(y, side, side, 0, 0, side, side, false))
    }

    /**
     * Coordinates outside the matrix, in the margin, read as light, so the margin never indexes
     * past the matrix.
     */
    private fun QrCode.Matrix.dark(x: Int, y: Int) = x in 0 until size && y in 0 until size && this[x, y]

    @Test fun mineCountsDownAndRefreshesAndAScannedCodeMakesFriends() {
        h.signIn()
        // A 300 ms lifetime lets the test reach expiry by sleeping instead of waiting a minute.
        h.server.qrTtl = Duration.ofMillis(300)
        val mine = MineQrModel(h.graph.qrApi)
        h.run { mine.load() }
        val first = mine.state.value.token
        assertEquals(MineQrPhase.READY, mine.state.value.phase)
        assertTrue(mine.remainingMs() in 1..300)
        // Sleeping 1 ms past the remaining time makes the code due when expireIfDue checks it.
        Thread.sleep(mine.remainingMs() + 1)
        mine.expireIfDue()
        assertEquals(MineQrPhase.EXPIRED, mine.state.value.phase)
        h.run { mine.load() }
        assertEquals(MineQrPhase.READY, mine.state.value.phase)
        // A reload after expiry must hand out a different token, not the expired one.
        assertTrue(mine.state.value.token != first)

        // A long lifetime again, so the other user's token cannot expire between issuing and
        // scanning.
        h.server.qrTtl = Duration.ofSeconds(60)
        // The token is issued by the server to another user, as that user's own QR screen would
        // show it.
        val token = StubUser.of(h.server, "u-sora").call("POST", "/api/friends/qr").json().jsonObject.getValue("token").jsonPrimitive.content
        val scan = ScanModel(h.graph.qrApi)
        scan.onPermission(true)
        h.run { scan.onScanned(scanned(token)!!) }
        assertEquals(ScanPhase.DONE, scan.state.value.phase)
        assertEquals("이소라", scan.state.value.friendName)
        assertTrue(h.run { h.graph.friendsApi.listFriends() }.any { it.userId == "u-sora" })
        // scanAgain leaves DONE so that a second scan is processed.
        scan.scanAgain()
        // The unknown value still encodes and decodes as a QR code; only the server's refusal can
        // make the phase INVALID.
        h.run { scan.onScanned(scanned("no-such-token")!!) }
        assertEquals(ScanPhase.INVALID, scan.state.value.phase)
    }

    /**
     * Exactly SCAN_VALUE_MAX characters passes and one more fails. Empty values, a space and a
     * control character are all refused.
     */
    @Test fun aScannedValueIsPlausibleOnlyWithinBoundsAndWithoutSpaces() {
        assertTrue(ScanModel.plausible("a".repeat(ScanModel.SCAN_VALUE_MAX)))
        assertFalse(ScanModel.plausible("a".repeat(ScanModel.SCAN_VALUE_MAX + 1)))
        assertFalse(ScanModel.plausible(""))
        assertFalse(ScanModel.plausible("a b"))
        assertFalse(ScanModel.plausible("a\u0007b"))
    }
}
