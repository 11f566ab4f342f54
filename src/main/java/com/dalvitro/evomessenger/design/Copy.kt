package com.dalvitro.evomessenger.design

/**
 * Typed access to the UI copy in the design tokens (copy + common), falling back
 * to the keys in [extra].
 */
object Copy {
    /**
     * Token copy wins over common, and both win over extra. A key found nowhere throws
     * IllegalStateException rather than showing blank text.
     */
    fun t(key: String): String =
        DesignTokens.copy[key] ?: DesignTokens.common[key] ?: extra[key]
        ?: error("unknown copy key $key")

    /** Copy keys that are not in the design tokens (ko defaults). */
    val extra: Map<String, String> = mapOf(
        "app.title" to "evo 메신저",
        "home.title" to "대화",
        "home.unnamed" to "이름 없는 대화",
        "chat.back" to "목록으로",
        "chat.input" to "메시지 입력",
        "chat.send" to "보내기",
        "chat.sending" to "보내는 중…",
        "chat.sendFailRateLimited" to "보내기 실패(잠시 후 다시 시도)",
        "chat.tooLong" to "메시지가 너무 깁니다.",
        "settings.title" to "설정",
        "settings.back" to "뒤로",
        "update.reasonHash" to "받은 파일이 올바르지 않습니다.",
        "update.reasonNetwork" to "네트워크를 확인해 주세요.",
        "update.reasonSignature" to "받은 파일의 서명을 확인하지 못해 설치하지 않았습니다.",
        "settings.autoDownloadHint" to "새 버전이 나오면 앱을 열 때와 주기적으로 내려받아 둡니다.",
        "settings.autoInstallHint" to "내려받은 뒤 설치 화면을 바로 띄웁니다.",
        "settings.notifyHint" to "새 버전을 찾으면 알림으로 알립니다.",
        "settings.notifyBlocked" to "알림 권한이 꺼져 있어 알리지 못합니다. 기기 설정에서 알림을 허용해 주세요.",
        "update.availablePlay" to "새 버전이 있습니다. 스토어에서 업데이트해 주세요.",
        "update.openStore" to "스토어에서 업데이트",
        "update.openDownload" to "내려받는 곳 열기",
        "settings.connectionTitle" to "연결 상태",
        "settings.connectionOnline" to "연결되어 있습니다.",
    )

    /** Looks up [key] and replaces each `{name}` placeholder with its value. */
    fun t(key: String, vararg args: Pair<String, String>): String {
        var out = t(key)
        // Pairs are applied in order to the growing string, and placeholders with no pair stay
        // literal. For example, "{n}개" with "n" to "3" gives "3개".
        for ((k, v) in args) out = out.replace("{$k}", v)
        return out
    }
}
