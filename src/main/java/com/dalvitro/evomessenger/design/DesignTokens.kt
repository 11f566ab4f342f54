/*
 * Holds the app's design tokens in one Kotlin object. These are Korean interface strings in two
 * key-to-text maps, layout and shape sizes, light and dark colour palettes, settings-screen layout
 * lists, and lists of forbidden text fragments. Nothing here computes or calls anything: the two
 * maps are built when the object is first initialised, and every other value is a compile-time
 * constant or a fixed list. Many values repeat across groups, with the same radius or colour under
 * several names. No entry refers to another, so a shared value has to be changed at each of its
 * copies by hand.
 */
package com.dalvitro.evomessenger.design

/**
 * Kotlin initialises this singleton on first access to a non-const member such as copy, common or
 * a list. Const members are inlined into the calling code at compile time and do not start that
 * initialisation. A changed const value therefore only reaches code that is compiled against the
 * new value.
 */
object DesignTokens {
    /**
     * Keys are dotted names grouped by a screen prefix (conn, session, home, chat, account,
     * update, settings, nav, friends, search, qr), and each value is the displayed Korean text.
     * Braced names such as {name}, {count}, {max}, {percent}, {size} or {n} are placeholders, and
     * each string names its own, so whoever fills one must use the exact names found in that
     * value. mapOf keeps insertion order, and on a repeated key it keeps the last value, so a
     * duplicated key silently replaces the earlier text. get on a missing key returns null.
     */
    val copy: Map<String, String> = mapOf(
        "conn.reconnecting" to "다시 연결하는 중…",
        "conn.offline" to "연결이 끊겼습니다.",
        "conn.retry" to "다시 연결",
        "conn.retrying" to "연결을 시도하는 중…",
        "session.expiringNotice" to "로그인 상태를 이어가려면 연장해 주세요.",
        "session.extend" to "로그인 연장",
        "session.extendPending" to "연장하는 중…",
        "session.extended" to "로그인이 연장되었습니다.",
        "session.expired" to "로그인 상태가 끝났습니다. 다시 로그인해 주세요.",
        "home.sessionCheck" to "대화 목록을 준비하는 중…",
        "home.empty" to "아직 대화가 없습니다.",
        "home.error" to "대화 목록을 불러오지 못했습니다.",
        "home.retry" to "다시 불러오기",
        "home.logout" to "로그아웃",
        "home.signingOut" to "로그아웃하는 중…",
        "chat.loading" to "메시지를 불러오는 중…",
        "chat.empty" to "첫 메시지를 보내 보세요.",
        "chat.error" to "메시지를 불러오지 못했습니다.",
        "chat.sendFail" to "보내지 못했습니다.",
        "chat.resend" to "다시 보내기",
        "chat.attachmentImage" to "사진",
        "chat.attachmentFile" to "파일",
        "chat.attachmentExpired" to "보관 기간이 지나 파일을 받을 수 없습니다.",
        "chat.attachmentThumbFail" to "미리보기를 불러오지 못했습니다.",
        "chat.downloadHint" to "눌러서 받기",
        "chat.downloadProgress" to "받는 중 {percent}%",
        "chat.downloadProgressUnknown" to "받는 중…",
        "chat.downloadDone" to "앱 전용 저장소에 저장했습니다.",
        "chat.downloadExpired" to "보관 기간이 지났거나 파일을 찾을 수 없어 받지 못했습니다.",
        "chat.downloadForbidden" to "이 파일을 받을 권한이 없습니다.",
        "chat.downloadNetwork" to "네트워크 문제로 받지 못했습니다. 눌러서 다시 시도하세요.",
        "chat.downloadTooLarge" to "파일이 허용 크기를 넘어 받지 못했습니다.",
        "chat.downloadStorage" to "기기에 저장하지 못했습니다. 저장 공간을 확인해 주세요.",
        "chat.downloadFail" to "받지 못했습니다. 눌러서 다시 시도하세요.",
        "chat.downloadAction" to "{name} 받기",
        "chat.attachAdd" to "사진·파일 첨부",
        "chat.uploadWaiting" to "보내기를 기다리는 중…",
        "chat.uploadProgress" to "보내는 중 {percent}%",
        "chat.uploadCancel" to "취소",
        "chat.uploadCancelFor" to "{name} 보내기 취소",
        "chat.uploadRetryFor" to "{name} 다시 보내기",
        "chat.uploadSkipped" to "{name} 파일을 보내지 못했습니다. {reason}",
        "chat.uploadTooLarge" to "파일이 너무 큽니다. 한 파일은 {max}MB까지 보낼 수 있습니다.",
        "chat.uploadTypeBlocked" to "보낼 수 없는 파일 형식입니다. 사진(jpg, png, gif, webp, heic)과 문서(pdf, txt, md, csv, docx, xlsx, pptx, odt, ods, odp)만 보낼 수 있습니다.",
        "chat.uploadEmpty" to "내용이 없는 파일은 보낼 수 없습니다.",
        "chat.uploadRateLimited" to "보내기가 너무 많거나 저장 한도에 닿았습니다. 잠시 후 다시 시도해 주세요.",
        "chat.uploadStorageFull" to "서버 저장 공간이 부족해 보내지 못했습니다. 나중에 다시 시도해 주세요.",
        "chat.uploadRoomGone" to "이 대화방에는 파일을 보낼 수 없습니다.",
        "chat.uploadNetwork" to "네트워크 문제로 보내지 못했습니다. 다시 시도해 주세요.",
        "chat.attachMenu" to "첨부 종류",
        "chat.attachPhoto" to "사진",
        "chat.attachFile" to "파일",
        "chat.attachConfirmTitle" to "보낼 첨부 확인",
        "chat.attachSendCount" to "{n}개 보내기",
        "chat.attachCancelAll" to "모두 취소",
        "chat.attachRemove" to "{name} 빼기",
        "chat.unreadByDesc" to "{count}명이 아직 읽지 않았습니다",
        "chat.newMessages" to "새 메시지",
        "chat.starting" to "대화를 여는 중…",
        "chat.startNotFound" to "대화를 시작할 수 없는 상대입니다.",
        "chat.startNetwork" to "네트워크를 확인한 뒤 다시 시도해 주세요.",
        "chat.groupNew" to "새 그룹",
        "chat.groupCreateTitle" to "새 그룹 만들기",
        "chat.groupNameLabel" to "그룹 이름",
        "chat.groupTypeFree" to "자유 그룹",
        "chat.groupTypeFreeHint" to "멤버 누구나 친구를 초대할 수 있습니다.",
        "chat.groupTypeOwned" to "방장 그룹",
        "chat.groupTypeOwnedHint" to "방장만 초대·강퇴·방장 위임을 할 수 있습니다.",
        "chat.groupPickTitle" to "함께할 친구",
        "chat.groupPicked" to "{count}명 선택 (최대 {max}명)",
        "chat.groupNoFriends" to "초대할 친구가 없습니다. 먼저 친구를 추가해 주세요.",
        "chat.groupFriendsLoading" to "친구를 불러오는 중…",
        "chat.groupFriendsError" to "친구 목록을 불러오지 못했습니다.",
        "chat.groupCreate" to "그룹 만들기",
        "chat.groupCreating" to "그룹을 만드는 중…",
        "chat.groupFull" to "그룹 인원이 가득 찼습니다.",
        "chat.groupCreateNotFound" to "초대할 수 없는 친구가 있습니다. 친구 목록을 확인해 주세요.",
        "chat.groupRateLimited" to "요청이 너무 많습니다. 잠시 후 다시 시도해 주세요.",
        "chat.groupCreateInvalid" to "그룹 이름과 선택한 친구를 확인해 주세요.",
        "chat.groupNetwork" to "네트워크를 확인한 뒤 다시 시도해 주세요.",
        "chat.groupPickLimit" to "그룹 인원이 가득 차서 더 고를 수 없습니다.",
        "chat.groupUnavailable" to "이 계정에서는 그룹을 만들 수 없습니다.",
        "chat.groupOpenMembers" to "멤버 보기",
        "chat.groupBack" to "대화로",
        "chat.groupMemberCount" to "멤버 {count}명",
        "chat.groupOwnerBadge" to "방장",
        "chat.groupMe" to "나",
        "chat.profileTitle" to "프로필",
        "chat.profileClose" to "닫기",
        "chat.profileLoading" to "프로필을 불러오는 중…",
        "chat.profileAvatarDesc" to "{name}의 프로필 사진",
        "chat.profileOpenDesc" to "{name}의 프로필 보기",
        "chat.profileFriend" to "친구",
        "chat.profileAddFriend" to "친구 추가",
        "chat.profileAdding" to "요청을 보내는 중…",
        "chat.profileChat" to "대화하기",
        "chat.profileRequestSent" to "친구 요청을 보냈습니다. 상대가 수락하면 친구가 됩니다.",
        "chat.profileRequestReceived" to "이 사람이 친구 요청을 보냈습니다. 친구 탭에서 수락할 수 있습니다.",
        "chat.profileNowFriends" to "친구가 되었습니다.",
        "chat.profileNotFound" to "이 프로필을 볼 수 없습니다.",
        "chat.profileRateLimited" to "요청이 너무 많습니다. 잠시 뒤에 다시 시도해 주세요.",
        "chat.profileNetwork" to "네트워크를 확인한 뒤 다시 시도해 주세요.",
        "chat.profileFailed" to "처리하지 못했습니다. 잠시 뒤에 다시 시도해 주세요.",
        "account.photoLabel" to "프로필 사진",
        "account.photoUpload" to "사진 올리기",
        "account.photoChange" to "사진 바꾸기",
        "account.photoRemove" to "사진 지우기",
        "account.photoHint" to "PNG, JPEG, WebP 사진을 {size} 이하로 올릴 수 있습니다.",
        "account.photoUploading" to "사진을 올리는 중…",
        "account.photoUploaded" to "사진을 올렸습니다.",
        "account.photoRemoved" to "사진을 지웠습니다.",
        "account.photoBadType" to "PNG, JPEG, WebP 사진만 올릴 수 있습니다.",
        "account.photoTooLarge" to "사진이 너무 큽니다. {size} 이하로 올려 주세요.",
        "account.photoDimensions" to "사진의 가로·세로가 너무 큽니다. 더 작은 사진으로 올려 주세요.",
        "account.photoUnreadable" to "사진을 읽을 수 없습니다. 다른 사진으로 올려 주세요.",
        "account.photoStorageFull" to "서버 저장 공간이 부족해 올릴 수 없습니다. 잠시 뒤에 다시 시도해 주세요.",
        "account.photoRateLimited" to "요청이 너무 많습니다. 잠시 뒤에 다시 시도해 주세요.",
        "account.photoFailed" to "처리하지 못했습니다. 다시 시도해 주세요.",
        "account.photoNetwork" to "네트워크를 확인한 뒤 다시 시도해 주세요.",
        "account.photoPreviewTitle" to "이 사진으로 올릴까요?",
        "account.photoPreviewHint" to "원 안에 보이는 모습으로 올라갑니다. 사진의 가운데가 쓰입니다.",
        "account.photoConfirm" to "올리기",
        "chat.aliasButton" to "이름 지정",
        "chat.aliasTitle" to "이름 지정",
        "chat.aliasHint" to "나에게만 보이는 이름입니다. 상대와 다른 사람에게는 보이지 않습니다.",
        "chat.aliasInputLabel" to "이름 (30자까지)",
        "chat.aliasSave" to "저장",
        "chat.aliasSaving" to "저장하는 중…",
        "chat.aliasCancel" to "취소",
        "chat.aliasReset" to "원래 이름으로",
        "chat.aliasOriginal" to "원래 이름: {name}",
        "chat.aliasInvalid" to "사용할 수 없는 이름입니다. 30자 이내의 글자로 입력해 주세요.",
        "chat.aliasNotFound" to "친구가 아니어서 이름을 지정할 수 없습니다.",
        "chat.aliasLocked" to "이 계정에서는 이름을 지정할 수 없습니다.",
        "chat.agentOpen" to "파트너 에이전트",
        "chat.agentHint" to "'@evo '를 입력하거나 '파트너 에이전트' 버튼을 눌러 부를 수 있습니다.",
        "chat.membersTitle" to "참여 인원",
        "chat.membersClose" to "닫기",
        "chat.membersNone" to "참여 인원 정보를 불러오지 못했습니다.",
        "chat.groupInvite" to "친구 초대",
        "chat.groupInviteTitle" to "초대할 친구",
        "chat.groupInviteNone" to "초대할 수 있는 친구가 없습니다.",
        "chat.groupInviteClose" to "닫기",
        "chat.groupLeave" to "나가기",
        "chat.groupKick" to "강퇴",
        "chat.groupTransfer" to "방장 위임",
        "chat.groupLeaveTitle" to "그룹에서 나갈까요?",
        "chat.groupLeaveBody" to "나가면 이 그룹의 대화를 더 볼 수 없습니다.",
        "chat.groupKickTitle" to "{name}님을 내보낼까요?",
        "chat.groupKickBody" to "내보내면 이 그룹의 대화를 더 볼 수 없습니다.",
        "chat.groupTransferTitle" to "{name}님에게 방장을 넘길까요?",
        "chat.groupTransferBody" to "방장을 넘기면 내가 가진 방장 권한이 없어집니다.",
        "chat.groupConfirmCancel" to "취소",
        "chat.groupInvited" to "친구를 초대했습니다.",
        "chat.groupKicked" to "멤버를 내보냈습니다.",
        "chat.groupTransferred" to "방장을 넘겼습니다.",
        "chat.groupGone" to "이미 처리되었거나 없는 그룹입니다.",
        "chat.groupActionFail" to "처리하지 못했습니다. 다시 시도해 주세요.",
        "chat.groupInfoTitle" to "그룹 정보",
        "chat.groupRename" to "이름 변경",
        "chat.groupRenameTitle" to "그룹 이름 변경",
        "chat.groupRenameSave" to "저장",
        "chat.groupRenameCounter" to "{count}/{max}자",
        "chat.groupRenameEmpty" to "그룹 이름을 입력해 주세요.",
        "chat.groupRenameTooLong" to "그룹 이름은 {max}자까지 쓸 수 있습니다.",
        "chat.groupRenameNewline" to "그룹 이름에는 줄바꿈을 쓸 수 없습니다.",
        "chat.groupRenameInvalid" to "이 이름은 사용할 수 없습니다. 이름을 확인해 주세요.",
        "chat.groupRenamed" to "그룹 이름을 바꿨습니다.",
        "chat.groupRenameUnavailable" to "이름을 바꿀 수 없습니다. 권한이 없거나 아직 지원하지 않는 서버입니다.",
        "settings.versionName" to "버전 {versionName}",
        "settings.versionCode" to "빌드 {versionCode}",
        "update.sectionTitle" to "업데이트",
        "update.checking" to "새 버전을 확인하는 중…",
        "update.latest" to "최신 버전입니다.",
        "update.available" to "새 버전이 있습니다: {버전}",
        "update.checkFailed" to "새 버전을 확인하지 못했습니다.",
        "update.recheck" to "다시 확인",
        "update.check" to "업데이트 확인",
        "update.install" to "설치",
        "update.installRestart" to "설치하고 다시 시작",
        "update.downloading" to "내려받는 중…",
        "update.downloadFailed" to "내려받지 못했습니다: {이유}",
        "update.autoDownload" to "새 버전 자동 내려받기",
        "update.autoInstall" to "새 버전 자동 설치",
        "update.notify" to "업데이트 알림",
        "account.sectionTitle" to "계정",
        "account.logout" to "로그아웃",
        "account.signingOut" to "로그아웃하는 중…",
        "account.signedOut" to "로그인하지 않았습니다.",
        "account.signIn" to "로그인",
        "nav.friends" to "친구",
        "nav.chats" to "채팅",
        "nav.settings" to "설정",
        "home.emptyBody" to "친구를 찾아 첫 대화를 시작해 보세요.",
        "home.emptyAction" to "새 대화 시작",
        "home.loading" to "대화 목록을 불러오는 중…",
        "home.previewEmpty" to "아직 메시지가 없습니다.",
        "home.previewAttachment" to "첨부 파일",
        "home.previewNotice" to "알림이 도착했습니다.",
        "home.roomGroup" to "그룹 대화",
        "home.roomNotice" to "알림함",
        "home.unreadCount" to "안 읽은 메시지 {count}개",
        "home.pickRoom" to "왼쪽 목록에서 대화를 선택해 주세요.",
        "home.searchHint" to "이름이나 메시지로 대화 찾기",
        "home.searchClear" to "검색어 지우기",
        "home.searchEmpty" to "검색 결과가 없습니다",
        "home.searchEmptyBody" to "다른 이름이나 메시지로 찾아 보세요. 입력을 지우면 전체 대화가 다시 보입니다.",
        "friends.soon" to "친구 목록은 준비 중입니다.",
        "friends.title" to "친구",
        "friends.loading" to "친구를 불러오는 중…",
        "friends.sectionFriends" to "친구",
        "friends.sectionIncoming" to "받은 요청",
        "friends.sectionOutgoing" to "보낸 요청",
        "friends.noFriendsYet" to "아직 친구가 없습니다.",
        "friends.emptyTitle" to "아직 친구가 없습니다",
        "friends.emptyBody" to "친구를 찾아 요청을 보내면 여기에 나타납니다.",
        "friends.error" to "친구 목록을 불러오지 못했습니다.",
        "friends.offline" to "연결이 끊겨 친구 정보를 처리하지 못했습니다.",
        "friends.unavailable" to "조직 계정에서는 친구 기능을 사용할 수 없습니다.",
        "friends.retry" to "다시 시도",
        "friends.accept" to "수락",
        "friends.reject" to "거절",
        "friends.cancelRequest" to "요청 취소",
        "friends.remove" to "삭제",
        "friends.removeTitle" to "친구를 삭제할까요?",
        "friends.removeBody" to "{name}님을 친구에서 삭제합니다. 상대에게 알림은 가지 않습니다.",
        "friends.removeConfirm" to "삭제",
        "friends.removeCancel" to "취소",
        "friends.accepted" to "친구가 되었습니다.",
        "friends.rejected" to "요청을 거절했습니다.",
        "friends.cancelled" to "요청을 취소했습니다.",
        "friends.removed" to "친구를 삭제했습니다.",
        "friends.alreadyHandled" to "이미 처리된 요청입니다.",
        "friends.actionFail" to "처리하지 못했습니다. 다시 시도해 주세요.",
        "search.open" to "번호로 친구 찾기",
        "search.title" to "번호로 친구 찾기",
        "search.phoneLabel" to "전화번호(국가번호 포함, 예: +8210…)",
        "search.phoneInvalid" to "전화번호는 +와 국가번호를 포함해 숫자로 입력해 주세요.",
        "search.phoneUnavailable" to "전화번호로 찾기를 지금은 사용할 수 없습니다.",
        "search.submit" to "찾기",
        "search.searching" to "찾는 중…",
        "search.notFound" to "이 번호로 찾을 수 있는 사람이 없습니다.",
        "search.error" to "찾지 못했습니다. 다시 시도해 주세요.",
        "search.offline" to "네트워크에 연결되어 있지 않습니다. 연결을 확인한 뒤 다시 시도해 주세요.",
        "search.rateLimited" to "요청이 너무 많습니다. 조금 뒤에 다시 시도해 주세요.",
        "search.request" to "요청 보내기",
        "search.requesting" to "보내는 중…",
        "search.requested" to "요청됨",
        "search.friend" to "친구",
        "search.requestFail" to "요청을 보내지 못했습니다. 다시 시도해 주세요.",
        "search.userGone" to "상대를 찾을 수 없습니다.",
        "search.back" to "뒤로",
        "friends.qrOpen" to "QR로 친구 추가",
        "friends.searchHint" to "이름으로 친구 찾기",
        "friends.searchClear" to "검색어 지우기",
        "friends.searchEmpty" to "검색 결과가 없습니다",
        "friends.searchEmptyBody" to "다른 이름으로 찾아 보세요. 입력을 지우면 전체 친구가 다시 보입니다.",
        "qr.title" to "QR로 친구 추가",
        "qr.tabMine" to "내 QR",
        "qr.tabScan" to "QR 스캔",
        "qr.back" to "뒤로",
        "qr.loading" to "QR을 만드는 중…",
        "qr.mineHint" to "상대가 이 QR을 스캔하면 친구가 됩니다. 사용 시간이 짧으니 바로 보여 주세요.",
        "qr.mineImageLabel" to "내 친구 추가 QR",
        "qr.expired" to "QR의 사용 시간이 지났습니다.",
        "qr.refresh" to "새 QR 만들기",
        "qr.mineError" to "QR을 만들지 못했습니다. 다시 시도해 주세요.",
        "qr.offline" to "네트워크를 확인해 주세요.",
        "qr.checking" to "카메라 권한을 확인하는 중…",
        "qr.scanHint" to "친구의 QR을 화면 안에 맞춰 주세요.",
        "qr.permDenied" to "카메라 권한이 없어 QR을 스캔할 수 없습니다. 설정에서 카메라를 허용해 주세요.",
        "qr.openSettings" to "설정 열기",
        "qr.permRetry" to "권한 다시 요청",
        "qr.cameraFail" to "카메라를 열지 못했습니다.",
        "qr.redeeming" to "친구를 추가하는 중…",
        "qr.done" to "{name}님과 친구가 되었습니다.",
        "qr.already" to "이미 친구입니다.",
        "qr.invalid" to "사용할 수 없는 QR입니다. 시간이 지났거나 이미 사용했을 수 있습니다.",
        "qr.rateLimited" to "잠시 뒤 다시 시도해 주세요.",
        "qr.error" to "친구를 추가하지 못했습니다. 다시 시도해 주세요.",
        "qr.scanAgain" to "다시 스캔",
        "settings.sectionAbout" to "앱 정보",
        "settings.sectionSupport" to "의견 보내기",
        "settings.sectionApp" to "앱 설정",
        "settings.reportBug" to "버그 신고",
        "settings.suggest" to "개선안 제안",
        "account.typePersonal" to "개인 계정",
        "account.typeOrganization" to "조직 계정",
        "account.typeUnknown" to "계정",
        "account.nameUnknown" to "이름을 불러오지 못했습니다",
        "settings.stateLoading" to "불러오는 중…",
        "settings.stateRetry" to "다시 시도",
        "settings.reportBugHint" to "어떤 문제가 있었는지 적어 주세요. 비밀번호·토큰·개인정보는 적지 마세요.",
        "settings.suggestHint" to "바라는 점이나 개선할 점을 적어 주세요. 비밀번호·토큰·개인정보는 적지 마세요.",
        "settings.reportTitleLabel" to "제목",
        "settings.reportBodyLabel" to "내용",
        "settings.reportTitleEmpty" to "제목을 입력해 주세요.",
        "settings.reportTitleTooLong" to "제목은 200자까지 쓸 수 있습니다.",
        "settings.reportBodyEmpty" to "내용을 입력해 주세요.",
        "settings.reportTooLong" to "제목과 내용을 합쳐 2000자까지 쓸 수 있습니다.",
        "settings.reportNext" to "확인하기",
        "settings.reportDrafting" to "내용을 정리하는 중…",
        "settings.reportConfirmTitle" to "아래 내용으로 보냅니다. 확인해 주세요.",
        "settings.reportRedactions" to "비밀로 보이는 값 {count}건을 가렸습니다.",
        "settings.reportSend" to "보내기",
        "settings.reportEdit" to "고치기",
        "settings.reportSending" to "보내는 중…",
        "settings.reportDone" to "보냈습니다. 의견 고맙습니다.",
        "settings.reportClose" to "닫기",
        "settings.reportErrNetwork" to "네트워크나 서버에 연결하지 못했습니다. 잠시 후 다시 시도해 주세요.",
        "settings.reportErrRejected" to "접수하지 못했습니다. 내용을 확인한 뒤 다시 시도해 주세요.",
        "settings.reportErrRateLimited" to "요청이 너무 많습니다. 잠시 후 다시 시도해 주세요.",
        "settings.reportErrServer" to "접수 서버에 문제가 있습니다. 잠시 후 다시 시도해 주세요.",
        "settings.reportErrNotConnected" to "신고 전달이 아직 준비되지 않아 보내지 못했습니다. 다시 보내도 같으니 관리자에게 알려 주세요.",
        "settings.pushChannelName" to "새 메시지",
        "settings.pushChannelDescription" to "새 메시지가 도착하면 알려 줍니다. 알림에는 대화 내용이 나오지 않습니다.",
        "chat.pushBody" to "새 메시지가 있습니다",
        "home.newChat" to "새 대화",
        "home.emptyBodyOrg" to "조직도에서 구성원을 골라 첫 대화를 시작할 수 있습니다.",
        "chat.newTitle" to "새 대화",
        "chat.newModeDirect" to "1:1 대화",
        "chat.newModeGroup" to "그룹 대화",
        "chat.newSearchHint" to "이름으로 찾기",
        "chat.newSearchEmpty" to "찾는 이름이 없습니다",
        "chat.newSearchEmptyBody" to "다른 이름으로 찾아 보세요. 입력을 지우면 전체가 다시 보입니다.",
        "chat.newStart" to "대화 시작",
        "chat.newNoFriends" to "대화할 친구가 없습니다. 먼저 친구를 추가해 주세요.",
        "chat.newDirectoryLoading" to "조직도를 불러오는 중…",
        "chat.newDirectoryError" to "조직도를 불러오지 못했습니다.",
        "chat.newDirectoryEmpty" to "조직도에 대화할 구성원이 없습니다.",
        "chat.newDirectoryTruncated" to "구성원이 많아 일부가 보이지 않을 수 있습니다.",
        "chat.newDirectoryRateLimited" to "조직도를 너무 자주 불러왔습니다. 잠시 후 다시 시도해 주세요.",
        "chat.newRemovePick" to "{name} 선택 해제",
        "chat.newInvalid" to "선택한 상대와는 대화를 시작할 수 없습니다.",
        "friends.profileTitle" to "프로필",
        "friends.profileLoading" to "프로필을 불러오는 중…",
        "friends.profileClose" to "닫기",
        "friends.profileAddFriend" to "친구 추가",
        "friends.profileAdding" to "요청 보내는 중…",
        "friends.profileChat" to "대화하기",
        "friends.profileIsFriend" to "친구",
        "friends.profileRequestSent" to "친구 요청을 보냈습니다. 상대가 수락하면 친구가 됩니다.",
        "friends.profileRequestReceived" to "이 사람이 친구 요청을 보냈습니다. 친구 화면에서 수락할 수 있습니다.",
        "friends.profileNotFound" to "이 사람의 프로필을 볼 수 없습니다.",
        "friends.profileRateLimited" to "요청이 너무 많습니다. 잠시 후 다시 시도해 주세요.",
        "friends.profileConflict" to "이미 처리된 요청입니다.",
        "friends.profileOffline" to "연결이 끊겨 처리하지 못했습니다.",
        "friends.profileFailed" to "처리하지 못했습니다. 다시 시도해 주세요.",
        "friends.profileOpenFor" to "{name}님의 프로필 보기",
        "friends.aliasButton" to "이름 지정",
        "friends.aliasTitle" to "이름 지정",
        "friends.aliasLabel" to "나에게 보일 이름",
        "friends.aliasHint" to "나에게만 보이는 이름입니다. 상대와 다른 사람에게는 보이지 않습니다. 최대 {max}자까지 쓸 수 있고, 비워서 저장하면 원래 이름으로 돌아갑니다.",
        "friends.aliasSave" to "저장",
        "friends.aliasSaving" to "저장하는 중…",
        "friends.aliasCancel" to "취소",
        "friends.aliasReset" to "원래 이름으로",
        "friends.aliasOriginal" to "원래 이름: {name}",
        "friends.aliasSaved" to "이름을 지정했습니다.",
        "friends.aliasRemoved" to "원래 이름으로 되돌렸습니다.",
        "friends.aliasTooLong" to "이름은 {max}자 이하로 입력해 주세요.",
        "friends.aliasInvalid" to "이름이 올바르지 않습니다. 줄바꿈이나 특수 문자 없이 입력해 주세요.",
        "friends.aliasNotFound" to "지금 친구가 아니어서 이름을 지정할 수 없습니다.",
        "friends.aliasLocked" to "이 계정에서는 친구 이름을 지정할 수 없습니다."
    )
    /**
     * A plain label for this token set; no member of the object reads it.
     */
    const val VERSION = "design-v1"
    /**
     * Two width bounds in pixels, a narrow ceiling of 600 and a desktop floor of 1024. A width
     * such as 800 is above the first and below the second, so the two constants leave a middle
     * band between them rather than meeting.
     */
    const val LayoutNarrowMaxWidthPx = 600
    const val LayoutDesktopMinWidthPx = 1024
    /**
     * Cap on content width in pixels; LayoutBubbleMaxWidthPercent and LayoutLoginCardMaxPx further
     * down are both smaller than this.
     */
    const val LayoutContentMaxPx = 720
    /**
     * The Px heights for the top bar (56) and tab bar (80) repeat the values in
     * LayoutDeclTopbarHeightDp and LayoutDeclTabsHeightDp. They are separate literals, so the Px
     * and Dp versions must be kept in step by hand.
     */
    const val LayoutTopbarHeightPx = 56
    const val LayoutTabBarHeightPx = 80
    /**
     * The navigation rail width equals the tab bar height of 80.
     */
    const val LayoutNavRailPx = 80
    /**
     * List column width in pixels. Placed beside an 80-pixel rail it would take 440 pixels in
     * total, which leaves 584 of the 1024 desktop floor.
     */
    const val LayoutListColumnPx = 360
    const val LayoutDeclTopbarHeightDp = 56
    const val LayoutDeclTabsHeightDp = 80
    /**
     * The tab pill is 64 by 32, so its width is exactly twice its height.
     */
    const val LayoutDeclTabsPillWidthDp = 64
    const val LayoutDeclTabsPillHeightDp = 32
    /**
     * The bubble radius (24) and tail (8) in Dp repeat ShapeRadiusBubblePx and ShapeBubbleTailPx
     * further down, again as independent literals.
     */
    const val LayoutDeclBubbleRadiusDp = 24
    const val LayoutDeclBubbleTailDp = 8
    /**
     * A whole-number percentage, not a fraction. As a worked example, 75 percent of
     * LayoutContentMaxPx (720) is 720 × 75 / 100 = 540. In integer arithmetic the multiplication
     * has to come before the division, because 75 / 100 is 0.
     */
    const val LayoutBubbleMaxWidthPercent = 75
    /**
     * The minimum touch target of 48 matches ShapeControlHeightPx and SettingsStdMinTargetDp,
     * three separate literals with the same value.
     */
    const val LayoutMinTargetPx = 48
    /**
     * At 400 the login card cap sits below the narrow-width ceiling of 600 and the content cap of
     * 720.
     */
    const val LayoutLoginCardMaxPx = 400
    /**
     * The base spacing unit. The radii below are whole multiples of it: 8, 12, 24 and 28 are 2, 3,
     * 6 and 7 units. The base font size of 16 is 4 units, and the control height of 48 is 12
     * units.
     */
    const val ShapeSpaceUnitPx = 4
    const val ShapeRadiusSmPx = 8
    const val ShapeRadiusCardPx = 12
    const val ShapeRadiusBubblePx = 24
    const val ShapeRadiusControlPx = 28
    const val ShapeFontBasePx = 16
    const val ShapeControlHeightPx = 48
    const val ShapeBubbleTailPx = 8

