package com.dalvitro.evomessenger

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.dalvitro.evomessenger.push.PushRouting
import com.dalvitro.evomessenger.ui.EvoMessengerRoot
import com.dalvitro.evomessenger.ui.EvoMessengerTheme
import com.dalvitro.evomessenger.update.UpdateModule
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val graph: AppGraph
        get() = (application as EvoMessengerApp).graph

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Update check only at a true cold start (savedInstanceState == null),
        // not on rotation or state restore.
        if (savedInstanceState == null) {
            // update and updateNotice may be null, and then the start hook is skipped.
            graph.update?.let { UpdateModule.onAppStart(applicationContext, it) }
        }
        // Startup notice, also gated to a true cold start.
        if (savedInstanceState == null) {
            graph.updateNotice?.let { UpdateModule.onNoticeStart(applicationContext, it) }
        }
        // Wait for graph initialization, then handle the launch intent's
        // deep link and push extras on a cold start.
        lifecycleScope.launch {
            // Suspends until the init job completes, so login and pushNav are used only after it.
            graph.ensureInit().join()
            // A recreated activity keeps its original intent, so skipping on restore stops the
            // same link and roomId being handled twice.
            if (savedInstanceState == null) handleLink(intent)
            if (savedInstanceState == null) handlePush(intent)
        }
        setContent {
            EvoMessengerTheme {
                EvoMessengerRoot(graph = graph)
            }
        }
    }

    /**
     * Handles deep links and push taps arriving while the activity is
     * already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep this Activity's stored Intent in sync with the latest one.
        setIntent(intent)
        lifecycleScope.launch {
            graph.ensureInit().join()
            // No restore check here, because each new intent is handled once, link before push.
            handleLink(intent)
            handlePush(intent)
        }
    }

    /**
     * Publishes a valid roomId extra to [PushNav.pendingRoomId] and removes
     * the extra from the Intent so it is not handled again.
     */
    private fun handlePush(intent: Intent?) {
        // A missing or invalid roomId returns here, leaving the intent unchanged.
        val roomId = PushRouting.validRoomId(
            intent?.getStringExtra(PushRouting.EXTRA_ROOM_ID),
        ) ?: return
        // Removed before publishing, so a later read of this intent finds no roomId.
        intent?.removeExtra(PushRouting.EXTRA_ROOM_ID)
        graph.pushNav.pendingRoomId.value = roomId
    }

    private suspend fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        graph.login.onDeepLink(uri.toString())
    }
}
