package com.dalvitro.evomessenger.push

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The FCM implementation of [PushTokenProvider]. */
internal class FirebaseTokenProvider(context: Context) : PushTokenProvider {
    /**
     * The Application context (never an Activity). Without a default Firebase app
     * the SDK calls fail, hence both `available` and every call below are guarded
     * against `Throwable`.
     */
    private val appContext: Context = context.applicationContext

    override val available: Boolean
        get() =
            try {
                // Any failure here counts as unavailable, the same as an empty app list.
                FirebaseApp.getApps(appContext).isNotEmpty()
            } catch (_: Throwable) {
                false
            }

    override suspend fun token(): String? {
        // Checked first so getInstance is not reached without a Firebase app.
        if (!available) return null
        return try {
            await(FirebaseMessaging.getInstance().token)
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates; the broad catch below would otherwise turn it
            // into null.
            throw e
        } catch (_: Throwable) {
            null // no token available
        }
    }

    override fun delete() {
        if (!available) return
        try {
            // The returned task is not awaited, so deletion may finish after delete returns.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Throwable) {
            // best effort
        }
    }

    /**
     * Bridges the Play-Services [Task] to a coroutine. Honours coroutine
     * cancellation by simply not resuming — the late callback result is dropped.
     */
    private suspend fun await(task: Task<String>): String? =
        suspendCancellableCoroutine { cont ->
            task.addOnCompleteListener { t ->
                if (cont.isActive) cont.resume(if (t.isSuccessful) t.result else null)
            }
        }
}