    /**
     * Shared strings whose keys all start with "common.". They cover state screens, connection
     * status, notification permission, settings, update, login, account, support, about and dialog
     * buttons. This map is separate from copy, so a lookup has to go to the map that holds the
     * key. Some texts repeat copy entries under other keys, for example update.autoDownload and
     * common.update.autoDownload. The placeholder here is {v}, not the names copy uses.
     */
    val common: Map<String, String> = mapOf(
        "common.state.loading" to "불러오는 중입니다…",
        "common.state.empty.title" to "아직 내용이 없습니다",
        "common.state.empty.description" to "내용이 생기면 여기에 표시됩니다.",
        "common.state.error.title" to "문제가 생겼습니다",
        "common.state.error.description" to "잠시 뒤에 다시 시도해 주세요.",
        "common.state.error.retry" to "다시 시도",
        "common.state.offline.title" to "인터넷에 연결되어 있지 않습니다",
        "common.state.offline.description" to "연결을 확인한 뒤 다시 시도해 주세요.",
        "common.state.forbidden.title" to "권한이 없습니다",
        "common.state.forbidden.description" to "이 내용을 볼 권한이 없습니다. 관리자에게 문의해 주세요.",
        "common.connection.status.connecting" to "연결 중…",
        "common.connection.status.reconnecting" to "연결이 끊겨 다시 연결하는 중…",
        "common.connection.status.offline" to "인터넷 연결 없음 — 연결되면 자동으로 이어집니다",
        "common.connection.status.connected" to "연결됨",
        "common.notification.denied.message" to "기기 설정에서 알림을 허용해 주세요.",
        "common.notification.denied.openSettings" to "설정 열기",
        "common.settings.title" to "설정",
        "common.settings.version" to "버전 {v}",
        "common.settings.back" to "뒤로",
        "common.update.title" to "업데이트",
        "common.update.checking" to "새 버전을 확인하는 중…",
        "common.update.available" to "새 버전이 있습니다: {v}",
        "common.update.ready" to "내려받은 새 버전이 있습니다: {v}",
        "common.update.failed" to "새 버전을 확인하지 못했습니다.",
        "common.update.upToDate" to "최신 버전입니다.",
        "common.update.openDownload" to "받을 곳 열기",
        "common.update.autoDownload" to "새 버전 자동 내려받기",
        "common.update.autoInstall" to "새 버전 자동 설치",
        "common.update.notify" to "업데이트 알림",
        "common.update.notify.hint" to "새 버전을 내려받아 두면 알림으로 알립니다.",
        "common.update.current" to "현재 버전: {v}",
        "common.update.check" to "새 버전 확인",
        "common.account.title" to "계정",
        "common.settings.account.name" to "이름",
        "common.settings.account.loginId" to "로그인 아이디",
        "common.settings.account.email" to "이메일",
        "common.settings.account.org" to "소속",
        "common.login.title" to "로그인",
        "common.login.subtitle" to "계속하려면 로그인하세요.",
        "common.login.button" to "로그인",
        "common.login.signup" to "회원가입",
        "common.login.afterSignup" to "가입을 마쳤으면 [로그인]을 누르세요.",
        "common.login.envPersonal" to "개인",
        "common.login.envOrg" to "조직",
        "common.login.envDev" to "개발",
        "common.login.working" to "로그인하는 중입니다…",
        "common.login.noRealm" to "로그인할 환경을 찾지 못했습니다. 앱을 다시 설치하거나 관리자에게 문의하세요.",
        "common.login.error.generic" to "로그인하지 못했습니다. 잠시 뒤에 다시 시도하세요.",
        "common.login.error.network" to "인터넷 연결을 확인하세요.",
        "common.login.error.unreachable" to "서버에 연결하지 못했습니다. 연결되면 자동으로 다시 시도합니다.",
        "common.login.error.cancelled" to "로그인이 취소되었습니다.",
        "common.account.personal" to "개인",
        "common.account.organization" to "조직",
        "common.account.logout" to "로그아웃",
        "common.account.logout.confirm.title" to "로그아웃할까요?",
        "common.account.logout.confirm.message" to "이 기기와 서버의 로그인이 모두 끝납니다.",
        "common.support.title" to "지원",
        "common.support.report" to "신고·건의",
        "common.support.form.title" to "신고·건의 보내기",
        "common.support.form.kind" to "종류",
        "common.support.form.kind.bug" to "버그",
        "common.support.form.kind.suggestion" to "제안",
        "common.support.form.message" to "내용",
        "common.support.form.message.hint" to "상황이나 바라는 점을 적어 주세요.",
        "common.support.form.attach" to "스크린샷 첨부(선택)",
        "common.support.form.autoInfo" to "앱 버전과 기기 OS가 함께 전달됩니다.",
        "common.support.form.send" to "보내기",
        "common.support.form.sent" to "보냈습니다. 감사합니다.",
        "common.support.form.failed" to "보내지 못했습니다. 잠시 뒤에 다시 시도해 주세요.",
        "common.about.title" to "정보",
        "common.about.version" to "버전 정보",
        "common.about.licenses" to "오픈소스 라이선스",
        "common.about.privacy" to "개인정보 처리방침",
        "common.settings.about.privacyPending" to "준비 중",
        "common.dialog.cancel" to "취소",
        "common.dialog.confirm" to "확인"
    )
    /**
     * Shape sizes that reuse the Shape radii. ExtraSmall 8 equals ShapeRadiusSmPx; Small, Medium
     * and Card at 12 equal ShapeRadiusCardPx; Large 24 equals ShapeRadiusBubblePx; ExtraLarge and
     * Button at 28 equal ShapeRadiusControlPx. Unlike most sizes here, these names carry no unit
     * suffix.
     */
    const val AppStandardShapeExtraSmall = 8
    const val AppStandardShapeSmall = 12
    const val AppStandardShapeMedium = 12
    const val AppStandardShapeLarge = 24
    const val AppStandardShapeExtraLarge = 28
    const val AppStandardShapeCard = 12
    const val AppStandardShapeButton = 28

