package com.dalvitro.evomessenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dalvitro.evomessenger.AppGraph
import com.dalvitro.evomessenger.auth.LoginState
import com.dalvitro.evomessenger.chat.AliasRules
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.ReportKind
import com.dalvitro.evomessenger.chat.StartChatController
import com.dalvitro.evomessenger.push.PushPermissionPolicy
import com.dalvitro.evomessenger.push.PushRouting
import com.dalvitro.evomessenger.ui.group.CreateGroupModel
import com.dalvitro.evomessenger.ui.group.CreateGroupScreen
import com.dalvitro.evomessenger.ui.group.GroupMembersModel
import com.dalvitro.evomessenger.ui.group.GroupMembersScreen
import com.dalvitro.evomessenger.ui.profile.MemberProfileCard
import com.dalvitro.evomessenger.ui.profile.MemberProfileModel
import com.dalvitro.evomessenger.ui.profile.ProfileEntryRules
import com.dalvitro.evomessenger.ui.qr.MineQrModel
import com.dalvitro.evomessenger.ui.qr.QrScreen
import com.dalvitro.evomessenger.ui.qr.ScanModel
import com.dalvitro.evomessenger.ui.report.ReportModel
import com.dalvitro.evomessenger.ui.report.ReportRules
import com.dalvitro.evomessenger.ui.report.ReportScreen
import com.dalvitro.evomessenger.ui.search.FriendSearchModel
import com.dalvitro.evomessenger.ui.search.FriendSearchScreen
import com.dalvitro.evomessenger.ui.search.PhoneSearchAvailability
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Routes between the login screen and the signed-in shell. */
@Composable
fun EvoMessengerRoot(graph: AppGraph) {
    val state by graph.login.state.collectAsState()
    val realms by graph.login.realms.collectAsState()
    val afterSignup by graph.login.afterSignup.collectAsState()
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(),
        contentAlignment = Alignment.TopStart) {
        // Every state other than AUTHENTICATED, failed or in-progress ones included, shows the
        // login screen.
        if (state != LoginState.AUTHENTICATED) {
            // Tied to the login branch, so retries still running when sign-in succeeds are
            // cancelled with it.
            val loginScope = rememberCoroutineScope()
            // Dispose the login flow only when this login screen leaves the composition.
            DisposableEffect(Unit) { onDispose { graph.login.cancelAutoRetry() } }
            // The login flow re-runs its pending work when the network returns or the app comes back.
            ConnectivityEffect(
                onNetworkAvailable = { loginScope.launch { graph.login.reconnect() } },
                onNetworkLost = { },
                onForeground = { loginScope.launch { graph.login.reconnect() } },
                onBackground = { },
            )
            LoginScreen(state, realms,
                onPick = { graph.login.start(it) },
                onRetry = graph.login::retry,
                onSignup = { graph.login.start(it, true) },
                afterSignup = afterSignup)
        } else {
            // Keyed on graph: the login flow is disposed when the signed-in shell leaves the
            // composition or a new graph replaces this one.
            DisposableEffect(graph) { onDispose { graph.login.cancelAutoRetry() } }
            DisposableEffect(graph) { ClearAvatarsOnDispose(graph) }
            // The avatar loader flows through the tree as a composition local, so rows deep below
            // MainShell/ChatScreen can read it without threading it through every level.
            CompositionLocalProvider(LocalAvatarLoader provides graph.avatarLoader) {
                Signed(graph)
            }
        }
    }
}

/** Signed-in root: navigation state, the chat connection, push routing, the overlays and the
 * member-profile sheet. */
