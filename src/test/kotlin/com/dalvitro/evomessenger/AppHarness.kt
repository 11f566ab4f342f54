package com.dalvitro.evomessenger

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.stubs.keystore.AndroidKeyStoreStandIn
import com.dalvitro.stubs.server.StubServer
import java.io.Closeable
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

/**
 * The app's own graph, as EvoMessengerApp builds it, against a fresh stand-in server, for tests
 * run on Robolectric's main thread. Time on the main looper follows real time while it waits.
 */
class AppHarness(seed: File = File("stubs/server/seed.json")) : Closeable {
    val server: StubServer = StubServer.start(seed)
    val context: Application = ApplicationProvider.getApplicationContext()

    init {
        System.setProperty("evomessenger.server.url", server.url)
        AndroidKeyStoreStandIn.install()
    }

    /** The app's graph; [restart] builds the next process's one over the same stored state. */
    var graph: AppGraph = AppGraph(context)
        private set

    fun restart(): AppGraph = AppGraph(context).also { graph = it }

    /** Pumps the main looper until [done] holds. */
    fun pumpUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Runs a suspending call of the app on its main-thread scope and waits for it. */
    fun <T> run(block: suspend () -> T): T {
        var result: Result<T>? = null
        graph.scope.launch { result = runCatching { block() } }
        pumpUntil { result != null }
        return result!!.getOrThrow()
    }

    /** The phone's browser: opens the URL the app last opened (as [user] where given) and
     *  returns the redirect it ends in. */
    fun browse(user: String? = null): String {
        val opened: Intent = shadowOf(context).nextStartedActivity ?: error("no URL was opened")
        val url = opened.data.toString() + (user?.let { "&user=$it" } ?: "")
        BROWSER.newCall(Request.Builder().url(url).build()).execute().use { return it.header("Location") ?: error("no redirect: ${it.code}") }
    }

    /** Signs in through the browser round trip, as a user would; the login state then tells how it ended. */
    fun signIn(realm: String = "personal", user: String? = null, signup: Boolean = false) {
        graph.login.start(realm, signup)
        val link = browse(user)
        run { graph.login.onDeepLink(link) }
    }

    override fun close() = server.shutdown()

    private companion object {
        val BROWSER = OkHttpClient.Builder().followRedirects(false).build()
    }
}
