package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.EvoMessengerApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

/**
 * FCM entry points. Both callbacks resolve the [com.dalvitro.evomessenger.AppGraph]
 * through [EvoMessengerApp].
 *
 * Every drop is silent: nothing of the wake, the room id or the payload is
 * logged — an unparseable wake is simply ignored. The token is never logged
 * either. See [PushRouting] for the suppression rules.
 */
internal class EvoMessagingService : FirebaseMessagingService() {
    private val app: EvoMessengerApp
        get() = application as EvoMessengerApp

    /** Fresh token → forward it to the push registrar on the app scope. */
    override fun onNewToken(token: String) {
        val graph = app.graph
        // onNewToken cannot suspend, so the suspending registrar call is launched on the app
        // scope.
        graph.scope.launch { graph.push.onNewToken(token) }
    }

    /**
     * A wake: show a notification for its room unless [PushRouting] suppresses it
     * (app in the foreground / room currently viewed).
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // A wake without a room id is dropped before the graph is touched.
        val roomId = PushRouting.roomIdOf(message.data) ?: return
        val graph = app.graph
        val foregrounded = app.foreground.inForeground
        val viewing = graph.pushNav.viewingRoomId
        // Suppression is decided from the foreground and viewed-room state at the moment the wake
        // arrives.
        if (!PushRouting.shouldNotify(foregrounded, viewing, roomId)) return
        PushNotifier.show(applicationContext, roomId)
    }
}