@Composable
private fun Signed(graph: AppGraph) {
    // One client per signed-in session; it is started and stopped by the DisposableEffect keyed on
    // it further down.
    val client = remember { graph.newChatClient() }
    // Tab and previous tab survive a rotation via rememberSaveable; the overlay does not.
    val tabState = rememberSaveable { mutableStateOf(Nav.startTab) }
    val previousState = rememberSaveable { mutableStateOf<Tab?>(null) }
    val overlayState = remember { mutableStateOf<Overlay?>(null) }
    var tab by tabState
    var previous by previousState
    var overlay by overlayState
    val st by client.state.collectAsState()
    val realm by graph.session.realm.collectAsState()
    // A snapshot for this composition only; handlers that run later must not keep it.
    val nav = NavState(tab, overlay, previous)
    val scope = rememberCoroutineScope()
    // Settings > Profile. Created here, not on the Settings branch, so it survives a tab flip. It reads
    // session.realm live rather than a frozen value.
    val profile = remember { AccountProfileModel(graph.profileApi, { graph.session.realm.value }, { graph.login.sessionEnded() }) }
    val profileState by profile.state.collectAsState()
    // The working photo, held here for the same reason as the profile: the Settings branch leaves the
    // composition, so work in flight must outlive a tab switch.
    val avatarPhoto = remember { AvatarPhotoModel(graph.profileApi, profile::adopt, profile::photoRemoved, { graph.login.sessionEnded() }) }
    // Refresh on entering Settings and on a realm change. The null that an ended session leaves is
    // no change: a logout starts no load, and a load that found the session lapsed still reports it.
    LaunchedEffect(tab) { if (tab == Tab.SETTINGS) graph.session.realm.filter { graph.session.userId != null }.collect { profile.load() } }
    // Member profile sheet target (userId, displayName), set by whatever surface opened it.
    var profileTarget by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Shared 1:1 start controller: a resolved room closes the profile sheet and opens the chat.
    val starts = remember { StartChatController(graph.api, { room -> profileTarget = null; overlay = Overlay.Chat(room) }, { graph.login.sessionEnded() }) }
    val roomsRefreshState = remember { mutableStateOf(0) }
    var roomsRefresh by roomsRefreshState   // bumped to make the Chats tab re-fetch its room list
    var friendsRefresh by remember { mutableStateOf(0) }   // bumped on an alias change -> contacts re-fetch

    // Room events from the live connection: the room list re-fetches and the open room follows.
    LaunchedEffect(client) { client.roomEvents.collect(RoomEventCollector(graph, roomsRefreshState, tabState, overlayState, previousState)) }

    // The notification permission launcher (Android 13+).
    val context = LocalContext.current
    // The result is not used here, so the callback is empty.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Ask for the notification permission once, when the policy says so.
    LaunchedEffect(graph) {
        // Below Android 13 there is no runtime notification permission, so it counts as granted.
        val os = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        if (PushPermissionPolicy.shouldRequest(
                sdkInt = Build.VERSION.SDK_INT,
                granted = os,
                pushAvailable = graph.push.available,
                alreadyAsked = graph.pushPermissionAsked(),
            )
        ) {
            // Marked before the dialog is launched, so a re-run of this effect never asks again,
            // whatever the user answers.
            graph.markPushPermissionAsked()
            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The room on screen, so a foreground push for that room can be suppressed. Cleared on leave.
    val viewingRoomId = (overlay as? Overlay.Chat)?.room?.roomId
    // On a switch from one chat to another, onDispose first sets null, then the new id is set.
    DisposableEffect(viewingRoomId) {
        graph.pushNav.viewingRoomId = viewingRoomId
        onDispose { graph.pushNav.viewingRoomId = null }
    }

    // A tapped push has buffered a room id: fetch the room list, clear the pending id if it is still
    // the same one, and open that room.
    val pendingRoomId by graph.pushNav.pendingRoomId.collectAsState()
    LaunchedEffect(pendingRoomId) {
        // A null id means no tapped push is waiting.
        val id = pendingRoomId ?: return@LaunchedEffect
        // Cancellation is rethrown so a new key or leaving the composition stops the effect rather
        // than counting as a failed fetch; any other error becomes a null room list.
        val rooms = try { graph.api.listRooms() } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        // Clears the pending id only if it still equals the one fetched for, so a newer tap that
        // arrived during listRooms stays pending and re-runs this effect. The id is cleared even
        // when the fetch failed, so a failed fetch is not retried from here.
        graph.pushNav.pendingRoomId.compareAndSet(id, null)
        // Replaces whatever overlay is open and leaves the tab as it is; if the room is not found,
        // nothing changes.
        PushRouting.findRoom(rooms, id)?.let { overlay = Overlay.Chat(it) }
    }

    // The connection runs only while signed in: start() on enter, stopped on leave.
    DisposableEffect(client) { client.start(); onDispose { client.stop() } }
    ConnectivityEffect(
        onNetworkAvailable = client::onNetworkAvailable,
        onNetworkLost = client::onNetworkLost,
        onForeground = client::onForeground,
        onBackground = client::onBackground,
    )
    // A sign-out from the connection wipes the session and resets the login flow.
    LaunchedEffect(st.signedOut) { if (st.signedOut) { graph.session.logout(); graph.login.sessionEnded() } }

    // Enabled only when Nav says a back step exists, so otherwise the system back goes past this
    // screen.
    BackHandler(enabled = Nav.interceptsBack(nav)) { Nav.back(nav)?.let { n -> tab = n.tab; previous = n.previous; overlay = n.overlay } }

    // An overlay replaces the tabs; without one the tab shell is shown.
    when (val o = overlay) {
        Overlay.FriendSearch -> {
            // Not keyed, but this branch leaves the composition when the overlay closes, so each
            // opening of the search starts with a new model.
            val fs = remember { FriendSearchModel(graph.userSearchApi, graph.friendsApi, PhoneSearchAvailability.enabled, graph.session.userId) }
            FriendSearchScreen(fs,
                onBack = { overlay = null },
                onSignedOut = { graph.login.sessionEnded() })
        }
        is Overlay.Chat -> ChatScreen(client, o.room, graph.session.userId,
            onBack = { overlay = null },
            onOpenMembers = { overlay = Overlay.GroupMembers(o.room) },
            onOpenProfile = { peer, name ->
                profileTarget = ProfileEntryRules.open(profileTarget, peer to name)
            },
        )
        Overlay.GroupCreate -> {
            // Created once per opening of the group create overlay; closing and reopening starts a
            // new form.
            val cg = remember {
                CreateGroupModel(graph.friendsApi, graph.groupApi, onCreated = { room ->
                    roomsRefresh += 1   // the Chats tab re-fetches so the new group shows
                    overlay = Overlay.Chat(room)
                }, onSignedOut = { graph.login.sessionEnded() }, selfUserId = { graph.session.userId })
            }
            // Closing the form drops the overlay and returns to the tabs.
            CreateGroupScreen(cg) { overlay = null }
        }
        is Overlay.GroupMembers -> {
            // Keyed on roomId, so a renamed copy of the same room keeps its model, while another
            // room gets a new one.
            val gm = remember(o.room.roomId) {
                // The group is gone for this user: refresh the room list and close the sheet.
                GroupMembersModel(o.room, graph.groupApi, graph.friendsApi, graph.session.userId,
                    { roomsRefresh += 1; overlay = null },
                    { graph.login.sessionEnded() })
            }
            // onRoomChanged bumps the room list only on a name change, and swaps the overlay only
            // when the room actually differs.
            GroupMembersScreen(gm, room = o.room,
                onRoomChanged = { r ->
                    if (r.name != o.room.name) roomsRefresh += 1
                    if (r != o.room) overlay = Overlay.GroupMembers(r)
                },
                onBack = { overlay = Nav.back(nav)?.overlay },   // back -> restore the previous overlay
                onOpenProfile = { p ->
                    profileTarget = p.userId to p.displayName
                })
        }
        is Overlay.Report -> {
            // Keyed on the report kind.
            val report = remember(o.kind) { ReportModel(o.kind, graph.reportApi, graph.dispatchClient,
                version = "0.9.1-dev.565", os = "Android ${Build.VERSION.SDK_INT}", onSignedOut = { graph.login.sessionEnded() }) }
            // Closing the report returns to the tabs, not to the Settings entry that opened it.
            ReportScreen(report) { overlay = null }
        }
        Overlay.Licenses -> LicensesScreen { overlay = null }   // back -> the tab underneath
        Overlay.Qr -> {
            // Both QR models are rebuilt each time the QR overlay is opened, for the same reason
            // as the search model.
            val mq = remember { MineQrModel(graph.qrApi) }
            val sq = remember { ScanModel(graph.qrApi) }
            QrScreen(mine = mq, scan = sq, onBack = { overlay = null },
                onSignedOut = { graph.login.sessionEnded() })   // lapsed session -> host logs out
        }
        // Nav.select may change the tab, previous and overlay together, so all three are copied
        // back.
        null -> MainShell(tab, onTab = { t -> val next = Nav.select(nav, t); tab = next.tab; previous = next.previous; overlay = next.overlay }, graph.api, graph.friendsApi,
            // Open a chat -> show it as an overlay over the tabs.
            onOpenRoom = { room -> overlay = Overlay.Chat(room) },
            update = graph.update, notice = graph.updateNotice,
            connection = st.conn, connectionStatus = st.status,
            onLogout = { graph.logout() }, onSettingsBack = { val next = Nav.settingsBack(nav); tab = next.tab; previous = next.previous; overlay = next.overlay }, onSignedOut = { graph.login.sessionEnded() },
            onSearchPhone = { overlay = Overlay.FriendSearch },
            onOpenQr = { overlay = Overlay.Qr },
            onStartChatWith = { peer -> scope.launch { starts.startDirectChat(peer) } },
            unreadCleared = st.unreadCleared, startChatNotice = { StartChatNotice(starts) },
            // The new-group entry is offered only where the realm allows groups.
            onNewGroup = if (GroupRules.showsNewGroup(realm)) ({ overlay = Overlay.GroupCreate }) else null,
            roomsRefresh = roomsRefresh, friendsRefresh = friendsRefresh,
            // Member profile from a contact row, via the shared entry-state transition.
            onOpenProfile = { userId, displayName ->
                profileTarget = ProfileEntryRules.open(profileTarget, ProfileEntryRules.friendTarget(userId, displayName))
            },
            profile = profileState.profile ?: AccountProfile(realm = realm), profileLoading = profileState.loading, profileFailed = profileState.failed,
            onRetryProfile = { scope.launch { profile.load() } },
            photo = avatarPhoto,
            // Settings > Report a bug, offered only when ReportRules allows the entry.
            onFeedback = if (ReportRules.entryAvailable(true)) ({ overlay = Overlay.Report(ReportKind.BUG) }) else null,
            onLicenses = { overlay = Overlay.Licenses },
        )
    }

    // The member-profile sheet, shown over whatever surface opened it; `overlay` is left as is, so
    // closing it returns to that surface. dismiss() cancels the controller's work first.
    profileTarget?.let { (userId, displayName) ->
        // Keyed on userId, so a tap that moves straight to another member rebinds the model.
        val model = remember(userId) { MemberProfileModel(userId, graph.session.userId, realm,
            graph.profileApi, graph.friendsApi, graph.userSearchApi, starts, onSignedOut = { graph.login.sessionEnded() },
            aliasApi = graph.aliasApi,
            onAliasChanged = { change ->
            // Refresh both lists, then reflect the new name into the open chat or group sheet.
            roomsRefresh += 1; friendsRefresh += 1
            overlay = when (val o = overlay) {
                is Overlay.Chat -> Overlay.Chat(AliasRules.applyToRoom(o.room, change))
                is Overlay.GroupMembers -> Overlay.GroupMembers(AliasRules.applyToRoom(o.room, change))
                else -> o
            }
        }) }
        // Dismissal clears the target, which removes this block and the model remembered under it.
        MemberProfileCard(model, displayName) {
            starts.dismiss()   // cancel the controller's work first, so a late hit cannot push a dialog
            profileTarget = null
        }
    }
}