    /**
     * Light palette written as 32-bit ARGB values in Longs. The leading FF byte is full alpha, so
     * every colour in it is opaque. The L suffix is needed because values above 0x7FFFFFFF do not
     * fit in an Int. Fill roles pair with On roles for content drawn on them, for example Primary
     * 14171A under OnPrimary FAFBFC. Several roles share a value: OnSurface equals Primary, and
     * Background equals Surface.
     */
    object AppStandardLight {
        const val Primary = 0xFF14171AL
        const val OnPrimary = 0xFFFAFBFCL
        const val PrimaryContainer = 0xFFE3E9F0L
        const val OnPrimaryContainer = 0xFF14171AL
        const val Secondary = 0xFF565E66L
        const val OnSecondary = 0xFFFAFBFCL
        const val SecondaryContainer = 0xFFE8ECF0L
        const val OnSecondaryContainer = 0xFF14171AL
        /**
         * Tertiary and Error are the same value here, so changing only one of them makes the two
         * roles differ.
         */
        const val Tertiary = 0xFFA5342DL
        const val TertiaryContainer = 0xFFF6DEDBL
        const val OnTertiaryContainer = 0xFF3F0F0CL
        const val Background = 0xFFFAFBFCL
        const val Surface = 0xFFFAFBFCL
        const val OnSurface = 0xFF14171AL
        const val OnSurfaceVariant = 0xFF565E66L
        const val Outline = 0xFF8A939CL
        const val Error = 0xFFA5342DL
        /**
         * The container family steps down in brightness from Lowest (FFFFFF) through Low, plain
         * and High to Highest (DFE4E9). SurfaceVariant repeats Highest.
         */
        const val SurfaceContainer = 0xFFECEFF2L
        const val SurfaceContainerLow = 0xFFF1F3F5L
        const val SurfaceContainerHigh = 0xFFE6EAEEL
        const val SurfaceContainerHighest = 0xFFDFE4E9L
        const val SurfaceContainerLowest = 0xFFFFFFFFL
        const val SurfaceVariant = 0xFFDFE4E9L
        /**
         * AccentText has no equal value among the other light roles.
         */
        const val AccentText = 0xFF2F4A66L
    }

