// The start: runs the stand-in chat server and the app's MainActivity under Robolectric, and does
// the device's part, and no more, while it plays a steps file (a stand-in for the phone).
package com.dalvitro.stubs.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalvitro.evomessenger.MainActivity
import com.dalvitro.evomessenger.ui.qr.QrCode
import com.dalvitro.stubs.keystore.AndroidKeyStoreStandIn
import com.dalvitro.stubs.server.StubServer
import com.dalvitro.stubs.server.StubUser
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Run with `-Dtest=StartApp -Dsteps=<file>` (see the README). Unless `-Dserver=off`, it starts the
 * stand-in server from `stubs/server/seed.json` and points the app at it. Steps, one a line
 * (`#` starts a comment):
 *
 *  - `tap <text>` / `tapdesc <content description>`: a click on the first node showing it;
 *  - `tapdialog <text>`: a click on the first node showing it inside a dialog;
 *  - `type <field label> = <text>`: replaces the text of the field with that label or hint;
 *  - `waitfor <text>`: until it shows (20 s at most); `wait <ms>`: time passes;
 *  - `back`: the system back button; `shot <name>`: a screenshot (dialogs too) to target/screenshots/<name>.png;
 *  - `as <userId> <METHOD> <path> [json]`: another seed user calls the server;
 *  - `as <userId> say <roomId> <text>`: another seed user sends a chat message;
 *  - `server close <userId> <code>` / `server expire`: the server drops sockets / expires tokens;
 *  - `server qrttl <seconds>`: the lifetime of the friend QR tokens the server makes from now on;
 *  - `grant`: the user allows the permission the app asked for last;
 *  - `camera <userId>` / `camera text <value>`: the camera sees the QR code (drawn by the app's own
 *    encoder) of a friend QR token that user makes through the server, or of any value.
 *
 * A URL the app opens is the browser's: it is fetched without following redirects, and a redirect
 * to the app's scheme comes back to MainActivity as a new intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var app: ActivityController<MainActivity>
    private var server: StubServer? = null
    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    private val shots = File("target/screenshots").apply { mkdirs() }

    @Test fun start() {
        if (System.getProperty("server") != "off") {
            server = StubServer.start(File("stubs/server/seed.json")).also {
                System.setProperty("evomessenger.server.url", it.url)
                println("stub server at ${it.url}")
            }
        }
        AndroidKeyStoreStandIn.install()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val steps = File(System.getProperty("steps") ?: "stubs/launcher/steps/start.txt").readLines()
        try {
            for (raw in steps) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("step: $line")
                play(line)
                pump(200)
            }
        } finally {
            server?.shutdown()
        }
    }

    private fun play(line: String) {
        val (verb, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap" -> node { compose.onAllNodesWithText(rest) }.performClick()
            "tapdesc" -> node { compose.onAllNodesWithContentDescription(rest) }.performClick()
            "tapdialog" -> node { compose.onAllNodes(hasText(rest) and hasAnyAncestor(isDialog())) }.performClick()
            "type" -> {
                val (label, text) = rest.split(" = ", limit = 2)
                node { compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)) }.performTextReplacement(text)
            }
            "waitfor" -> node { compose.onAllNodesWithText(rest, substring = true) }
            "wait" -> pump(rest.toLong())
            "back" -> app.get().onBackPressedDispatcher.onBackPressed()
            "shot" -> shot(rest)
            "as" -> actAs(rest)
            "server" -> {
                val s = server ?: error("no server")
                val args = rest.split(' ')
                when (args[0]) {
                    "close" -> s.closeSockets(args[1], args[2].toInt())
                    "expire" -> s.expireAccessTokens()
                    "qrttl" -> s.qrTtl = Duration.ofSeconds(args[1].toLong())
                    else -> error("unknown server step $rest")
                }
            }
            "grant" -> {
                val asked = shadowOf(app.get()).lastRequestedPermission ?: error("no permission was asked for")
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
                val granted = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
            }
            "camera" -> {
                val (who, value) = rest.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val token = if (who == "text") value else StubUser.of(server ?: error("no server"), who)
                    .call("POST", "/api/friends/qr").json().jsonObject.getValue("token").jsonPrimitive.content
                System.setProperty("evomessenger.camera.image", qrImage(token).path)
            }
            else -> error("unknown step: $line")
        }
    }

    /** Another seed user acting through the server's own API. */
    private fun actAs(rest: String) {
        val args = rest.split(' ', limit = 4)
        val user = StubUser.of(server ?: error("no server"), args[0])
        if (args[1] == "say") {
            user.connect().sendMessage(args[2], args[3])
            user.awaitFrame("message")
            user.disconnect()
        } else {
            println("  -> " + user.call(args[1], args[2], args.getOrNull(3)))
        }
    }

    /** Waits (pumping the main looper as real time passes) for a node; returns the first. */
    private fun node(find: () -> androidx.compose.ui.test.SemanticsNodeInteractionCollection): SemanticsNodeInteraction {
        val until = System.currentTimeMillis() + 20_000
        while (find().fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < until) { "not shown within 20 s" }
            pump(100)
        }
        return find()[0]
    }

    /** Lets [ms] pass: the main looper's clock follows real time while the server works. */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Compose's test clock moves only when asked: a frame a step, a little slower than real
            // time, so an effect sleeping until a wall-clock deadline wakes after it.
            compose.mainClock.advanceTimeBy(16, ignoreFrameDuration = true)
            shadowOf(Looper.getMainLooper()).idle()
            pinDialogWidths()
            compose.waitForIdle()
            browse()
        } while (System.currentTimeMillis() < end)
    }

    /** The phone's browser: a URL the app opened is fetched; a redirect to the app comes back to it. */
    private fun browse() {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        val url = started.data?.toString() ?: return
        if (started.action != Intent.ACTION_VIEW || !url.startsWith("http")) return
        browser.newCall(Request.Builder().url(url).build()).execute().use { res ->
            val location = res.header("Location")
            println("  browser: $url -> ${res.code} ${location ?: ""}")
            if (location != null && location.startsWith("evomessenger:")) {
                app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
            }
        }
    }

    /**
     * Robolectric measures a wrap-content dialog window at two widths on every layout pass, so a
     * text field in a dialog lays out forever (robolectric#8460): a shown dialog keeps its width.
     */
    private fun pinDialogWidths() {
        for (v in WindowManagerGlobal.getInstance().windowViews) {
            val lp = v.layoutParams as? WindowManager.LayoutParams ?: continue
            if (v === app.get().window.decorView || lp.width != WindowManager.LayoutParams.WRAP_CONTENT || v.width == 0) continue
            lp.width = v.width
            app.get().windowManager.updateViewLayout(v, lp)
        }
    }

    /** A PNG of [value]'s QR code as the app's own encoder makes it, with a white quiet zone. */
    private fun qrImage(value: String): File {
        val m = QrCode.encode(value)
        val cell = 8
        val img = BufferedImage((m.size + 8) * cell, (m.size + 8) * cell, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val mx = x / cell - 4
            val my = y / cell - 4
            val dark = mx in 0 until m.size && my in 0 until m.size && m[mx, my]
            img.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF)
        }
        return File(shots, "camera-qr.png").also { ImageIO.write(img, "png", it) }
    }

    private fun shot(name: String) {
        val root = app.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        // A dialog is a window of its own: drawn centred over the screen, behind a dim, as shown.
        for (v in WindowManagerGlobal.getInstance().windowViews) {
            if (v === root || !v.isShown || v.width == 0) continue
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((bmp.width - v.width) / 2f, (bmp.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        val out = File(shots, "$name.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot ${out.path}")
    }
}
