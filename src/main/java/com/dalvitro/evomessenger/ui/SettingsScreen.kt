/*
 * Renders the settings screen as a scrolling column: a top row with back button, title and version
 * line, then one card for each section in the order SettingsModel.sections returns. Update
 * handling takes one of two paths. With an UpdateService, UpdateCard checks, downloads and
 * installs, moving between UpdateUiState values as SettingsModel.afterCheck and afterDownload
 * decide. With only an UpdateNotice, NoticeCard checks and opens a destination without installing.
 * Both cards re-run their check by bumping a round counter that keys a LaunchedEffect, and their
 * notify switches read rememberNotifyPermission, which re-reads the runtime permission on every
 * resume.
 */
package com.dalvitro.evomessenger.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalvitro.evomessenger.chat.ConnState
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.update.DownloadResult
import com.dalvitro.evomessenger.update.UpdateCheck
import com.dalvitro.evomessenger.update.UpdatePrefs
import com.dalvitro.evomessenger.update.UpdateService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 설정 화면 — 상단 줄과 [SettingsModel.sections]가 고른 섹션 카드들.
 * 카드·스위치·버튼은 공통 컴포넌트를 쓴다.
 */
@Composable
fun SettingsScreen(
    update: UpdateService?,
    notice: com.dalvitro.evomessenger.update.UpdateNotice?,
    connection: ConnState,
    onLogout: suspend () -> Unit,
    onBack: () -> Unit,
    profile: AccountProfile? = null,
    onFeedback: (() -> Unit)? = null,
    onLicenses: () -> Unit = {},
    privacyPersonal: String = "https://docs.example/privacy/",
    privacyOrg: String = "https://org-docs.example/privacy/",
    // 프로필 스냅샷 최초 로드 상태.
    profileLoading: Boolean = false,
    profileFailed: Boolean = false,
    onRetryProfile: () -> Unit = {},
    // 로컬 사진 모델.
    photo: AvatarPhotoModel? = null,
) {
    // update·notice 가 모두 없으면 고정 버전 문자열을 쓴다.
    val installedVersion = update?.installedVersion ?: notice?.installedVersion ?: "0.9.1-dev.565"
    // versionLines returns a pair: the first part is the short line shown in the top row, and the
    // second is the build line handed to AboutCard.
    val (versionLine, buildLine) = SettingsModel.versionLines(installedVersion, 565)
    // The update section is requested when either source exists, and the support section only when
    // a feedback callback is given. If both update sources are null, the UPDATE branch below draws
    // nothing.
    val sections = SettingsModel.sections(
        updateVisible = update != null || notice != null,
        supportVisible = onFeedback != null,
    )
    // Read here because openUrl below is remembered against this context.
    val context = LocalContext.current
    // 계정 realm 에 따라 정책 문서 링크를 고른다. 분기는 [SettingsLayout.privacyUrlFor]가 쥔다.
    val privacyUrl = SettingsLayout.privacyUrlFor(profile?.realm, privacyPersonal, privacyOrg)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 상단 줄: 뒤로 · 제목 · 버전.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(Copy.t("common.settings.back"), onBack)
            Text(Copy.t("common.settings.title"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // 버전은 토큰 textSecondary 로 표시한다.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                Text(versionLine, color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Cards appear in the order of the sections list, and a section missing from the list is
        // simply not drawn.
        sections.forEach { s ->
            when (s) {
                SettingsModel.Section.ACCOUNT -> AccountCard(profile, profileLoading, profileFailed, onRetryProfile, photo)
                SettingsModel.Section.APP -> ConnectionCard(connection)
                SettingsModel.Section.UPDATE -> {
                    // update 가 없으면 알림 전용 카드, 둘 다 없으면 카드 생략.
                    if (update != null) UpdateCard(update, installedVersion)
                    else if (notice != null) NoticeCard(notice, installedVersion)
                }
                SettingsModel.Section.SUPPORT -> SupportCard(onFeedback)
                SettingsModel.Section.ABOUT -> {
                    // Remembering on context reuses one lambda across recompositions until the
                    // context changes. runCatching swallows startActivity failures, such as no app
                    // handling the URI, so a bad link does nothing. FLAG_ACTIVITY_NEW_TASK lets
                    // the intent start even when the context is not an Activity.
                    val openUrl: (String) -> Unit = remember(context) {
                        { url ->
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    }
                    AboutCard(versionLine, buildLine, privacyUrl, onLicenses, openUrl)
                }
                // The suspend logout callback is passed through unchanged; LogoutRow decides how
                // to run it.
                SettingsModel.Section.LOGOUT -> LogoutRow(onLogout)
            }
        }
    }
}

/**
 * 알림 권한의 런타임 상태. 거부되면 스위치를 켜 둬도 알림이 오지 않는다.
 *
 * 33 미만은 설치 시 부여되므로 항상 허용으로 본다.
 */
@Composable
private fun rememberNotifyPermission(): NotifyPermission {
    // Below API 33 this short-circuits to true without calling checkSelfPermission. On 33 and
    // above it is true only when POST_NOTIFICATIONS is currently granted.
    fun read(ctx: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    val ctx = LocalContext.current
    // The initial value is read once. After that, granted changes only through the launcher result
    // or the ON_RESUME re-read below.
    var granted by remember { mutableStateOf(read(ctx)) }
    // The request result is the user's choice in the system dialog, stored directly as the new
    // granted value.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
    }
    // 시스템 설정에서 바꿔 오면 콜백이 없다 — onResume에서 다시 읽는다.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner moves the observer to it. Removing the observer
    // on dispose stops it from firing after this composable leaves.
    DisposableEffect(lifecycle) {
        val o = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) granted = read(ctx)
        }
        lifecycle.lifecycle.addObserver(o)
        onDispose { lifecycle.lifecycle.removeObserver(o) }
    }
    // Launching returns at once; the outcome arrives later through the launcher callback above,
    // not through ask.
    val ask = remember(launcher) { { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) } }
    return NotifyPermission(granted, ask)
}