    /**
     * Dark palette with exactly the same role names as the light one, so a theme can switch by
     * reading the other object. Here Background and Surface (0F1215) are also OnPrimary, so
     * content on Primary takes the page colour.
     */
    object AppStandardDark {
        const val Primary = 0xFFEEF1F4L
        const val OnPrimary = 0xFF0F1215L
        const val PrimaryContainer = 0xFF27313BL
        const val OnPrimaryContainer = 0xFFEEF1F4L
        const val Secondary = 0xFFA3ABB3L
        const val OnSecondary = 0xFF0F1215L
        const val SecondaryContainer = 0xFF2A3037L
        const val OnSecondaryContainer = 0xFFEEF1F4L
        /**
         * As in the light palette, Tertiary and Error share one value (E58A84).
         */
        const val Tertiary = 0xFFE58A84L
        const val TertiaryContainer = 0xFF4F1A17L
        /**
         * OnTertiaryContainer here equals TertiaryContainer in the light palette (F6DEDB).
         */
        const val OnTertiaryContainer = 0xFFF6DEDBL
        const val Background = 0xFF0F1215L
        const val Surface = 0xFF0F1215L
        const val OnSurface = 0xFFEEF1F4L
        const val OnSurfaceVariant = 0xFFA3ABB3L
        const val Outline = 0xFF78828CL
        const val Error = 0xFFE58A84L
        /**
         * The dark container family is ordered the other way round from the light one. Brightness
         * rises from Lowest (0A0D10) through Low, plain and High to Highest (343B43), and
         * SurfaceVariant again repeats Highest.
         */
        const val SurfaceContainer = 0xFF1F242AL
        const val SurfaceContainerLow = 0xFF1A1E23L
        const val SurfaceContainerHigh = 0xFF2A3037L
        const val SurfaceContainerHighest = 0xFF343B43L
        const val SurfaceContainerLowest = 0xFF0A0D10L
        const val SurfaceVariant = 0xFF343B43L
        const val AccentText = 0xFF9DB6CEL
    }

