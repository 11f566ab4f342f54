package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.Limits
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.auth.wireJson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** How many rooms are caught up in parallel. */
internal const val CATCH_UP_CONCURRENCY = 8

/**
 * The live-chat engine: a single WebSocket, catch-up after every (re)connect,
 * ordering by (roomId, seq), optimistic sends with ack timeouts and read
 * receipts. Inbound message text is opened and outbound text sealed at the
 * message boundary inside this file; unknown frame types are ignored in onFrame.
 */
class ChatClient(private val d: ChatDeps, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    /** Room-list events a connection surfaces live, decoupled from UI lifecycle. */
    private val _roomEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val roomEvents: SharedFlow<RoomEvent> = _roomEvents

    private var ws: WsLike? = null
    private var closed = false
    private var attempt = 0
    private var retryTimer: Any? = null
    private var running = false
    private var viewing: String? = null
    private var foreground = true
    private var networkUp = true
    private var tokenJob: Job? = null

    // Short-lived connection indicator: appear ~2 s into a disruption, linger ~1 s after
    // recovery, so an instant reconnect never flashes the badge.
    private var showTimer: Any? = null
    private var hideTimer: Any? = null

    // queued sends + ack timers (clientMsgId → roomId / timer)
    private val queue = LinkedHashMap<String, String>()
    private val ackTimers = LinkedHashMap<String, Any>()
    private val lastSeen = LinkedHashMap<String, Long>()

    // Rooms whose last catch-up failed; null means sweep every known room.
    private var retryRooms: List<String>? = null

    // Per-room highest seq already sent in a read frame, so lower or equal seqs
    // are a no-op.
    private val readSent = HashMap<String, Long>()

    // Local transfer states, keyed `${roomId}/${id}`. downloadAttachment()'s
    // progress lands here; absence from the map means idle.
    private val _downloads = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val downloads: StateFlow<Map<String, DownloadState>> = _downloads

    private fun setRoom(roomId: String, fn: (RoomState) -> RoomState) {
        _state.update { s ->
            val rs = s.rooms[roomId] ?: RoomState()
            // A missing room is created from a default RoomState.
            s.copy(rooms = s.rooms + (roomId to fn(rs)))
        }
    }

    fun start() {
        closed = false
        setConn(ConnState.CONNECTING)
        tokenJob?.cancel()
        // Every token refresh retries at once, skipping any backoff wait.
        tokenJob = scope.launch {
            d.tokenRefreshed.collect { retryNow() }
        }
        scope.launch { reconnect() }
    }

    fun stop() {
        closed = true
        tokenJob?.cancel()
        tokenJob = null
        retryTimer?.let { d.timers.clear(it) }
        retryTimer = null
        showTimer?.let { d.timers.clear(it) }
        showTimer = null
        hideTimer?.let { d.timers.clear(it) }
        hideTimer = null
        ackTimers.values.forEach { d.timers.clear(it) }
        ackTimers.clear()
        val s = ws
        ws = null
        // Handlers are detached before close so this socket's close callback cannot start onClose
        // and a reconnect.
        s?.onClosed = null
        s?.onMessage = null
        s?.close(1000)
    }

    // ── Connectivity awareness ───────────────────────────────────────────────

    /** The OS connectivity callback reported network available. */
    fun onNetworkAvailable() {
        networkUp = true
        // Returning network leaves OFFLINE for RECONNECTING; other phases are left alone.
        if (_state.value.conn == ConnState.OFFLINE) setConn(ConnState.RECONNECTING)
        retryNow()
    }

    /** The OS connectivity callback reported no network. */
    fun onNetworkLost() {
        networkUp = false
        if (closed) return
        // A socket is dropped on network loss and its un-acked sends are re-queued.
        ws?.let { dropSocket() }
        setConn(ConnState.OFFLINE)
    }

    /** App returned to the foreground: re-attempt immediately. */
    fun onForeground() {
        foreground = true
        retryNow()
    }

    /** App went to the background: stop scheduling, clear the timer. */
    fun onBackground() {
        foreground = false
        // With the timer cleared and foreground false, no retry runs until onForeground().
        retryTimer?.let { d.timers.clear(it) }
        retryTimer = null
    }

    internal fun retryNow() {
        // Nothing to do once online; an in-flight attempt is guarded in reconnect().
        if (closed || _state.value.conn == ConnState.ONLINE) return
        retryTimer?.let { d.timers.clear(it) }
        retryTimer = null
        // Resets backoff so an external trigger starts again from the shortest delay.
        attempt = 0
        scope.launch { reconnect() }
    }

    /** Drops the socket and re-queues un-acked sends. */
    private fun dropSocket() {
        val s = ws
        ws = null
        s?.onClosed = null
        s?.onMessage = null
        try {
            // A failing close is ignored so un-acked sends are still re-queued.
            s?.close(1000)
        } catch (e: Exception) {
        }
        queuePending()
    }

    /** Moves un-acked sends back to the queue, clearing their ack timers, so they
     *  stay SENDING and are resent in order on the next hello. */
    private fun queuePending() {
        // A snapshot, because entries are removed while looping.
        for (clientMsgId in ackTimers.keys.toList()) {
            ackTimers.remove(clientMsgId)?.let { d.timers.clear(it) }
            // A send whose bubble is no longer in any room is dropped; its timer is already
            // cleared.
            val roomId = _state.value.rooms.entries
                .firstOrNull { (_, rs) -> rs.bubbles.any { it.clientMsgId == clientMsgId } }?.key ?: continue
            queue[clientMsgId] = roomId
        }
    }

    /** Set the user-visible indicator; a no-op when it is unchanged. */
    private fun setStatus(st: ConnStatus) {
        // Skipping equal values avoids redundant state emissions.
        if (_state.value.status != st) {
            _state.update { it.copy(status = st) }
        }
    }

    private fun statusOf(c: ConnState): ConnStatus = when (c) {
        ConnState.CONNECTING -> ConnStatus.CONNECTING
        ConnState.RECONNECTING -> ConnStatus.RECONNECTING
        ConnState.OFFLINE -> ConnStatus.OFFLINE
        ConnState.ONLINE -> ConnStatus.HIDDEN
    }

    /** Record the raw connectivity phase and drive the short-lived connection indicator.
     *  Disruption (reconnect/offline) shows after ~2 s sustained; going online
     *  from a shown status shows a ~1 s "Connected" then hides. */
    private fun setConn(c: ConnState) {
        _state.update { it.copy(conn = c) }
        when (c) {
            ConnState.CONNECTING -> {
                // A fresh attempt cancels any pending show/hide and shows
                // "Connecting…" immediately.
                showTimer?.let { d.timers.clear(it) }
                showTimer = null
                hideTimer?.let { d.timers.clear(it) }
                hideTimer = null
                setStatus(ConnStatus.CONNECTING)
            }
            ConnState.RECONNECTING, ConnState.OFFLINE -> {
                when (_state.value.status) {
                    ConnStatus.CONNECTING, ConnStatus.RECONNECTING, ConnStatus.OFFLINE ->
                        setStatus(statusOf(c)) // already shown
                    ConnStatus.HIDDEN, ConnStatus.CONNECTED -> {
                        // Cancel any fade in progress, then start the 2 s delay
                        // before showing; a fast recovery (hello) clears it first.
                        hideTimer?.let { d.timers.clear(it) }
                        hideTimer = null
                        setStatus(ConnStatus.HIDDEN)
                        // An existing show timer is kept, so repeated disruptions do not push back
                        // the original 2 s deadline.
                        if (showTimer == null) {
                            showTimer = d.timers.set(Limits.CONN_SHOW_AFTER_MS) {
                                showTimer = null
                                val now = _state.value.conn
                                // Rechecked when the timer fires: if hello arrived meanwhile,
                                // nothing is shown.
                                if (now == ConnState.RECONNECTING || now == ConnState.OFFLINE) {
                                    setStatus(statusOf(now))
                                }
                            }
                        }
                    }
                }
            }
            ConnState.ONLINE -> {
                showTimer?.let { d.timers.clear(it) }
                showTimer = null
                // Coming online while nothing was shown shows nothing, so a quick recovery never
                // flashes "Connected".
                if (_state.value.status == ConnStatus.HIDDEN ||
                    _state.value.status == ConnStatus.CONNECTED
                ) return
                setStatus(ConnStatus.CONNECTED)
                hideTimer?.let { d.timers.clear(it) }
                hideTimer = d.timers.set(Limits.CONN_CONNECTED_SHOW_MS) {
                    hideTimer = null
                    // Hides only if a later disruption has not replaced "Connected".
                    if (_state.value.status == ConnStatus.CONNECTED) setStatus(ConnStatus.HIDDEN)
                }
            }
        }
    }

    internal suspend fun reconnect() {
        // running blocks overlapping attempts; a non-null ws means a socket is already open or
        // opening.
        if (running || closed || ws != null) return
        if (!foreground) return
        running = true
        val cur = _state.value.conn
        setConn(
            when {
                !networkUp -> ConnState.OFFLINE
                // Only the first attempt after start() keeps "Connecting"; every later attempt
                // shows RECONNECTING.
                cur == ConnState.CONNECTING && attempt == 0 -> ConnState.CONNECTING
                else -> ConnState.RECONNECTING
            },
        )
        try {
            // Catch-up runs before the ticket is fetched, so messages missed while away are merged
            // before live frames arrive; a failed catch-up throws and no socket is opened.
            catchUpAll()
            val ticket = d.api.wsTicket()
            // stop() may have run while the ticket was awaited.
            if (closed) return
            openSocket(ticket)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOut) {
            _state.update { it.copy(signedOut = true) }
        } catch (e: Exception) {
            scheduleRetry()
        } finally {
            // Cleared on every exit, including the early return, so later reconnects are not
            // blocked.
            running = false
        }
    }

    private fun scheduleRetry() {
        if (closed || !foreground) return
        // Incremented before the delay is computed, so the first retry uses attempt 1.
        attempt++
        val delay = ReconnectPolicy.delayMs(attempt, d.random())
        setConn(if (networkUp) ConnState.RECONNECTING else ConnState.OFFLINE)
        retryTimer?.let { d.timers.clear(it) }
        retryTimer = d.timers.set(delay) {
            retryTimer = null
            scope.launch { reconnect() }
        }
    }

    private fun openSocket(ticket: String) {
        val sock = d.openSocket(ticket)
        ws = sock
        // Reset per socket so onClose judges each socket by its own hello.
        helloSeen = false
        sock.onMessage = { onFrame(it) }
        sock.onClosed = { code ->
            if (ws === sock) {
                ws = null
                scope.launch { onClose(code) }
            }
        }
    }

    private var helloSeen = false

    internal suspend fun onClose(code: Int) {
        if (closed) return
        queuePending()
        // Taken before the state change: a socket that closed before its hello retries with
        // backoff, while one that had reached hello reconnects at once with attempt reset.
        val hadHello = helloSeen
        setConn(if (networkUp) ConnState.RECONNECTING else ConnState.OFFLINE)
        // Close code 4409 triggers a session restore before reconnecting; an Unreachable restore
        // still reconnects, and any other failure ends in signedOut.
        if (code == 4409) {
            val ok = try {
                d.restoreSession()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Unreachable) {
                true // transient restore failure, not a signed-out session
            } catch (e: Exception) {
                false // definitive rejection → re-login
            }
            if (!ok) {
                _state.update { it.copy(signedOut = true) }
                return
            }
        } else if (!hadHello) {
            scheduleRetry()
            return
        }
        attempt = 0
        reconnect()
    }

    private suspend fun catchUpAll() {
        // After a failed catch-up re-run only the rooms that failed; otherwise
        // sweep every known room.
        val rooms = retryRooms ?: lastSeen.keys.toList()
        retryRooms = null
        // Fetch all rooms in parallel with at most 8 fetches in flight; each room
        // either succeeds (merged) or fails (kept for the next retry).
        val gate = Semaphore(CATCH_UP_CONCURRENCY)
        val results = coroutineScope {
            rooms.map { roomId ->
                async { runCatching { gate.withPermit { fetchSince(roomId) } } }
            }.awaitAll()
        }
        val failed = ArrayList<String>()
        var error: Throwable? = null
        // awaitAll keeps input order, so results[i] belongs to rooms[i].
        results.forEachIndexed { i, result ->
            val msgs = result.getOrNull()
            if (result.isSuccess && msgs != null) {
                merge(rooms[i], msgs)
            } else {
                failed.add(rooms[i])
                // A signed-out failure wins over any other error.
                val e = result.exceptionOrNull()
                // SignedOut is kept over any other error, so reconnect() sets signedOut instead
                // of retrying when any room reports it.
                if (error == null || e is SignedOut && error !is SignedOut) error = e
            }
        }
        if (failed.isNotEmpty()) {
            retryRooms = failed
            throw error ?: IllegalStateException("catch-up failed")
        }
    }

    /**
     * Collects every message in [roomId] newer than its [lastSeen] seq, paging
     * backwards with `before` until a page brings nothing newer. Throws on a
     * failed page so [catchUpAll] retries only the rooms that failed.
     */
    internal suspend fun fetchSince(roomId: String): List<WireMessage> {
        // An unseen room starts at 0, so its whole history is paged until hasMore is false.
        val since = lastSeen[roomId] ?: 0L
        val got = ArrayList<WireMessage>()
        // Pages are read newest-first: the last message of a page is taken as its oldest. Example
        // with since = 350: pages 800..601 and 600..401 are kept whole, page 400..201 keeps
        // 400..351, and its oldest 201 ≤ 350 ends the loop.
        var page = d.api.listMessages(roomId, null, Limits.MESSAGES_PAGE)
        while (true) {
            got += page.messages.filter { it.seq > since }
            val oldest = page.messages.lastOrNull()?.seq ?: 0L
            if (!page.hasMore || oldest <= since || page.messages.isEmpty()) break
            page = d.api.listMessages(roomId, oldest, Limits.MESSAGES_PAGE)
        }
        return got
    }

    private fun onFrame(data: String) {
        // A frame that is not a JSON object is dropped silently.
        val o = try {
            wireJson.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            return
        }
        when ((o["type"] as? JsonPrimitive)?.contentOrNull) {
            "hello" -> {
                // hello resets backoff, then flushes queued sends before the read frame for the
                // viewed room.
                attempt = 0
                helloSeen = true
                setConn(ConnState.ONLINE)
                flushQueue()
                viewing?.let { markRead(it) }
            }

            "message" -> {
                val roomId = str(o, "roomId")
                val seq = (o["seq"] as? JsonPrimitive)?.longOrNull
                val senderId = str(o, "senderId")
                // An attachment ref that can't be decoded is dropped.
                val attachment = attachmentOf(o["attachment"])
                // Allow empty text for a pure-media message; otherwise a message
                // frame requires the "text" field.
                val text = str(o, "text") ?: if (attachment != null) "" else null
                val at = str(o, "at")
                if (roomId == null || seq == null || senderId == null || text == null || at == null) return
                // Typed "text" so merge accepts it; merge skips every other type.
                merge(roomId, listOf(WireMessage(seq, "text", senderId, text, at,
                    str(o, "clientMsgId"), attachment, unreadByOf(o["unreadBy"]))))
            }

            "read" -> onRead(o) // a read cursor advanced: decrement unread counts

            "error" -> {
                val cid = str(o, "clientMsgId") ?: return
                // Only the error code "rate_limited" sets the rate-limited flag.
                failPending(cid, rateLimited = str(o, "error") == "rate_limited")
            }

            "room" -> {
                val roomId = str(o, "roomId")
                val kind = str(o, "kind")
                if (roomId.isNullOrEmpty() || kind.isNullOrEmpty()) return
                // tryEmit never suspends; events with no collector are lost, and with a slow
                // collector the oldest of 64 buffered are dropped.
                _roomEvents.tryEmit(RoomEvent.Added(roomId, kind, str(o, "name"), str(o, "ownerUserId")))
            }

            "members" -> {
                val roomId = str(o, "roomId")
                val event = str(o, "event")
                val user = o["user"] as? JsonObject ?: return
                val userId = str(user, "userId")
                if (roomId.isNullOrEmpty() || event == null || event !in MEMBER_EVENTS || userId.isNullOrEmpty()) return
                _roomEvents.tryEmit(RoomEvent.Members(roomId, event, Peer(userId, str(user, "displayName") ?: "")))
            }

            // Forward-compat: unknown frame types are ignored, never treated as
            // errors.
            else -> {}
        }
    }

    /** Decodes an attachment ref; null when absent, malformed or without an id. */
    private fun attachmentOf(e: JsonElement?): Attachment? {
        val obj = e as? JsonObject ?: return null
        return try {
            wireJson.decodeFromJsonElement(Attachment.serializer(), obj).takeIf { it.id.isNotEmpty() }
        } catch (ex: Exception) {
            null
        }
    }

    // ── Read-state decrement ─────────────────────────────────────────────────

    /** `unreadBy` on the wire: a non-negative number within Int range, else null. */
    private fun unreadByOf(e: JsonElement?): Int? {
        val p = e as? JsonPrimitive ?: return null
        // A number sent as a JSON string, such as "3", is rejected.
        if (p.isString) return null
        val n = p.longOrNull ?: return null
        // Example: 3000000000 exceeds Int.MAX_VALUE and yields null.
        return if (n in 0..Int.MAX_VALUE) n.toInt() else null
    }

    /**
     * A reader's cursor advanced: decrement every positive `unreadBy` whose seq
     * falls inside `[fromSeq, upToSeq]` and whose sender is not the reader.
     * Frames with a missing field, `fromSeq < 1`, `fromSeq > upToSeq` or an
     * unknown room are discarded.
     */
    private fun onRead(o: JsonObject) {
        val roomId = str(o, "roomId")
        val readerId = str(o, "readerId")
        val upToSeq = (o["upToSeq"] as? JsonPrimitive)?.longOrNull
        val fromSeq = (o["fromSeq"] as? JsonPrimitive)?.longOrNull
        if (roomId.isNullOrEmpty() || readerId.isNullOrEmpty() || upToSeq == null || fromSeq == null) return
        if (fromSeq < 1 || fromSeq > upToSeq) return
        // Read frames for rooms not in state are dropped instead of creating a room.
        if (_state.value.rooms[roomId] == null) return // unknown room
        setRoom(roomId) { rs ->
            rs.copy(
                bubbles = rs.bubbles.map { b ->
                    val s = b.seq ?: return@map b
                    val n = b.unreadBy ?: return@map b
                    // The reader's own messages are never decremented, and counts never go below
                    // 0.
                    if (n <= 0 || s < fromSeq || s > upToSeq || b.senderId == readerId) return@map b
                    b.copy(unreadBy = n - 1)
                },
            )
        }
    }

    /**
     * Only JSON strings are accepted; a numeric roomId gives null and the frame is dropped.
     */
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** Merge incoming messages into a room by (roomId, seq), the ordering contract. */
    private fun merge(roomId: String, msgs: List<WireMessage>) {
        setRoom(roomId) { rs ->
            val bubbles = rs.bubbles.toMutableList()
            for (m in msgs) {
                if (m.type != "text") continue // forward-compat: ignore unknown types
                val opened = d.boundary.open(roomId, m.text ?: "")
                // A message carrying a known clientMsgId is our own echo and replaces the
                // optimistic bubble; others are matched by seq so a repeat never duplicates.
                val byClient = m.clientMsgId?.let { cid -> bubbles.indexOfFirst { it.clientMsgId == cid } } ?: -1
                if (byClient < 0) {
                    val existing = bubbles.indexOfFirst { it.seq == m.seq }
                    if (existing < 0) {
                        // A new message in a room that isn't being viewed brings its
                        // unread highlight back.
                        if (viewing != roomId) clearedOff(roomId)
                        bubbles.add(
                            Bubble(
                                key = m.clientMsgId ?: "s${m.seq}", seq = m.seq, clientMsgId = m.clientMsgId,
                                senderId = m.senderId, text = opened, at = m.at, status = BubbleStatus.SENT,
                                attachment = m.attachment, unreadBy = m.unreadBy,
                            ),
                        )
                    } else if (m.unreadBy != null || m.attachment != null) {
                        // Already merged by seq. Refresh unreadBy and a late-arriving
                        // attachment ref without disturbing bubble identity/ordering.
                        val b = bubbles[existing]
                        bubbles[existing] = b.copy(
                            unreadBy = m.unreadBy ?: b.unreadBy,
                            attachment = m.attachment ?: b.attachment,
                        )
                    }
                } else {
                    // byClient ≥ 0 only when clientMsgId is non-null. The ack timer is cleared
                    // only on the first echo, when the bubble still has no seq.
                    if (bubbles[byClient].seq == null) ack(m.clientMsgId!!)
                    bubbles[byClient] = bubbles[byClient].copy(
                        seq = m.seq, senderId = m.senderId, text = opened, at = m.at,
                        status = BubbleStatus.SENT, rateLimited = false,
                        attachment = m.attachment ?: bubbles[byClient].attachment,
                        unreadBy = m.unreadBy ?: bubbles[byClient].unreadBy,
                    )
                }
                // Per-room high-water seq, the starting point of the next catch-up.
                lastSeen[roomId] = maxOf(lastSeen[roomId] ?: 0L, m.seq)
            }
            // By seq; pending (no-seq) bubbles go last in their original order.
            rs.copy(bubbles = bubbles.sortedBy { it.seq ?: Long.MAX_VALUE })
        }
        // A message arriving in the room being viewed is read at once.
        if (viewing == roomId) markRead(roomId)
    }

    // ── Per-room read cursor ─────────────────────────────────────────────────

    /** Drops [roomId] from `unreadCleared` so its unread highlight shows again. */
    private fun clearedOff(roomId: String) {
        _state.update { s ->
            if (roomId in s.unreadCleared) s.copy(unreadCleared = s.unreadCleared - roomId) else s
        }
    }

    /**
     * Sends a read frame for the highest seq in [roomId] when it is above the seq
     * last sent for that room and the socket is online. Once the frame is sent
     * the room is added to `unreadCleared`.
     */
    private fun markRead(roomId: String) {
        val rs = _state.value.rooms[roomId] ?: return
        val upToSeq = rs.bubbles.mapNotNull { it.seq }.maxOrNull() ?: return
        // Example: readSent = 40 and a highest seq of 40 sends nothing.
        if (upToSeq < 1) return // 0 or negative cannot advance
        val high = readSent[roomId] ?: 0L
        if (upToSeq <= high) return // monotone: re-advertising the same/lower seq is a no-op
        val sock = ws ?: return
        if (_state.value.conn != ConnState.ONLINE) return
        val frame = wireJson.encodeToString(
            JsonObject.serializer(),
            JsonObject(mapOf("type" to JsonPrimitive("read"), "roomId" to JsonPrimitive(roomId), "upToSeq" to JsonPrimitive(upToSeq))),
        )
        var sent = false
        try {
            sent = sock.send(frame)
        } catch (e: Exception) {
        }
        // readSent advances only after a successful send, so an unsent read is retried on the next
        // markRead.
        if (!sent) return
        readSent[roomId] = upToSeq
        _state.update { it.copy(unreadCleared = it.unreadCleared + roomId) }
    }

    // ── Attachments ──────────────────────────────────────────────────────────

    /** Fetches an attachment's thumbnail bytes; null if it cannot be fetched. */
    suspend fun thumbnail(roomId: String, attachmentId: String): ByteArray? = try { d.api.thumbnail(roomId, attachmentId) } catch (e: Exception) {
        // Cancellation is rethrown; other failures give null.
        if (e is CancellationException) throw e
        null
    }

    // ── Attachment transfer state + download ─────────────────────────────────

    /** Key of a transfer in [downloads]: the room id and the attachment id. */
    fun downloadKey(roomId: String, attachmentId: String): String = "$roomId/$attachmentId"

    /**
     * Downloads [ref] for a message in [roomId] in the background, publishing
     * progress and the outcome in [downloads]. A no-op while that transfer is
     * already running.
     */
    fun download(roomId: String, ref: AttachmentRef) {
        val key = downloadKey(roomId, ref.id)
        if (_downloads.value[key] is DownloadState.Running) return
        // Without a file store nothing can be saved.
        val files = d.files ?: run {
            _downloads.update { it + (key to DownloadState.Failed(DownloadFailure.STORAGE)) }
            return
        }
        // Running is published before the launch, so a second call made at once is already a
        // no-op.
        _downloads.update { it + (key to DownloadState.Running(0L, ref.size)) }
        scope.launch {
            val result = downloadAttachment(d.api, files, roomId, ref) { progress ->
                _downloads.update { it + (key to progress) }
            }
            _downloads.update { it + (key to result) }
        }
    }

    /** This room is no longer the one being viewed. */
    fun closeRoom(roomId: String) {
        // Cleared only when it matches, so closing an older room after opening another keeps the
        // new one.
        if (viewing == roomId) viewing = null
    }

    /** Opens a room: loads its latest messages, merges them and marks them read. */
    suspend fun openRoom(roomId: String) {
        viewing = roomId
        setRoom(roomId) { it.copy(load = RoomLoad.LOADING) }
        try {
            val page = d.api.listMessages(roomId)
            // Creating the lastSeen entry adds the room to every later catch-up sweep.
            if (lastSeen[roomId] == null) lastSeen[roomId] = 0L
            merge(roomId, page.messages)
            setRoom(roomId) { it.copy(load = RoomLoad.READY) }
            markRead(roomId)
        } catch (e: CancellationException) {
            // Structured concurrency: never flip to ERROR during teardown.
            throw e
        } catch (e: Exception) {
            if (e is SignedOut) {
                _state.update { it.copy(signedOut = true) }
            }
            setRoom(roomId) { it.copy(load = RoomLoad.ERROR) }
        }
    }

    /** Optimistic send: the bubble shows instantly in SENDING; the seq is
     *  assigned by the server, never by the client. */
    fun send(roomId: String, text: String): Boolean {
        // length counts UTF-16 units; a rejected text adds no bubble and returns false.
        if (text.isBlank() || text.length > Limits.MESSAGE_TEXT_MAX) return false
        val clientMsgId = d.newId()
        // The pending bubble's key equals its clientMsgId, so ack timers and patch() find it by
        // either.
        setRoom(roomId) { rs -> rs.copy(bubbles = rs.bubbles + Bubble(clientMsgId, null, clientMsgId, "", text, d.nowIso(), BubbleStatus.SENDING)) }
        submit(roomId, clientMsgId, text)
        return true
    }

    /** A FAILED bubble is resent with the same clientMsgId. */
    fun resend(roomId: String, key: String) {
        val rs = _state.value.rooms[roomId] ?: return
        val b = rs.bubbles.firstOrNull { it.key == key } ?: return
        val cid = b.clientMsgId ?: return
        if (b.status != BubbleStatus.FAILED) return
        patch(roomId, key, BubbleStatus.SENDING, null)
        // A retry clears the rate-limited flag until a new error sets it.
        setRoom(roomId) { r -> r.copy(bubbles = r.bubbles.map { if (it.key == key) it.copy(rateLimited = false) else it }) }
        // The same clientMsgId lets the server echo replace this bubble rather than add one.
        submit(roomId, cid, b.text)
    }

    private fun submit(roomId: String, clientMsgId: String, text: String) {
        // Queued while not ONLINE, even when a socket exists but hello has not arrived.
        if (ws == null || _state.value.conn != ConnState.ONLINE) {
            queue[clientMsgId] = roomId // resent in append order on the next hello
            return
        }
        transmit(roomId, clientMsgId, text)
    }

    private fun flushQueue() {
        if (queue.isEmpty()) return
        // Cleared up front; bubbles no longer SENDING (acked or failed) are skipped.
        val pending = queue.toList()
        queue.clear()
        for ((cid, roomId) in pending) {
            val b = _state.value.rooms[roomId]?.bubbles?.firstOrNull { it.clientMsgId == cid } ?: continue
            if (b.status == BubbleStatus.SENDING) transmit(roomId, cid, b.text)
        }
    }

    private fun transmit(roomId: String, clientMsgId: String, text: String) {
        val frame = wireJson.encodeToString(
            JsonObject.serializer(),
            JsonObject(mapOf("type" to JsonPrimitive("message"), "roomId" to JsonPrimitive(roomId), "clientMsgId" to JsonPrimitive(clientMsgId), "text" to JsonPrimitive(d.boundary.seal(roomId, text)))),
        )
        try {
            ws?.send(frame)
        } catch (e: Exception) {
        }
        // A resend restarts its 10 s window instead of adding a second timer.
        ackTimers.remove(clientMsgId)?.let { d.timers.clear(it) }
        // Without an echo within 10 s the send is marked FAILED.
        ackTimers[clientMsgId] = d.timers.set(Limits.WS_ACK_TIMEOUT_MS) {
            ackTimers.remove(clientMsgId)
            // Only a bubble still SENDING becomes FAILED; an echo that already arrived is left as
            // SENT.
            patch(roomId, clientMsgId, BubbleStatus.FAILED, BubbleStatus.SENDING)
        }
    }

    private fun failPending(clientMsgId: String, rateLimited: Boolean) {
        // An error for a message that is no longer SENDING is ignored.
        val roomId = _state.value.rooms.entries
            .firstOrNull { (_, rs) -> rs.bubbles.any { it.clientMsgId == clientMsgId && it.status == BubbleStatus.SENDING } }?.key ?: return
        ack(clientMsgId)
        setRoom(roomId) { r ->
            r.copy(bubbles = r.bubbles.map {
                if (it.clientMsgId == clientMsgId && it.status == BubbleStatus.SENDING) it.copy(status = BubbleStatus.FAILED, rateLimited = rateLimited) else it
            })
        }
    }

    private fun ack(clientMsgId: String) {
        ackTimers.remove(clientMsgId)?.let { d.timers.clear(it) }
    }

    /** Sets [status] on the bubble with [key], only if its status is [only] when given. */
    private fun patch(roomId: String, key: String, status: BubbleStatus, only: BubbleStatus?) {
        setRoom(roomId) { r -> r.copy(bubbles = r.bubbles.map { if (it.key == key && (only == null || it.status == only)) it.copy(status = status) else it }) }
    }

    private companion object {
        val MEMBER_EVENTS = setOf("joined", "left", "removed", "owner")
    }
}
