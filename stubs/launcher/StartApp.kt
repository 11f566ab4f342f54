// The start: runs the stand-in chat server, the stand-in update file server and the app's MainActivity
// under Robolectric, and does the device's part, and no more, while it plays a steps file (a stand-in
// for the phone).
package com.dalvitro.stubs.launcher

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import android.Manifest
import com.dalvitro.evomessenger.AppGraph
import com.dalvitro.evomessenger.EvoMessengerApp
import com.dalvitro.evomessenger.MainActivity
import com.dalvitro.evomessenger.push.EvoMessagingService
import com.dalvitro.evomessenger.ui.qr.QrCode
import com.dalvitro.stubs.keystore.AndroidKeyStoreStandIn
import com.dalvitro.stubs.server.StubServer
import com.dalvitro.stubs.server.StubUser
import com.dalvitro.stubs.updates.UpdateFileServer
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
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
import org.robolectric.shadows.ShadowNetwork

/**
 * Run with `-Dtest=StartApp -Dsteps=<file>` (see the README). Unless `-Dserver=off`, it starts the
 * stand-in server from `stubs/server/seed.json` and points the app at it; it starts the stand-in
 * update file server for the folder `-Dupdates=<folder>` (default `stubs/updates/current`), which
 * this JVM trusts. WorkManager's test driver stands in for the device's job scheduler. Steps, one a
 * line (`#` starts a comment):
 *
 *  - `tap <text>` / `tapdesc <content description>`: a click on the first node showing it;
 *  - `tapdialog <text>`: a click on the last node showing it inside a dialog;
 *  - `row <text>`: activates the innermost clickable row holding that text (as a screen reader
 *    would), where the text itself is a separate target;
 *  - `type <field label> = <text>`: replaces the text of the field with that label or hint;
 *  - `waitfor <text>`: until it shows (20 s at most); `wait <ms>`: time passes;
 *  - `scroll <text>`: the user scrolls the screen until that text is in view;
 *  - `pick <image file> [bytes]`: the system photo picker the app opened answers with that file
 *    (padded with zeros to that many bytes where given: a photo too large);
 *  - `back`: the system back button; `shot <name>`: a screenshot (dialogs too) to
 *    target/screenshots/<name>.png;
 *  - `as <userId> <METHOD> <path> [json]`: another seed user calls the server; a `roomId` in its
 *    reply stands for `{roomId}` in later steps;
 *  - `as <userId> say <roomId> <text>`: another seed user sends a chat message;
 *  - `server close <userId> <code>` / `server expire` / `server logouts`: the server drops sockets /
 *    expires tokens / prints the logouts it saw; `server lose <userId> on|off`: that user's frames
 *    are lost on the way; `server qrttl <seconds>`: the lifetime of the friend QR tokens it makes;
 *  - `browser off` / `browser on`: the user leaves the browser without coming back / uses it again;
 *  - `link <uri>`: the user opens a link to the app from elsewhere;
 *  - `restart`: the app's process ends and the app starts again over the same storage;
 *  - `network off` / `network on`: the device's network goes away / comes back;
 *  - `background` / `foreground`: the app leaves the screen / comes back to it;
 *  - `updates <folder>`: the update file server serves that folder from now on;
 *  - `allow`: the user allows the permission the app last asked for (the system dialog);
 *  - `camera <userId>` / `camera text <value>`: the camera sees the QR code (drawn by the app's own
 *    encoder) of a friend QR token that user makes through the server, or of any value;
 *  - `work <unique name> [run]`: prints the state of that work; `run` first lets the driver run it;
 *  - `shade`: prints the notifications posted, then the user dismisses them (the notification shade);
 *  - `notifications on`: the user allows the app's notifications in the system settings;
 *  - `push <roomId>`: FCM wakes the app with a message for that room;
 *  - `close`: the user closes the app (the activity ends, the process stays);
 *  - `tapnotification`: the user taps the newest notification; its intent reaches MainActivity,
 *    which starts anew if it was closed.
 *
 * A URL the app opens is the browser's: it is fetched without following redirects (and printed),
 * and a redirect to the app's scheme comes back to MainActivity as a new intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var app: ActivityController<MainActivity>
    private var server: StubServer? = null
    private lateinit var updates: UpdateFileServer
    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    private val shots = File("target/screenshots").apply { mkdirs() }
    private var lastRoomId = ""
    private var browsing = true

    @Test fun start() {
        if (System.getProperty("server") != "off") {
            server = StubServer.start(File("stubs/server/seed.json")).also {
                System.setProperty("evomessenger.server.url", it.url)
                println("stub server at ${it.url}")
            }
        }
        updates = UpdateFileServer.start(File(System.getProperty("updates") ?: "stubs/updates/current")).also {
            System.setProperty("evomessenger.update.url", it.url)
            println("update file server at ${it.url}")
        }
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val steps = File(System.getProperty("steps") ?: "stubs/launcher/steps/start.txt").readLines()
        try {
            for (raw in steps) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("step: $line")
                play(line.replace("{roomId}", lastRoomId))
                pump(200)
            }
        } catch (e: Throwable) {
            shot("failure")
            throw e
        } finally {
            server?.shutdown()
            updates.shutdown()
        }
    }

    private fun play(line: String) {
        val (verb, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap" -> node { compose.onAllNodesWithText(rest) }.also { runCatching { it.performScrollTo() } }.performClick()
            "browser" -> browsing = rest == "on"
            "link" -> app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "restart" -> {
                app.pause().stop().destroy()
                // A new process builds a new graph: the app's lazy one is reset to a fresh one.
                val application = RuntimeEnvironment.getApplication() as EvoMessengerApp
                EvoMessengerApp::class.java.getDeclaredField("graph\$delegate").apply { isAccessible = true }
                    .set(application, lazyOf(AppGraph(application)))
                app = Robolectric.buildActivity(MainActivity::class.java).setup()
            }
            "tapdesc" -> node { compose.onAllNodesWithContentDescription(rest) }.performClick()
            "row" -> {
                val rows = { compose.onAllNodes(hasClickAction() and hasAnyDescendant(hasText(rest))) }
                node(rows)
                rows().onLast().performSemanticsAction(SemanticsActions.OnClick)
            }
            "tapdialog" -> {
                val inDialog = { compose.onAllNodes(hasText(rest) and hasAnyAncestor(isDialog())) }
                node(inDialog)
                inDialog().onLast().performClick()
            }
            "type" -> {
                val (label, text) = rest.split(" =", limit = 2).let { it[0] to it[1].removePrefix(" ") }
                node { compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)) }.performTextReplacement(text)
            }
            "waitfor" -> node { compose.onAllNodesWithText(rest, substring = true) }
            "wait" -> pump(rest.toLong())
            "scroll" -> node { compose.onAllNodesWithText(rest) }.performScrollTo()
            "pick" -> pick(File(rest.substringBefore(' ')), rest.substringAfter(' ', "").toIntOrNull())
            "back" -> app.get().onBackPressedDispatcher.onBackPressed()
            "shot" -> shot(rest)
            "as" -> actAs(rest)
            "network" -> network(rest == "on")
            "background" -> app.pause().stop()
            "foreground" -> app.restart().resume()
            "server" -> {
                val s = server ?: error("no server")
                val args = rest.split(' ')
                when (args[0]) {
                    "close" -> s.closeSockets(args[1], args[2].toInt())
                    "expire" -> s.expireAccessTokens()
                    "logouts" -> println("  logouts: ${s.logouts}")
                    "lose" -> s.loseFrames(args[1], args[2] == "on")
                    "qrttl" -> s.qrTtl = Duration.ofSeconds(args[1].toLong())
                    else -> error("unknown server step $rest")
                }
            }
            "updates" -> updates.folder = File(rest)
            "allow" -> {
                val asked = shadowOf(app.get()).lastRequestedPermission ?: error("no permission asked")
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
                app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
            }
            "work" -> work(rest.substringBefore(' '), run = rest.endsWith(" run"))
            "shade" -> {
                val shade = app.get().getSystemService(NotificationManager::class.java)
                shadowOf(shade).allNotifications.forEach {
                    println("  notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
                println("  shade: ${shadowOf(shade).size()} notification(s), dismissed")
                shade.cancelAll()
            }
            "notifications" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            "push" -> Robolectric.buildService(EvoMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("evomessenger@fcm.googleapis.com").addData("roomId", rest).build())
            "close" -> app.pause().stop().destroy()
            "tapnotification" -> {
                val shade = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
                val tapped = shadowOf(shade).allNotifications.lastOrNull() ?: error("no notification")
                val intent = shadowOf(tapped.contentIntent).savedIntent
                shade.cancelAll()
                if (app.get().isDestroyed) app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                else app.newIntent(intent)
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

    /** The device's job scheduler: WorkManager's test driver runs the unique work [name] when asked. */
    private fun work(name: String, run: Boolean) {
        val manager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val id = manager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.id
        if (run && id != null) WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication())!!.run {
            setAllConstraintsMet(id)
            setPeriodDelayMet(id)
        }
        pump(1000)
        println("  work $name: " + manager.getWorkInfosForUniqueWork(name).get().map { it.state })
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
            val reply = user.call(args[1], args[2], args.getOrNull(3))
            println("  -> $reply")
            Regex("\"roomId\":\"([^\"]+)\"").find(reply.body)?.let { lastRoomId = it.groupValues[1] }
        }
    }

    /** The phone's settings: tells the app's registered network callbacks that the network left or came back. */
    private fun network(up: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val net = ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onAvailable(net) else it.onLost(net) }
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

    /** The system photo picker: the activity's pending request is answered with [file] (padded to
     *  [size] bytes where given) as a content URI. */
    private fun pick(file: File, size: Int?) {
        val asked = shadowOf(app.get()).nextStartedActivityForResult ?: error("no picker open")
        val uri = Uri.parse("content://media.stand-in/picked/${file.name}")
        val bytes = file.readBytes().let { if (size != null) it.copyOf(size) else it }
        shadowOf(app.get().contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(app.get()).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The phone's browser: a URL the app opened is fetched; a redirect to the app comes back to it.
     *  Other started activities (the photo picker) are left for their own steps. */
    private fun browse() {
        val started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() ?: return
        val url = started.data?.toString() ?: return
        if (started.action != Intent.ACTION_VIEW || !url.startsWith("http")) return
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (!browsing) return println("  browser: $url opened, the user does not come back")
        // A site this machine can't reach (the privacy page) is shown as such, as a browser would.
        val res = try { browser.newCall(Request.Builder().url(url).build()).execute() } catch (e: IOException) {
            return println("  browser: $url -> unreachable (${e.message})")
        }
        res.use {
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