    /**
     * Light colours named by use rather than by role. Most repeat AppStandardLight literals:
     * BrandPrimary is Primary, BrandSecondary is Secondary, BrandContainer is PrimaryContainer,
     * SurfaceBase is Background, BorderControl is Outline and BorderDivider is SurfaceVariant. A
     * change in one object is not carried to the other.
     */
    object ColorLight {
        const val BrandPrimary = 0xFF14171AL
        const val BrandSecondary = 0xFF565E66L
        const val BrandContainer = 0xFFE3E9F0L
        const val SurfaceBase = 0xFFFAFBFCL
        const val SurfaceChat = 0xFFF1F3F5L
        const val SurfacePane = 0xFFFFFFFFL
        const val SurfaceStage = 0xFFF1F3F5L
        const val SurfaceList = 0xFFFFFFFFL
        const val SurfaceBubble = 0xFFFFFFFFL
        /**
         * SurfaceMine, SurfaceNavActive and FocusRing all equal BrandPrimary (14171A).
         * SurfaceTheirs, SurfaceBubble and SurfaceRaised are white.
         */
        const val SurfaceMine = 0xFF14171AL
        const val SurfaceTheirs = 0xFFFFFFFFL
        const val SurfaceCard = 0xFFF1F3F5L
        const val SurfaceNav = 0xFFECEFF2L
        const val SurfaceRaised = 0xFFFFFFFFL
        const val SurfaceControlDisabled = 0xFFE6EAEEL
        /**
         * Opaque black, the same value in both modes.
         */
        const val SurfaceShadow = 0xFF000000L
        const val SurfaceNavActive = 0xFF14171AL
        const val SurfaceRowSelected = 0xFFE3E9F0L
        const val SurfaceRowHover = 0xFFECEFF2L
        const val TextPrimary = 0xFF14171AL
        const val TextSecondary = 0xFF565E66L
        /**
         * TextInert (626262) has no counterpart in AppStandardLight; its value appears nowhere
         * else in this object.
         */
        const val TextInert = 0xFF626262L
        const val TextNav = 0xFF565E66L
        /**
         * TextNavActive equals TextOnBrand (FAFBFC), the light text used on the dark
         * SurfaceNavActive.
         */
        const val TextNavActive = 0xFFFAFBFCL
        /**
         * TextError and StatusOffline both equal AppStandardLight.Error (A5342D).
         */
        const val TextError = 0xFFA5342DL
        const val TextOnBrand = 0xFFFAFBFCL
        const val TextOnBrandSecondary = 0xFFFAFBFCL
        const val TextOnBrandContainer = 0xFF14171AL
        const val BorderControl = 0xFF8A939CL
        const val BorderDivider = 0xFFDFE4E9L
        const val FocusRing = 0xFF14171AL
        const val StatusOffline = 0xFFA5342DL
    }

