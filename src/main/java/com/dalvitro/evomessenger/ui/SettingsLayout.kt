package com.dalvitro.evomessenger.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens
import java.net.URI
import java.util.Locale

/**
 * 設定画面の構成。アカウントの表示項目の順序・有無、集約メニューの項目とグループを
 * 定める。ラベルはすべて i18n キーの参照。
 */
object SettingsLayout {
    /** アカウントの表示項目とその識別子 */
    enum class AccountField(val id: String) { AVATAR("avatar"), NAME("name"), LOGIN_ID("loginId"), EMAIL("email"), ORG("org") }

    /** 集約メニューの項目とラベルキー */
    enum class Item(val labelKey: String) {
        CONNECTION("settings.connectionTitle"),
        VERSION("common.about.version"),
        LICENSES("common.about.licenses"),
        PRIVACY("common.about.privacy"),
        FEEDBACK("common.support.report"),
    }

    /** 集約メニューのグループ区切り（見出しキー） */
    enum class Group(val titleKey: String) { ABOUT("common.about.title"), SUPPORT("common.support.title") }

    /** 設定値の識別子の順にアカウントの表示項目を返す（未知の識別子は除く） */
    fun accountFields(): List<AccountField> =
        DesignTokens.SettingsLayoutAccountFields.mapNotNull { id -> AccountField.entries.firstOrNull { it.id == id } }

    /** アカウント行（ラベルキーと表示値） */
    data class AccountRow(val labelKey: String, val value: String)

    /** アカウント種別のラベルキー */
    fun typeKey(realm: String?): String = when (realm) {
        "personal" -> "common.account.personal"
        "organization" -> "common.account.organization"
        else -> "common.account.title"
    }

    /** 名前の最初の英数字（コードポイント単位）を大文字で返す。なければ null */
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

    /** 前後の空白を除いた名前（空なら null） */
    fun displayName(name: String?): String? = name?.trim()?.ifEmpty { null }

    /** 名前欄の表示（名前がなければ読み込み中または不明のキーの参照） */
    fun nameLine(name: String?, loading: Boolean): String =
        displayName(name) ?: Copy.t(if (loading) "settings.stateLoading" else "account.nameUnknown")

    /** 状態行（取得失敗などの理由）。ない状態は表示しない */
    fun statusLine(message: String?): String? = message?.trim()?.ifEmpty { null }

    /** 空値の表記 */
    val emptyMark: String get() = DesignTokens.SettingsLayoutAccountEmptyMark

    /**
     * Whitespace-only values also show the mark.
     */
    fun valueOrMark(value: String?): String = value?.trim()?.ifEmpty { null } ?: emptyMark

    /** 失敗表示すべきか（取得失敗かつ処理中ではない） */
    fun accountShowsError(failed: Boolean, loading: Boolean): Boolean = failed && !loading

    /**
     * アカウント行の表示（accountFields の順）。ログインID・メールのみ行にし、
     * それ以外の項目は行にしない。値がなければ空値の表記。
     */
    fun accountRows(profile: AccountProfile?): List<AccountRow> = accountFields().mapNotNull { field ->
        when (field) {
            // With a null profile both rows still appear, each showing the mark.
            AccountField.LOGIN_ID -> AccountRow("common.settings.account.loginId", valueOrMark(profile?.loginId))
            AccountField.EMAIL -> AccountRow("common.settings.account.email", valueOrMark(profile?.email))
            else -> null
        }
    }

    /** アバウト枠の項目順（バージョン / OSSライセンス一覧 / プライバシーポリシー） */
    fun aboutItems(): List<Item> =
        listOf(
            Item.VERSION,
            Item.LICENSES,
            Item.PRIVACY,
        )

    /** realm が organization なら組織用、それ以外は個人用のプライバシーポリシーURL */
    fun privacyUrlFor(realm: String?, personal: String?, org: String?): String? =
        privacyUrl(if (realm == "organization") org else personal)

    /**
     * プライバシーポリシーのURL。https で host があり、userInfo・クエリ・フラグメントの
     * ないものだけを返す。それ以外（空・解釈できない等）は null。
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
        // クエリ・フラグメント付きは扱わない
        if (uri.rawQuery != null || uri.rawFragment != null) return null
        // The trimmed input is returned as given, not a normalized form of the URI.
        return s
    }

    /** サポート枠の項目（フィードバック可能なときのみ） */
    fun supportItems(canFeedback: Boolean): List<Item> =
        if (canFeedback) listOf(Item.FEEDBACK) else emptyList()

    /** 集約メニューのグループ順（中身があるグループのみ） */
    fun groups(canFeedback: Boolean): List<Group> {
        val support = supportItems(canFeedback)
        // SUPPORT comes first only when it has items; ABOUT is always present.
        return if (support.isEmpty()) listOf(Group.ABOUT) else listOf(Group.SUPPORT, Group.ABOUT)
    }

    /** 集約メニュー項目のアイコン */
    fun iconOf(item: Item): ImageVector = when (item) {
        Item.CONNECTION -> SettingsIcons.wifi
        Item.VERSION -> SettingsIcons.info
        Item.LICENSES -> SettingsIcons.description
        Item.PRIVACY -> SettingsIcons.lock
        Item.FEEDBACK -> SettingsIcons.bugReport
    }

    /** 設定スイッチのアイコン */
    fun iconOf(kind: SettingsModel.SwitchKind): ImageVector = when (kind) {
        SettingsModel.SwitchKind.AUTO_DOWNLOAD -> SettingsIcons.download
        SettingsModel.SwitchKind.AUTO_INSTALL -> SettingsIcons.systemUpdate
        SettingsModel.SwitchKind.NOTIFY -> SettingsIcons.notifications
    }

    /** 1行の最小高さ（dp） */
    val minRowDp: Int get() = DesignTokens.SettingsStdMinTargetDp
}
