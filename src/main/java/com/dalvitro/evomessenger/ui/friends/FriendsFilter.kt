package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend
import java.util.Locale

/**
 * The friends tab's client-side name filter, and the initial and colour tone of a name's
 * avatar fallback.
 */
object FriendsFilter {
    /** A query of only whitespace filters nothing. */
    fun isBlank(query: String): Boolean = query.isBlank()

    /** Case-insensitive: the trimmed query occurs anywhere in the name. */
    fun matches(name: String, query: String): Boolean = name.contains(query.trim(), ignoreCase = true)

    /** The friends whose display name matches; all of them for a blank query. */
    fun filter(friends: List<Friend>, query: String): List<Friend> =
        if (isBlank(query)) friends else friends.filter { matches(it.displayName, query) }

    /** The first code point of the trimmed name, upper-cased ("" for a blank name). */
    fun initialOf(name: String): String {
        val t = name.trim()
        if (t.isEmpty()) return ""
        return String(Character.toChars(t.codePointAt(0))).uppercase(Locale.ROOT)
    }

    /** One of three tones, stable for the same trimmed name. */
    fun toneOf(name: String): Int = Math.floorMod(name.trim().hashCode(), 3)
}