    /**
     * Dark colours with the same 32 member names as ColorLight, in the same order, so the two
     * objects can be swapped name for name.
     */
    object ColorDark {
        const val BrandPrimary = 0xFFEEF1F4L
        const val BrandSecondary = 0xFFA3ABB3L
        const val BrandContainer = 0xFF27313BL
        /**
         * SurfaceBase and SurfacePane share the page colour 0F1215, which is also TextOnBrand and
         * TextNavActive in this object.
         */
        const val SurfaceBase = 0xFF0F1215L
        const val SurfaceChat = 0xFF1B2026L
        const val SurfacePane = 0xFF0F1215L
        const val SurfaceStage = 0xFF14181CL
        const val SurfaceList = 0xFF12161AL
        const val SurfaceBubble = 0xFF2A3037L
        /**
         * The inverse of light mode: SurfaceMine is the light BrandPrimary (EEF1F4) on a dark
         * page, and TextOnBrand is dark.
         */
        const val SurfaceMine = 0xFFEEF1F4L
        const val SurfaceTheirs = 0xFF2A3037L
        const val SurfaceCard = 0xFF1A1E23L
        const val SurfaceNav = 0xFF1F242AL
        const val SurfaceRaised = 0xFF1F242AL
        const val SurfaceControlDisabled = 0xFF2A3037L
        const val SurfaceShadow = 0xFF000000L
        const val SurfaceNavActive = 0xFFEEF1F4L
        const val SurfaceRowSelected = 0xFF27313BL
        const val SurfaceRowHover = 0xFF1F242AL
        const val TextPrimary = 0xFFEEF1F4L
        const val TextSecondary = 0xFFA3ABB3L
        /**
         * TextInert (9A9CA6) is again a value found only here.
         */
        const val TextInert = 0xFF9A9CA6L
        const val TextNav = 0xFFA3ABB3L
        const val TextNavActive = 0xFF0F1215L
        /**
         * TextError and StatusOffline both equal AppStandardDark.Error (E58A84).
         */
        const val TextError = 0xFFE58A84L
        const val TextOnBrand = 0xFF0F1215L
        const val TextOnBrandSecondary = 0xFF0F1215L
        const val TextOnBrandContainer = 0xFFEEF1F4L
        const val BorderControl = 0xFF78828CL
        const val BorderDivider = 0xFF343B43L
        const val FocusRing = 0xFFEEF1F4L
        const val StatusOffline = 0xFFE58A84L
    }

