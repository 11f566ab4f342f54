package com.dalvitro.evomessenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.dalvitro.evomessenger.auth.LoginFlow
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.chat.AliasApi
import com.dalvitro.evomessenger.chat.AttachmentStore
import com.dalvitro.evomessenger.chat.AvatarLoader
import com.dalvitro.evomessenger.chat.ChatApi
import com.dalvitro.evomessenger.chat.ChatClient
import com.dalvitro.evomessenger.chat.ChatDeps
import com.dalvitro.evomessenger.chat.DispatchClient
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.chat.GroupApi
import com.dalvitro.evomessenger.chat.HttpAliasApi
import com.dalvitro.evomessenger.chat.HttpChatApi
import com.dalvitro.evomessenger.chat.HttpDispatchClient
import com.dalvitro.evomessenger.chat.HttpFriendsApi
import com.dalvitro.evomessenger.chat.HttpGroupApi
import com.dalvitro.evomessenger.chat.HttpProfileApi
import com.dalvitro.evomessenger.chat.HttpQrApi
import com.dalvitro.evomessenger.chat.HttpReportApi
import com.dalvitro.evomessenger.chat.HttpUserSearchApi
import com.dalvitro.evomessenger.chat.OkHttpWs
import com.dalvitro.evomessenger.chat.ProfileApi
import com.dalvitro.evomessenger.chat.QrApi
import com.dalvitro.evomessenger.chat.ReportApi
import com.dalvitro.evomessenger.chat.Timers
import com.dalvitro.evomessenger.chat.UserSearchApi
import com.dalvitro.evomessenger.design.DesignTokens
import com.dalvitro.evomessenger.net.Http
import com.dalvitro.evomessenger.net.HttpRequest
import com.dalvitro.evomessenger.net.HttpResponse
import com.dalvitro.evomessenger.net.OkHttpTransport
import com.dalvitro.evomessenger.push.FirebaseTokenProvider
import com.dalvitro.evomessenger.push.HttpDeviceApi
import com.dalvitro.evomessenger.push.PushNav
import com.dalvitro.evomessenger.push.PushRegistrar
import com.dalvitro.evomessenger.store.AndroidKeystoreBackend
import com.dalvitro.evomessenger.store.EncryptedValueStore
import com.dalvitro.evomessenger.store.KeystoreSecretCipher
import com.dalvitro.evomessenger.store.SharedPreferencesStore
import com.dalvitro.evomessenger.store.TokenStore
import com.dalvitro.evomessenger.ui.AvatarBitmap
import com.dalvitro.evomessenger.update.UpdateModule
import com.dalvitro.evomessenger.update.UpdateNotice
import com.dalvitro.evomessenger.update.UpdateService
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Dependency graph: composition root for the Android app. */
class AppGraph(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child, such as a timer or init, from cancelling the whole app
     * scope. Main.immediate skips redispatch when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** The chat server; the system property `evomessenger.server.url` points it elsewhere (a test or local server). */
    private val serverBaseUrl: String = System.getProperty("evomessenger.server.url") ?: "https://chat-api.example"
    /**
     * The same client backs the WebSocket, where the 30-second ping keeps the connection alive and
     * detects a dead peer.
     */
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)   // bound connect stalls on a dead endpoint
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /** Server-backed transport, or a failing transport when no URL is configured. */
    private val http: Http = if (serverBaseUrl.isEmpty()) object : Http {
        override suspend fun call(request: HttpRequest): HttpResponse = throw IOException("no server configured")
    } else OkHttpTransport(serverBaseUrl, okHttp)

    private val tokens: TokenStore = TokenStore.encrypted(
        SharedPreferencesStore(appContext),
        KeystoreSecretCipher(AndroidKeystoreBackend),
    )
    val session = SessionManager(http, tokens)

    /** Update check, created lazily on first use. */
    val update: UpdateService? by lazy { UpdateModule.create(appContext) }

    /** Update notice, created lazily on first use. */
    val updateNotice: UpdateNotice? by lazy { UpdateModule.createNotice(appContext) }

    /** Plain preferences; also backing storage for the encrypted push token. */
    private val prefs = SharedPreferencesStore(appContext)

    /** Durable one-shot flag: whether the user was already asked for push permission. */
    fun pushPermissionAsked(): Boolean = prefs.get(PERMISSION_ASKED_KEY) == "1"

    /**
     * "1" is the only value pushPermissionAsked treats as asked. Nothing here ever clears the
     * flag.
     */
    fun markPushPermissionAsked() {
        prefs.put(mapOf(PERMISSION_ASKED_KEY to "1"))
    }

    /**
     * Only "push.deviceToken" goes through the cipher. Other keys in prefs, such as the permission
     * flag, stay plaintext.
     */
    val push = PushRegistrar(
        HttpDeviceApi(session),
        FirebaseTokenProvider(appContext),
        // The registered FCM token is a credential: keep it encrypted at rest, like the auth session,
        // never in plaintext preferences.
        EncryptedValueStore(prefs, setOf(PushRegistrar.KEY), KeystoreSecretCipher(AndroidKeystoreBackend)),
        appVersion = "0.9.1-dev.565",
    )
    val pushNav = PushNav()

    /**
     * Every API client shares the one SessionManager, so a token refresh is seen by all of them.
     */
    val api: ChatApi = HttpChatApi(session)
    val friendsApi: FriendsApi = HttpFriendsApi(session)
    val aliasApi: AliasApi = HttpAliasApi(session)
    val groupApi: GroupApi = HttpGroupApi(session)
    val userSearchApi: UserSearchApi = HttpUserSearchApi(session)
    val qrApi: QrApi = HttpQrApi(session)
    val reportApi: ReportApi = HttpReportApi(session)
    val profileApi: ProfileApi = HttpProfileApi(session)
    /** Fetches and decodes server avatars; decoded bitmaps are weighed by their size. */
    val avatarLoader = AvatarLoader(
        { id -> profileApi.avatar(id) },
        { AvatarBitmap.decode(it) },
        { AvatarBitmap.sizeOf(it) },
    )
    val dispatchClient: DispatchClient = HttpDispatchClient(session)
    val login = LoginFlow(
        session, http, tokens, serverBaseUrl,
        openBrowser = { url ->
            try {
                // The application context is not an Activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start one from it.
                appContext.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                // The result tells LoginFlow whether a browser was actually opened.
                true
            } catch (_: Exception) {
                false    // e.g. no browser installed
            }
        },
        scope = scope,
        DesignTokens.LayoutStartingTimeoutMs.toLong(),
    )

    /** Main-thread trampoline for WebSocket callbacks. */
    private val main = Handler(Looper.getMainLooper())
    private val ws = OkHttpWs(okHttp, serverBaseUrl) { block -> main.post(block) }

    /** Timers on the app scope, so callbacks run on the main thread. */
    private val timers = object : Timers {
        // The returned Job is the handle, so clear accepts only values that set returned; any
        // other object fails the cast. Cancelling before the delay ends means fn never runs.
        override fun set(ms: Long, fn: () -> Unit): Any = scope.launch { delay(ms); fn() }
        override fun clear(handle: Any) { (handle as Job).cancel() }
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so downloads fall back
     * to internal storage.
     */
    private val attachmentStore = AttachmentStore(File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "downloads"))

    /**
     * Each call builds a new ChatClient, but they all share the socket factory, timers, attachment
     * store and app scope.
     */
    fun newChatClient(): ChatClient = ChatClient(
        ChatDeps(
            api = api,
            openSocket = { ticket -> ws.open(ticket) },
            restoreSession = { session.refreshNow() },
            newId = { UUID.randomUUID().toString() },  // random UUID
            timers = timers,
            nowIso = { Instant.now().toString() },    // wall-clock ISO-8601 timestamp
            files = attachmentStore,
            tokenRefreshed = session.refreshed,
        ),
        scope = scope,
    )

    /**
     * Read and written only inside the collector, which runs on the main-thread scope, so it needs
     * no synchronisation.
     */
    private var wasSignedIn = false

    init {
        // Signed-in state drives push: register on sign-in, deregister when a session ends.
        scope.launch {
            session.signedIn.collect { signedIn ->
                if (signedIn) {
                    wasSignedIn = true
                    push.onSignedIn()
                } else if (wasSignedIn) {
                    // Only a real signed-in→out transition deregisters, so an initial
                    // signed-out value is ignored.
                    wasSignedIn = false
                    push.onSessionEnded()
                }
            }
        }
    }

    /**
     * This is never reset, so a finished or failed init is not rerun by later ensureInit calls.
     */
    private var initJob: Job? = null

    /** Idempotent: starts login initialisation once; later calls return the same Job. */
    fun ensureInit(): Job = initJob ?: scope.launch { login.init() }.also { initJob = it }

    /**
     * push.onLogout runs first, while the session that HttpDeviceApi was built on is still signed
     * in. login.signedOut runs last, once the session has ended.
     */
    suspend fun logout() {
        // Deregister push, end the session, then reset the login flow.
        push.onLogout()
        session.logout()
        login.signedOut()
    }

    private companion object {
        const val PERMISSION_ASKED_KEY = "push.permissionAsked"
    }
}
