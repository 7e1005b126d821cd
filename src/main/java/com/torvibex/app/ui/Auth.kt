/*
 * Builds the sign-in screen in Compose and sends the typed credentials to Cloud. The password tab
 * calls Cloud.login, stores the returned token through AuthState, then runs a second login whose
 * token goes into Store before profile data is applied through SessionState. The e-mail tab first
 * asks Cloud.sendCode for a code, then exchanges it through Cloud.verifyCode. A browser login is
 * opened from Cloud.qqLoginUrl. All form state sits in remembered locals of LoginScreen, and
 * TorvibexField is the shared single-line input used by both tabs.
 */
package com.torvibex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.Cloud
import com.torvibex.app.Store
import com.torvibex.app.net.ClientMeta
import kotlinx.coroutines.delay

/** Sign-in screen: password or e-mail code tabs, plus QQ web login. */
@Composable
fun LoginScreen(onSuccess: () -> Unit = {}) {
    val ctx = LocalContext.current
    // The active tab picks which fields and which branch of the primary button are used; fields of
    // both tabs keep their values across switches because each has its own state.
    var tab by remember { mutableIntStateOf(0) } // 0=password, 1=email-code
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // error and info are separate slots that can show at once; each action clears the one it may
    // replace before starting.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Seconds left before another code can be requested; 0 means sending is allowed.
    var countdown by remember { mutableIntStateOf(0) }

    // Keyed on countdown, so each decrement restarts the effect: 60 ticks down to 0 in about sixty
    // one-second steps, and at 0 the effect does nothing until a send sets it again.
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown-- }
    }

    // Box stacks its children, so the two glow circles are drawn first and the form column is
    // painted above them.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ambient glow
        Box(
            Modifier
                .size(260.dp)
                .offset(x = (-60).dp, y = (-40).dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.16f)),
        )
        // Offsetting after align pushes this circle partly past the bottom-right corner, so only a
        // quarter-like arc shows.
        Box(
            Modifier
                .size(220.dp)
                .align(Alignment.BottomEnd)
                .offset(x = 50.dp, y = 40.dp)
                .clip(CircleShape)
                .background(Color(0xFFB9A7FF).copy(alpha = 0.18f)),
        )

        // Status and navigation bar padding keep the form clear of system bars; the trailing
        // weighted Spacer uses the remaining height.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))
            Text("Torvibex", color = ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text("登录后进入聊天、发现与设置", color = inkFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(26.dp))

            // tab pills
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(Color.White.copy(alpha = 0.72f))
                    .border(0.8.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(23.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Index i doubles as the tab value, so the label order must match the 0 and 1
                // checks in the form and the button.
                listOf("密码登录", "邮箱验证码").forEachIndexed { i, label ->
                    val sel = tab == i
                    // Each pill takes an equal half through weight(1f); its 19dp radius is the
                    // row's 23dp minus the 4dp inner padding, so the corners nest evenly.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(19.dp))
                            .background(if (sel) accent else Color.Transparent)
                            .clickable { tab = i; error = null },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (sel) Color.White else inkSoft,
                            fontSize = 13.sp,
                            fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            GlassCard(Modifier.fillMaxWidth(), radius = 26.dp) {
                Column(Modifier.padding(18.dp)) {
                    // Only the fields of the active tab are composed; the hidden tab's values stay
                    // in state but are not shown.
                    if (tab == 0) {
                        TorvibexField(value = account, onValueChange = { account = it }, hint = "邮箱或账号", keyboardType = KeyboardType.Email)
                        Spacer(Modifier.height(10.dp))
                        TorvibexField(value = password, onValueChange = { password = it }, hint = "密码", password = true, imeAction = ImeAction.Done)
                    } else {
                        TorvibexField(value = email, onValueChange = { email = it }, hint = "邮箱", keyboardType = KeyboardType.Email)
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) {
                                TorvibexField(value = code, onValueChange = { code = it }, hint = "验证码", keyboardType = KeyboardType.Number, imeAction = ImeAction.Done)
                            }
                            Spacer(Modifier.width(8.dp))
                            // Sending needs no running countdown, no request in flight and an
                            // address that merely contains "@"; "a@" passes this check.
                            val canSend = countdown == 0 && !loading && email.contains("@")
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (canSend) accent.copy(alpha = 0.12f) else accent.copy(alpha = 0.25f))
                                    .clickable(enabled = canSend) {
                                        // loading is shared with the primary button, so a send in
                                        // progress also disables login.
                                        loading = true; error = null
                                        Cloud.sendCode(email) { r ->
                                            loading = false
                                            // Starting at 60 drives the LaunchedEffect above and
                                            // shows the remaining seconds in place of the label.
                                            r.onSuccess { countdown = 60; info = "验证码已发送，检查邮箱" }
                                            r.onFailure { error = "发送失败：${it.message}" }
                                        }
                                    }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                            ) {
                                Text(if (countdown > 0) "${countdown}s" else "发送验证码", color = accent, fontSize = 11.5.sp)
                            }
                        }
                    }

                    // Both messages can stack, error first, when an action sets one without
                    // clearing the other.
                    error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = danger, fontSize = 11.5.sp) }
                    info?.let { Spacer(Modifier.height(10.dp)); Text(it, color = accent, fontSize = 11.5.sp) }

                    Spacer(Modifier.height(16.dp))

                    // primary action
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(if (loading) accent.copy(alpha = 0.5f) else accent)
                            .clickable(enabled = !loading) {
                                // Clearing both messages first ensures only results of this
                                // attempt are shown.
                                error = null; info = null
                                if (tab == 0) {
                                    // Validation stops before loading is set, so a blank field
                                    // leaves the button enabled.
                                    if (account.isBlank() || password.isBlank()) { error = "账号和密码都要填"; return@clickable }
                                    loading = true
                                    // loading stays true on success here and is cleared only at
                                    // the end of the follow-up chain, keeping the button disabled
                                    // until the profile step finishes.
                                    Cloud.login(account, password) { r ->
                                        r.onSuccess { jwt ->
                                            AuthState.set(jwt, account.trim())
                                            // The account is trimmed for the second login but the
                                            // password is passed as typed, the same as in the
                                            // first call.
                                            Cloud.businessLogin(account.trim(), password) { tr ->
                                                tr.onSuccess { businessToken ->
                                                    Store.cloudToken = businessToken
                                                    // This request is not awaited; its result lands in
                                                    // Store whenever it returns, possibly after
                                                    // onSuccess has already run.
                                                    Cloud.myKey(businessToken) { kr -> kr.onSuccess { Store.cloudApiKey = it } }
                                                    // onSuccess runs whether or not the profile request
                                                    // succeeds; only a successful result is applied
                                                    // through SessionState.
                                                    Cloud.me(businessToken) { mr ->
                                                        loading = false
                                                        mr.onSuccess { v ->
                                                            SessionState.apply(v)
                                                        }
                                                        onSuccess()
                                                    }
                                                }
                                                // A failed second login still completes sign-in,
                                                // since the token from the first login was already
                                                // stored.
                                                tr.onFailure { loading = false; onSuccess() }
                                            }
                                        }
                                        // Only a failure of the first login keeps the user on this
                                        // screen with a message.
                                        r.onFailure { loading = false; error = "登录失败：${it.message}" }
                                    }
                                } else {
                                    // Uses the same loose "@" test as the send button, plus a
                                    // non-blank code.
                                    if (!email.contains("@") || code.isBlank()) { error = "邮箱和验证码都要填"; return@clickable }
                                    loading = true
                                    Cloud.verifyCode(email, code) { r ->
                                        loading = false
                                        // The address is trimmed for AuthState, while the
                                        // untrimmed address was sent to verifyCode.
                                        r.onSuccess { jwt -> AuthState.set(jwt, email.trim()); onSuccess() }
                                        r.onFailure { error = "登录失败：${it.message}" }
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(if (loading) "登录中…" else "登录", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }

                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The two weighted rules split the width left after the centered label,
                        // forming a divider on each side of it.
                        Box(Modifier.weight(1f).height(1.dp).background(ink.copy(alpha = 0.06f)))
                        Text("或", modifier = Modifier.padding(horizontal = 8.dp), color = inkFaint, fontSize = 10.5.sp)
                        Box(Modifier.weight(1f).height(1.dp).background(ink.copy(alpha = 0.06f)))
                    }
                    Spacer(Modifier.height(14.dp))

                    // QQ OAuth — opens the browser.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .clip(RoundedCornerShape(23.dp))
                            .background(Color(0xFF12B7F5).copy(alpha = 0.12f))
                            .border(0.8.dp, Color(0xFF12B7F5).copy(alpha = 0.28f), RoundedCornerShape(23.dp))
                            .clickable {
                                error = null
                                // Any exception from building the URL or starting the view
                                // activity, such as no app handling it, becomes an error message
                                // instead of a crash.
                                runCatching {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Cloud.qqLoginUrl())))
                                }.onFailure { error = "打不开浏览器：${it.message}" }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("QQ 登录（网页授权）", color = Color(0xFF0E8FC4), fontSize = 13.5.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "QQ 授权完成后会自动回到 App，登录状态会保留。",
                        modifier = Modifier.fillMaxWidth(),
                        color = inkFaint, fontSize = 10.5.sp, textAlign = TextAlign.Center,
                    )
                }
            }

            // Pushes the version line to the bottom of the column however tall the card is.
            Spacer(Modifier.weight(1f))
            Text(
                "v${ClientMeta.versionLabel(ctx)} · 登录后才会进入内容区",
                color = inkFaint, fontSize = 10.sp,
                modifier = Modifier.padding(bottom = 18.dp),
            )
        }
    }
}

/**
 * Draws a rounded single-line input whose hint text shows only while the value is empty; the
 * caller owns the text and must write it back in onValueChange, or the field will not change.
 * password only masks what is shown, the raw value still reaches the callback, and imeAction
 * defaults to Next.
 */
@Composable
internal fun TorvibexField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.86f))
            .border(0.8.dp, ink.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint is drawn before the text field in the same Box, so it sits under the cursor
        // area and disappears with the first character.
        if (value.isEmpty()) Text(hint, color = inkFaint, fontSize = 13.5.sp)
        // fillMaxWidth lets taps anywhere across the padded box reach the field rather than only
        // the typed text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ink, fontSize = 13.5.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}
