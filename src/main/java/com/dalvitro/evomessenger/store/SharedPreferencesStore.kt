/*
 * Stores strings in one SharedPreferences, by default a private session file. Each put or remove
 * batches all its keys into one edit, so the changes are applied together.
 */
package com.dalvitro.evomessenger.store

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * [KeyValueStore] over `android.content.SharedPreferences`.
 */
internal class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {

    /** 기본 생성 — 앱 전용 세션 파일을 연다. */
    constructor(context: Context) : this(
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE),
    )

    /**
     * Returns null when the key is absent.
     */
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(values: Map<String, String>) {
        prefs.edit {
            for ((key, value) in values) putString(key, value)
        }
    }

    override fun remove(keys: Set<String>) {
        prefs.edit {
            // Removing a key that isn't stored does nothing.
            for (key in keys) remove(key)
        }
    }

    private companion object {
        /** SharedPreferences 파일명. */
        const val FILE = "evo_messenger_session"
    }
}