    /**
     * String identifiers rather than display text; the only entry point listed is "nav".
     */
    val SettingsLayoutEntryPoints: List<String> = listOf(
        "nav"
    )
    /**
     * Six section identifiers, with "logout" last. Since listOf keeps the written order, anyone
     * reading this list gets the sections in exactly this sequence.
     */
    val SettingsLayoutSections: List<String> = listOf(
        "account",
        "app",
        "update",
        "support",
        "about",
        "logout"
    )
    /**
     * Account field identifiers in display order. Four of the five, all except avatar, match key
     * suffixes of common.settings.account.*. The avatar texts sit under account.photo* in copy.
     */
    val SettingsLayoutAccountFields: List<String> = listOf(
        "avatar",
        "name",
        "loginId",
        "email",
        "org"
    )
    /**
     * A fixed true flag; like the other const flags it is inlined wherever it is read.
     */
    const val SettingsLayoutAccountSelfOnly = true
    /**
     * emptyList returns an immutable empty list, so iterating it visits nothing.
     */
    val SettingsLayoutUpdateSwitches: List<String> = emptyList()
    /**
     * Manual reconnect is off and automatic reconnect is on. This agrees with
     * common.connection.status.offline, whose text says the connection resumes by itself.
     */
    const val SettingsLayoutManualReconnectButton = false
    const val SettingsLayoutAutoReconnect = true
    val SettingsLayoutSupportEntries: List<String> = listOf(
        "report"
    )
    /**
     * Logout confirmation is on; its title and message texts are
     * common.account.logout.confirm.title and .message.
     */
    const val SettingsLayoutLogoutConfirm = true
    /**
     * A single em dash character, kept as a const String.
     */
    const val SettingsLayoutAccountEmptyMark = "—"
    /**
     * Settings sizes in Dp. The 48 target equals LayoutMinTargetPx, and the card radius of 12
     * equals ShapeRadiusCardPx and AppStandardShapeCard.
     */
    const val SettingsStdMinTargetDp = 48
    const val SettingsStdSidePaddingDp = 16
    const val SettingsStdCardRadiusDp = 12
    const val SettingsStdCardGapDp = 12
    /**
     * A home row of 72 is 18 spacing units and stays above the 48 minimum target.
     */
    const val LayoutHomeRowMinHeightPx = 72
    /**
     * Used as a cap, this would hold a count of 150 to 99.
     */
    const val LayoutUnreadBadgeMax = 99
    /**
     * The mid column cap (560) is wider than the desktop column cap (420).
     */
    const val LayoutMidColumnMaxPx = 560
    const val LayoutDesktopColumnMaxPx = 420
    /**
     * 15000 milliseconds is 15 seconds. The constant is an Int, so code that needs a Long duration
     * must convert it.
     */
    const val LayoutStartingTimeoutMs = 15000
    /**
     * Equals the 364 key-value pairs written in copy. Nothing here checks it, so adding or
     * removing a copy key needs a matching change here. A repeated key would leave copy.size
     * smaller than this number.
     */
    const val CopyCount = 364
    /**
     * Fifteen fragments, all lowercase ASCII, two of them numeric status codes. A check against
     * mixed-case text would only match after that text is lowercased.
     */
    val forbiddenGlobal: List<String> = listOf(
        "http",
        "www.",
        "error=",
        "error_description",
        "access_denied",
        "invalid_grant",
        "issuer",
        "slice",
        "todo",
        "tbd",
        "token",
        "cookie",
        "localhost",
        "500",
        "401"
    )
    /**
     * Nine fragments, mostly Korean, plus the English "ttl" and "refresh token". The last two
     * entries also make up forbiddenPermanent.
     */
    val forbiddenSession: List<String> = listOf(
        "분 남",
        "초 남",
        "자동으로 로그아웃",
        "곧 만료",
        "잠시 후 로그아웃",
        "ttl",
        "refresh token",
        "만료되었습니다",
        "폐기되었습니다"
    )
    /**
     * Repeats the last two entries of forbiddenSession as separate literals, so editing one list
     * does not change the other.
     */
    val forbiddenPermanent: List<String> = listOf(
        "만료되었습니다",
        "폐기되었습니다"
    )
    /**
     * A Korean word for "yesterday", kept outside copy and common, so a lookup in either map does
     * not find it.
     */
    const val FormatYesterday = "어제"
}