/**
 * 알림 전용 카드 — 검사하고 목적지를 연다. 설치는 하지 않는다.
 * 카드 뼈대는 [SectionCard]가 쥔다.
 */
@Composable
private fun NoticeCard(notice: com.dalvitro.evomessenger.update.UpdateNotice, version: String) {
    // A null value means a check is in progress; both the status text and the check button read
    // that.
    var ui by remember { mutableStateOf<com.dalvitro.evomessenger.update.NoticeState?>(null) }
    // Local copy of the stored wish. It is updated together with notice.setNotify so the switch
    // moves on tap without re-reading the notice.
    var wants by remember { mutableStateOf(notice.notifyWanted()) }
    var round by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    val perm = rememberNotifyPermission()

    // Round 0 runs on first composition. Each increment cancels a check still running and starts a
    // new one.
    LaunchedEffect(round) {
        // Clearing first makes noticeUi report CHECKING and disables the check button until the
        // result lands.
        ui = null  // 검사 중에는 상태를 비운다.
        ui = try {
            withContext(Dispatchers.IO) { notice.check() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            com.dalvitro.evomessenger.update.NoticeState.Failed
        }
    }

    SectionCard(Copy.t("common.update.title")) {
        Text(
            Copy.t("common.update.current", "v" to version),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        // noticeUi maps the nullable NoticeState to a display state. Any result other than the
        // three named ones is shown as a failed check.
        when (SettingsModel.noticeUi(ui)) {
            UpdateUiState.CHECKING -> StatusText(Copy.t("common.update.checking"))
            UpdateUiState.LATEST -> StatusText(Copy.t("common.update.upToDate"))
            UpdateUiState.AVAILABLE -> {
                // This cast holds only while noticeUi maps AVAILABLE from an Available state; any
                // other state would throw here. A null label is shown as an empty string.
                val a = ui as com.dalvitro.evomessenger.update.NoticeState.Available
                StatusText(Copy.t(com.dalvitro.evomessenger.update.ReleaseNoticeLogic.availableCopyKey(a), "버전" to (a.label ?: "")))
                PrimaryButton(
                    Copy.t(com.dalvitro.evomessenger.update.ReleaseNoticeLogic.actionCopyKey(notice.kind)),
                    onClick = { notice.open(ctx) }, modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> AlertText(Copy.t("common.update.failed"))
        }
        // Disabled while ui is null, so a second check cannot start before the first finishes.
        GhostButton(Copy.t("common.update.check"), onClick = { round++ }, enabled = ui != null)

        // The checked value is derived from UpdatePrefs built only from wants. The other
        // preference fields are left at their defaults, so only the notify switch reflects real
        // state.
        SettingsModel.noticeSwitches.forEach { kind ->
            SwitchRow(
                label = Copy.t(kind.labelKey), hint = Copy.t(kind.hintKey),
                checked = SettingsModel.isOn(kind, UpdatePrefs(notify = wants), Build.VERSION.SDK_INT, perm.granted),
                icon = SettingsLayout.iconOf(kind),
                onChange = { on ->
                    val next = SettingsModel.onNotifyToggle(on, Build.VERSION.SDK_INT, perm.granted)
                    wants = next.wants
                    notice.setNotify(next.wants)
                    if (next.requestPermission) perm.ask()
                },
            )
        }
        // showNotifyBlocked combines the wish, SDK level and grant state. For example, wanting
        // notifications on API 33+ without the grant shows the warning.
        if (SettingsModel.showNotifyBlocked(wants, Build.VERSION.SDK_INT, perm.granted)) {
            AlertText(Copy.t("settings.notifyBlocked"))
        }
    }
}

/**
 * 업데이트 카드. 검사~다운로드~설치 단계는 [UpdateUiState]로 나타내고,
 * 단계 전이는 [SettingsModel.afterCheck]·[SettingsModel.afterDownload]가 정한다.
 */
@Composable
private fun UpdateCard(update: UpdateService, version: String) {
    // Starts at CHECKING because the LaunchedEffect below begins a check on first composition.
    var ui by remember { mutableStateOf(UpdateUiState.CHECKING) }
    // The last Available result. It is kept across later failed or up-to-date checks, so an
    // earlier target stays downloadable.
    var available by remember { mutableStateOf<UpdateCheck.Available?>(null) }
    // 받아 둔 APK — [설치하고 다시 시작]이 같은 파일을 쓴다.
    var verified by remember { mutableStateOf<DownloadResult.Verified?>(null) }
    // Holds localized text, not a key. It is only overwritten when afterDownload supplies a key;
    // otherwise the previous text stays.
    var failReason by remember { mutableStateOf("") }
    // 스위치가 보이는 상태와 묶이도록 로컬 사본을 둔다.
    var prefs by remember { mutableStateOf(update.prefs()) }
    var round by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val perm = rememberNotifyPermission()

    // 받을 대상이 있으면 다운로드하고, 실패 사유는 failReason에 남긴다.
    fun download(byUser: Boolean) {
        // With no target, download returns at once and ui is left unchanged.
        val avail = available ?: return
        ui = UpdateUiState.DOWNLOADING
        // Runs in the composition scope, so it is cancelled if the card leaves the screen. It is
        // not tied to round, which is why the check button is disabled while downloading.
        scope.launch {
            val r = try {
                withContext(Dispatchers.IO) { update.download(avail) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DownloadResult.Failed
            }
            // afterDownload takes the result, current prefs and whether the user started it. It
            // returns the next ui, an optional failure-reason key, and whether to install
            // immediately.
            val step = SettingsModel.afterDownload(r, prefs, byUser)
            ui = step.ui
            step.failReasonKey?.let { failReason = Copy.t(it) }
            // The file is kept even when installNow is false, so the DOWNLOADED button installs
            // the same verified file later.
            if (r is DownloadResult.Verified) {
                verified = r
                if (step.installNow) update.install(r)
            }
        }
    }

    // 자동 설치 토글은 수신 경로를 직접 다시 분기하지 않는다 — 상태만 바꾸고, 다음 다운로드가
    // [SettingsModel.afterDownload]로 정책에 따라 움직일 때 그 변화가 닿는다.
    fun change(kind: SettingsModel.SwitchKind, on: Boolean) {
        // Local prefs change first so the switch reflects the tap at once; the service is updated
        // after. For NOTIFY, the stored value is whatever onNotifyToggle returns as wants.
        prefs = SettingsModel.with(prefs, kind, on)
        when (kind) {
            SettingsModel.SwitchKind.AUTO_DOWNLOAD -> update.setAutoDownload(on)
            SettingsModel.SwitchKind.AUTO_INSTALL -> update.setAutoInstall(on)
            SettingsModel.SwitchKind.NOTIFY -> {
                val next = SettingsModel.onNotifyToggle(on, Build.VERSION.SDK_INT, perm.granted)
                update.setNotify(next.wants)
                if (next.requestPermission) perm.ask()
            }
        }
    }

    // Same round-keyed pattern as NoticeCard. Incrementing round cancels any running check and
    // restarts from CHECKING.
    LaunchedEffect(round) {
        ui = UpdateUiState.CHECKING
        val r = try {
            withContext(Dispatchers.IO) { update.check() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UpdateCheck.Failed
        }
        // afterCheck uses the current prefs to pick the next ui and to decide whether an automatic
        // download should begin.
        val step = SettingsModel.afterCheck(r, prefs)
        // A non-Available result keeps the previous target instead of clearing it.
        available = (r as? UpdateCheck.Available) ?: available
        ui = step.ui
        // Passing false marks the download as automatic, letting afterDownload apply the
        // auto-install policy rather than a user-initiated one.
        if (step.startDownload) download(false)
    }

    SectionCard(Copy.t("common.update.title")) {
        Text(
            Copy.t("common.update.current", "v" to version),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        when (ui) {
            UpdateUiState.CHECKING -> StatusText(Copy.t("common.update.checking"))
            UpdateUiState.LATEST -> StatusText(Copy.t("common.update.upToDate"))
            UpdateUiState.AVAILABLE -> {
                StatusText(Copy.t("common.update.available", "v" to (available?.version ?: "")))
                PrimaryButton(Copy.t("update.install"), onClick = { download(true) }, modifier = Modifier.fillMaxWidth())
            }
            UpdateUiState.CHECK_FAILED -> AlertText(Copy.t("common.update.failed"))
            UpdateUiState.DOWNLOADING -> StatusText(Copy.t("update.downloading"))
            // If no verified file is held, the tap does nothing.
            UpdateUiState.DOWNLOADED -> PrimaryButton(Copy.t("update.installRestart"), onClick = { verified?.let(update::install) }, modifier = Modifier.fillMaxWidth())
            UpdateUiState.DOWNLOAD_FAILED -> {
                AlertText(Copy.t("update.downloadFailed", "이유" to failReason))
                // Retry is a user-started download, so afterDownload sees byUser = true.
                PrimaryButton(Copy.t("update.install"), onClick = { download(true) }, modifier = Modifier.fillMaxWidth())
            }
        }
        // Blocked during checking and downloading so a new check cannot overlap either step.
        GhostButton(Copy.t("common.update.check"), onClick = { round++ },
            enabled = ui != UpdateUiState.CHECKING && ui != UpdateUiState.DOWNLOADING)

        // Every SwitchKind gets a row, and each tap goes through change so local prefs and the
        // service stay in step.
        SettingsModel.SwitchKind.entries.forEach { kind ->
            SwitchRow(
                label = Copy.t(kind.labelKey), hint = Copy.t(kind.hintKey),
                checked = SettingsModel.isOn(kind, prefs, Build.VERSION.SDK_INT, perm.granted),
                icon = SettingsLayout.iconOf(kind),
                onChange = { on -> change(kind, on) },
            )
        }
        // Uses the local prefs.notify, which change keeps in step with the switch.
        if (SettingsModel.showNotifyBlocked(prefs.notify, Build.VERSION.SDK_INT, perm.granted)) {
            AlertText(Copy.t("settings.notifyBlocked"))
        }
    }
}

/**
 * Presentational row with no state of its own: toggleable calls onChange with the negated checked
 * value on tap. The visual state changes only when the caller passes a new checked value.
 */
@Composable
private fun SwitchRow(
    label: String,
    hint: String,
    checked: Boolean,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    onChange: (Boolean) -> Unit,
) {
    // 설정 행은 라벨·hint 가 짧아 Row 가 적합. heightIn(min = 48.dp) 으로 최소 48dp 보장.
    // 안쪽 토글은 접근성·시각만 — 탭 액션은 Row 가 쥔다.
    // 아이콘이 있으면 라벨 앞에 놓는다.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = SettingsLayout.minRowDp.dp)
                .toggleable(value = checked, onValueChange = onChange, role = Role.Switch),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,  // 라벨이 곧 접근성 이름 — 장식 그림.
                Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // weight(1f) takes the remaining width, pushing the Switch to the row's end whether or not
        // an icon is present.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // A null onCheckedChange makes the Switch non-interactive, so a tap reaches only the Row's
        // toggleable and fires onChange exactly once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
