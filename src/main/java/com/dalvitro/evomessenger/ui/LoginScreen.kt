/*
 * Renders the login card purely from the given LoginState and realm list, leaving ordering,
 * selection, chip and button visibility, busy state, privacy URL and version text to LoginModel.
 * The only local state is the realm id the user tapped, which survives recreation; the selected
 * realm is derived from it again on every recomposition. Button taps go through the private login
 * and signup helpers, which in ERROR_RETURN call onRetry before handing the realm id to onPick or
 * onSignup. The footer opens the privacy URL in an external activity, or shows a disabled notice
 * when there is none.
 */
package com.dalvitro.evomessenger.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.R
import com.dalvitro.evomessenger.auth.LoginState
import com.dalvitro.evomessenger.auth.Realm
import com.dalvitro.evomessenger.design.Copy

/** 로그인 화면. 상태값만 받아 렌더한다. */
@Composable
fun LoginScreen(
    state: LoginState,
    realms: List<Realm>,
    onPick: (String) -> Unit,     // 로그인 버튼: 선택 realm
    onRetry: () -> Unit,
    onSignup: (String) -> Unit = {},   // 가입 버튼: 선택 realm
    afterSignup: Boolean = false,      // true면 CHOICE 상태에서 가입 후 안내문 표시.
    // 푸터 privacy 링크 URL(개인/조직). LoginModel.privacyUrl 결과가 null이면 비활성 문구로 표시.
    privacyPersonal: String = "https://personal-docs.example/privacy/",
    privacyOrg: String = "https://org-docs.example/privacy/",
) {
    // Read here because the footer's clickable lambda is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // Recomputed on each recomposition; the chip order and the selection both come from this list.
    val ordered = LoginModel.orderedRealms(realms)
    // Holds the realm id as a String rather than a Realm, so rememberSaveable can keep it across
    // configuration changes and process recreation.
    var picked by rememberSaveable { mutableStateOf<String?>(null) }   // 초기값 null: 자동 선택 없음
    // May be null; both button lambdas guard with selected?.let, so a tap with nothing selected
    // does nothing.
    val selected = LoginModel.selected(ordered, picked)
    // A single flag gates chip enablement, the login button's enabled state and whether the signup
    // button appears at all.
    val canPick = LoginModel.canPick(state, selected)

    // Centers the card on screen with an outer margin of four space units.
    Box(
        modifier = Modifier.fillMaxSize().padding(spaceUnit * 4),
        contentAlignment = Alignment.Center,
    ) {
        // Fills narrow screens but caps the card at 400.dp on wide ones.
        Surface(
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
            tonalElevation = 0.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = spaceUnit * 6, vertical = spaceUnit * 8),
                verticalArrangement = Arrangement.spacedBy(spaceUnit * 3),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 원형 마스크 로고 64.dp — 런처 아이콘 background·foreground 2레이어.
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The background layer is drawn first, so the foreground Image below paints
                    // over it; the parent's CircleShape clip masks both.
                    Image(
                        painter = painterResource(R.drawable.ic_launcher_background),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                    )
                    Image(
                        painter = painterResource(R.drawable.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                    )
                }
                // 타이틀·서브타이틀 = Copy.t()
                Text(Copy.t("app.title"), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                // The subtitle is drawn in the theme's secondary text color so it reads as weaker
                // than the title.
                Text(Copy.t("common.login.subtitle"), color = EvoTheme.extra.textSecondary, textAlign = TextAlign.Center)

                // realm chip — LoginModel.showsChips 일 때만
                if (LoginModel.showsChips(state, ordered)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(spaceUnit * 2, Alignment.CenterHorizontally),
                    ) {
                        // Tapping a chip writes its realm id into picked, which recomposes the
                        // screen and moves selected to that realm.
                        ordered.forEach { r ->
                            FilterChip(
                                selected = selected?.realm == r.realm,
                                onClick = { picked = r.realm },
                                label = { Text(LoginModel.chipLabel(r)) },
                                enabled = canPick,
                            )
                        }
                    }
                }

                // 상태별 부가 카피
                when (state) {
                    // SESSION_CHECK and STARTING share the working text, CHOICE adds text only
                    // when afterSignup is true, and AUTHENTICATED adds nothing.
                    LoginState.SESSION_CHECK -> StatusText(Copy.t("common.login.working"))
                    LoginState.NO_REALM -> AlertText(Copy.t("common.login.noRealm"))
                    LoginState.SERVER_UNREACHABLE -> AlertText(Copy.t("common.login.error.unreachable"))
                    LoginState.CHOICE -> if (afterSignup) StatusText(Copy.t("common.login.afterSignup"))
                    LoginState.AUTHENTICATED -> Unit
                    LoginState.STARTING -> StatusText(Copy.t("common.login.working"))
                    LoginState.ERROR_RETURN -> AlertText(Copy.t("common.login.error.generic"))
                }

                // 기본 버튼 — canPick 아니면 disabled. busy면 spinner.
                if (LoginModel.showsButton(state)) {
                    // The click goes through login(), so in ERROR_RETURN the retry callback fires
                    // before the pick.
                    PrimaryButton(
                        text = Copy.t("common.login.button"),
                        onClick = { selected?.let { login(state, onRetry, onPick, it) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canPick,
                    )
                    // The spinner appears under the button while busy; the button itself stays
                    // visible, enabled or not according to canPick.
                    if (LoginModel.busy(state)) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                }

                // 가입 버튼 — 선택 realm으로 onSignup.
                if (canPick && LoginModel.showSignup(selected)) {
                    // Shown only when picking is allowed and LoginModel.showSignup accepts the
                    // current selection; the click goes through signup() for the same retry
                    // handling.
                    GhostButton(
                        text = Copy.t("common.login.signup"),
                        onClick = { selected?.let { signup(state, onRetry, onSignup, it) } },
                    )
                }

                // 푸터 = 앱 버전 + privacy 링크. 클릭 시 시스템 브라우저로 연다;
                //   privacy가 null이면 `common.settings.about.privacyPending` 비활성 문구.
                Spacer(Modifier.height(spaceUnit))
                // LoginModel.privacyUrl picks between the personal and organization URLs; a null
                // result switches the footer to the disabled notice.
                val privacy = LoginModel.privacyUrl(privacyPersonal, privacyOrg)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The version string passed here is a fixed literal, and the trailing
                    // separator always precedes the privacy entry.
                    Text(
                        text = "${LoginModel.versionText("0.9.1-dev.565")} · ",
                        style = MaterialTheme.typography.labelMedium,
                        color = EvoTheme.extra.textSecondary,
                    )
                    if (privacy != null) {
                        Text(
                            text = Copy.t("common.about.privacy"),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable {
                                // If no activity can handle the URI, startActivity throws (for
                                // example ActivityNotFoundException); runCatching swallows it, so
                                // the tap does nothing instead of crashing. FLAG_ACTIVITY_NEW_TASK
                                // lets the start work even when the context is not an Activity.
                                runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(privacy)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                            },
                        )
                    } else {
                        // This fallback is plain, non-clickable text that appends the pending
                        // label to the privacy label.
                        Text(
                            text = "${Copy.t("common.about.privacy")} (${Copy.t("common.settings.about.privacyPending")})",
                            style = MaterialTheme.typography.labelMedium,
                            color = EvoTheme.extra.textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * In ERROR_RETURN, onRetry runs and then onPick runs in the same tap; in every other state only
 * onPick runs, with the realm's id string.
 */
private fun login(state: LoginState, onRetry: () -> Unit, onPick: (String) -> Unit, realm: Realm) {
    if (state == LoginState.ERROR_RETURN) onRetry()
    onPick(realm.realm)
}

/**
 * Mirrors login(): in ERROR_RETURN, onRetry runs before onSignup, and both get the same realm id.
 */
private fun signup(state: LoginState, onRetry: () -> Unit, onSignup: (String) -> Unit, realm: Realm) {
    if (state == LoginState.ERROR_RETURN) onRetry()
    onSignup(realm.realm)
}
