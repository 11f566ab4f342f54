package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.auth.LoginState
import com.dalvitro.evomessenger.auth.Realm
import com.dalvitro.evomessenger.design.Copy

/**
 * Pure login/realm logic kept out of the composable.
 *
 * ORDER is explicit and independent of the input order: personal first, org
 * second, anything else last.
 */
object LoginModel {
    /** Gate flag for the signup button. */
    const val SIGNUP_ENABLED = true

    /** Explicit display order: personal (0) then org (1), anything else last. */
    fun orderedRealms(realms: List<Realm>): List<Realm> {
        // Ties in rank keep their input order through the index key. Example: [x, org, personal,
        // y] becomes [personal, org, x, y].
        return realms.withIndex().sortedWith(compareBy({ rank(it.value) }, { it.index })).map { it.value }
    }

    /**
     * "org" and "organization" share rank 1. Keys match case-sensitively, so any other spelling
     * ranks 2.
     */
    private fun rank(r: Realm) = when (r.realm) {
        "personal" -> 0
        "org" -> 1
        "organization" -> 1
        else -> 2
    }

    /** Chip label per realm key; unknown realms use their display name. */
    fun chipLabel(r: Realm): String = when (r.realm) {
        "personal" -> Copy.t("common.login.envPersonal")
        // Both realm keys render with the organization label.
        "organization" -> Copy.t("common.login.envOrg")
        "org" -> Copy.t("common.login.envOrg")
        else -> r.displayName
    }

    /** Selection = what the user tapped; falls back to the first realm. */
    fun selected(ordered: List<Realm>, picked: String?): Realm? =
        ordered.firstOrNull { it.realm == picked } ?: ordered.firstOrNull()

    /** The signup button is shown ONLY for the personal realm. */
    fun showSignup(selected: Realm?): Boolean =
        SIGNUP_ENABLED && selected?.realm == "personal"

    /**
     * Picker is enabled only in CHOICE (or after a flow has returned to the
     * picker via error) — never while a flow is running.
     */
    fun canPick(state: LoginState, selected: Realm?): Boolean =
        selected != null &&
            (state == LoginState.CHOICE || state == LoginState.ERROR_RETURN)

    /** Busy = a flow is running. */
    fun busy(state: LoginState): Boolean =
        state == LoginState.SESSION_CHECK || state == LoginState.STARTING

    /** Realm chips are shown when a realm state exists and there are realms to pick. */
    fun showsChips(state: LoginState, ordered: List<Realm>): Boolean =
        state != LoginState.NO_REALM && ordered.isNotEmpty()

    /**
     * Unlike showsChips, this does not check for realms, so the button still shows when the realm
     * list is empty.
     */
    fun showsButton(state: LoginState): Boolean =
        state != LoginState.NO_REALM && state != LoginState.AUTHENTICATED

    /** Localized version line with the name as the `v` placeholder. */
    fun versionText(versionName: String): String = Copy.t("common.settings.version", "v" to versionName)

    // Privacy URL resolution delegates to SettingsLayout.privacyUrlFor.
    fun privacyUrl(personal: String?, org: String?): String? = SettingsLayout.privacyUrlFor(null, personal, org)
}
