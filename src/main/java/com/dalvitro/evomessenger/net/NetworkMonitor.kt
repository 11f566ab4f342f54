package com.dalvitro.evomessenger.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/**
 * Wraps ConnectivityManager's default-network callback and fires a hook on the
 * main thread when connectivity returns (or drops).
 */
class NetworkMonitor(context: Context, private val onAvailable: () -> Unit, private val onLost: () -> Unit) {
    /**
     * This is null when the service is unavailable, and start() then registers nothing.
     */
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        val manager = cm ?: return
        // While registered, further calls are no-ops, which avoids a double registration.
        if (callback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // The hooks are posted to the main looper instead of running on the callback's thread.
            override fun onAvailable(network: Network) { main.post { onAvailable() } }
            override fun onLost(network: Network) { main.post { onLost() } }
        }
        try {
            manager.registerDefaultNetworkCallback(cb)
            // This is assigned only after registration succeeds, so stop() after a failed start
            // does nothing.
            callback = cb
        } catch (_: Exception) {
            // Registration failure is ignored; the monitor stays inactive.
        }
    }

    fun stop() {
        val cb = callback ?: return
        // This is cleared before unregistering, so start() works again even if the unregister
        // throws.
        callback = null
        try {
            cm?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
            // already unregistered
        }
    }
}
