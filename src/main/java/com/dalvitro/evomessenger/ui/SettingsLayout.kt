package com.dalvitro.evomessenger.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens
import java.net.URI
import java.util.Locale

/**
 * Layout of the settings screen. Defines the order and presence of the account fields, and the
 * items and groups of the combined menu. All labels are i18n key references.
 */
object SettingsLayout {
    /** Account fields to show and their identifiers. */
    enum class AccountField(val id: String) { AVATAR("avatar"), NAME("name"), LOGIN_ID("loginId"), EMAIL("email"), ORG("org") }

    /** Items of the combined menu and their label keys. */
    enum class Item(val labelKey: String) {
        CONNECTION("settings.connectionTitle"),
        VERSION("common.about.version"),
        LICENSES("common.about.licenses"),
        PRIVACY("common.about.privacy"),
        FEEDBACK("common.support.report"),
    }

    /** Group sections of the combined menu (heading keys). */
    enum class Group(val titleKey: String) { ABOUT("common.about.title"), SUPPORT("common.support.title") }

    /** Returns the account fields in configured identifier order, dropping unknown identifiers. */
    fun accountFields(): List<AccountField> =
        DesignTokens.SettingsLayoutAccountFields.mapNotNull { id -> AccountField.entries.firstOrNull { it.id == id } }

    /** Account row (label key and display value). */
    data class AccountRow(val labelKey: String, val value: String)

    /** Label key for the account type. */
    fun typeKey(realm: String?): String = when (realm) {
        "personal" -> "common.account.personal"
        "organization" -> "common.account.organization"
        else -> "common.account.title"
    }

    /** First letter or digit of the name (by code point), upper-cased; null if there is none. */
    fun initial(name: String?): String? {
        // A null or blank name leaves the loop unentered and returns null.
        val src = name?.trim().orEmpty()
        var i = 0
        while (i < src.length) {
            // Stepping by code point keeps a surrogate pair together, so "  😀a" skips the emoji as
            // one unit and yields "A".
            val cp = src.codePointAt(i)
            // Locale.ROOT keeps the result the same on every device locale, e.g. "i" always
            // becomes "I".
            if (Character.isLetterOrDigit(cp)) return String(Character.toChars(cp)).uppercase(Locale.ROOT)
            i += Character.charCount(cp)
        }
        return null
    }

    /** The name with surrounding whitespace trimmed (null if empty). */
    fun displayName(name: String?): String? = name?.trim()?.ifEmpty { null }

    /** Text of the name line (without a name, the text of the loading or unknown key). */
    fun nameLine(name: String?, loading: Boolean): String =
        displayName(name) ?: Copy.t(if (loading) "settings.stateLoading" else "account.nameUnknown")

    /** Status line: the profile's own status message, trimmed; null when blank (not shown). */
    fun statusLine(message: String?): String? = message?.trim()?.ifEmpty { null }

    /** Mark shown for an empty value. */
    val emptyMark: String get() = DesignTokens.SettingsLayoutAccountEmptyMark

    /**
     * Whitespace-only values also show the mark.
     */
    fun valueOrMark(value: String?): String = value?.trim()?.ifEmpty { null } ?: emptyMark

    /** Whether to show the failure (the fetch failed and nothing is loading). */
    fun accountShowsError(failed: Boolean, loading: Boolean): Boolean = failed && !loading

    /**
     * Account rows to show (in accountFields order). Only login ID and email become rows;
     * other fields get no row. A missing value shows the empty mark.
     */
    fun accountRows(profile: AccountProfile?): List<AccountRow> = accountFields().mapNotNull { field ->
        when (field) {
            // With a null profile both rows still appear, each showing the mark.
            AccountField.LOGIN_ID -> AccountRow("common.settings.account.loginId", valueOrMark(profile?.loginId))
            AccountField.EMAIL -> AccountRow("common.settings.account.email", valueOrMark(profile?.email))
            else -> null
        }
    }

    /** Item order of the About section (version / open-source licenses / privacy policy). */
    fun aboutItems(): List<Item> =
        listOf(
            Item.VERSION,
            Item.LICENSES,
            Item.PRIVACY,
        )

    /** Privacy policy URL: the organization one if realm is organization, else the personal one. */
    fun privacyUrlFor(realm: String?, personal: String?, org: String?): String? =
        privacyUrl(if (realm == "organization") org else personal)

    /**
     * Privacy policy URL. Returned only if it is https with a host and has no userInfo, query or
     * fragment. Anything else (empty, unparsable, etc.) gives null.
     */
    fun privacyUrl(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // URI throws on malformed input; runCatching turns that into null instead of letting it
        // escape.
        val uri = runCatching { URI(s) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        // The host is null for inputs like "https:/path" or a host with characters URI cannot
        // parse as a server name.
        if (uri.host.isNullOrEmpty()) return null
        if (uri.userInfo != null) return null
        // URLs with a query or fragment are not accepted.
        if (uri.rawQuery != null || uri.rawFragment != null) return null
        // The trimmed input is returned as given, not a normalized form of the URI.
        return s
    }

    /** Items of the Support section (only when feedback is possible). */
    fun supportItems(canFeedback: Boolean): List<Item> =
        if (canFeedback) listOf(Item.FEEDBACK) else emptyList()

    /** Group order of the combined menu (only groups with items). */
    fun groups(canFeedback: Boolean): List<Group> {
        val support = supportItems(canFeedback)
        // SUPPORT comes first only when it has items; ABOUT is always present.
        return if (support.isEmpty()) listOf(Group.ABOUT) else listOf(Group.SUPPORT, Group.ABOUT)
    }

    /** Icon of a combined menu item. */
    fun iconOf(item: Item): ImageVector = when (item) {
        Item.CONNECTION -> SettingsIcons.wifi
        Item.VERSION -> SettingsIcons.info
        Item.LICENSES -> SettingsIcons.description
        Item.PRIVACY -> SettingsIcons.lock
        Item.FEEDBACK -> SettingsIcons.bugReport
    }

    /** Icon of a settings switch. */
    fun iconOf(kind: SettingsModel.SwitchKind): ImageVector = when (kind) {
        SettingsModel.SwitchKind.AUTO_DOWNLOAD -> SettingsIcons.download
        SettingsModel.SwitchKind.AUTO_INSTALL -> SettingsIcons.systemUpdate
        SettingsModel.SwitchKind.NOTIFY -> SettingsIcons.notifications
    }

    /** Minimum height of a row (dp). */
    val minRowDp: Int get() = DesignTokens.SettingsStdMinTargetDp
}
