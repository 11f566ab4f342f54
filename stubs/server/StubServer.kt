// Stand-in for the app's chat server (not the real service): start/stop, test hooks and the command line.
package com.dalvitro.stubs.server

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** A running stand-in chat server on 127.0.0.1, with in-memory state loaded from a seed. */
class StubServer private constructor(private val web: MockWebServer, private val store: Store, private val hub: Hub) {
    /** Base URL without a trailing slash, e.g. `http://127.0.0.1:41234`. */
    val url: String get() = "http://127.0.0.1:${web.port}"

    /** The listening port. */
    val port: Int get() = web.port

    /** Stops the server and closes every connection. */
    fun shutdown() = web.shutdown()

    /** Closes every chat socket of [userId] with [code] (e.g. 4409 or 1001); returns how many were open. */
    fun closeSockets(userId: String, code: Int, reason: String = ""): Int = hub.close(userId, code, reason)

    /** While [lost], the frames [userId]'s sockets send are lost on the way (no echo, no read). */
    fun loseFrames(userId: String, lost: Boolean) = locked { if (lost) hub.losing += userId else hub.losing -= userId }

    /** Number of open chat sockets of [userId]. */
    fun socketCount(userId: String): Int = hub.count(userId)

    /** Lifetime of access tokens issued from now on (default 15 min). */
    var accessTtl: Duration by store::accessTtl

    /** Lifetime of QR tokens issued from now on (default 60 s). */
    var qrTtl: Duration by store::qrTtl

    /** The server's clock; replace it to move time in expiry tests. */
    var clock: () -> Instant by store::clock

    /** Makes every access token issued so far expired (the next call gets 401). */
    fun expireAccessTokens() = locked { store.expireAll() }

    /** Starts a session for [userId] directly, as a finished sign-in would. */
    fun tokenFor(userId: String): Tokens = locked {
        store.openSession(store.users[userId] ?: throw IllegalArgumentException("unknown user $userId"))
    }

    /** User ids of every `POST /api/auth/logout` so far, in order. */
    val logouts: List<String> get() = locked { store.logouts.toList() }

    /** Push devices registered for [userId]. */
    fun devices(userId: String): List<Device> = locked { store.devices[userId]?.values?.toList().orEmpty() }

    /** Reports sent with `POST /api/me/reports`. */
    val reports: List<Report> get() = locked { store.reports.toList() }

    private fun <T> locked(block: () -> T): T = synchronized(store, block)

    companion object {
        /** Starts a server seeded from [seed] on [port] (0 = any free port). */
        fun start(seed: File, port: Int = 0): StubServer {
            val store = Store(Seed.load(seed), seed.absoluteFile.parentFile)
            val hub = Hub(store)
            val api = Api(store, hub)
            val web = MockWebServer()
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // MockWebServer records every request; drop them so a long run does not grow.
                    while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                    return api.dispatch(request)
                }
            }
            web.start(InetAddress.getByName("127.0.0.1"), port)
            return StubServer(web, store, hub)
        }
    }
}

/**
 * Command line: `[--port N] [--seed path] [--access-ttl seconds]`; defaults: any free port,
 * `stubs/server/seed.json`, 15 min. Prints the URL and runs until killed.
 */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    if (args.size % 2 != 0 || !setOf("--port", "--seed", "--access-ttl").containsAll(opts.keys)) {
        System.err.println("usage: [--port N] [--seed path] [--access-ttl seconds]")
        exitProcess(2)
    }
    val server = StubServer.start(File(opts["--seed"] ?: "stubs/server/seed.json"), opts["--port"]?.toInt() ?: 0)
    opts["--access-ttl"]?.let { server.accessTtl = Duration.ofSeconds(it.toLong()) }
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("stub server listening on ${server.url}")
    System.out.flush()
    Thread.currentThread().join()
}
