package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalvitro.evomessenger.net.NetworkMonitor

/**
 * While in composition, hands the device's network changes ([NetworkMonitor]) and the app coming
 * to the foreground (ON_START) or leaving it (ON_STOP) to the given callbacks; both are
 * unregistered on dispose. The latest callbacks are called without re-registering.
 */
@Composable
fun ConnectivityEffect(
    onNetworkAvailable: () -> Unit,
    onNetworkLost: () -> Unit,
    onForeground: () -> Unit,
    onBackground: () -> Unit,
) {
    val available by rememberUpdatedState(onNetworkAvailable)
    val lost by rememberUpdatedState(onNetworkLost)
    val foreground by rememberUpdatedState(onForeground)
    val background by rememberUpdatedState(onBackground)
    val context = LocalContext.current
    DisposableEffect(context) {
        val monitor = NetworkMonitor(context, { available() }, { lost() })
        monitor.start()
        onDispose { monitor.stop() }
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> foreground()
                Lifecycle.Event.ON_STOP -> background()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
}
