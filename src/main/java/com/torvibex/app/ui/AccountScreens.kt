/*
 * Three Compose screens drive account setup against the cloud service, using Store.cloudToken for
 * every call and SessionState for the order, fee, pay link and bind status. ActivationScreen opens
 * the pay link in an outside app. While SessionState.needPay holds, it polls the order status
 * every 3 seconds, and on the first paid result it refreshes the session and then calls
 * onActivated. BindingScreen loads bind info once and polls bind status every 4 seconds, calling
 * onBound when the status reads confirmed; its button reports the pending step and then reloads
 * the info. RemoteImage loads a bitmap off the main thread and shows a tinted placeholder until
 * the load finishes.
 */
package com.torvibex.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.Cloud
import com.torvibex.app.Store
import com.torvibex.app.net.serverUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// —— 激活 & 绑定 ———————————

private val WEB = serverUrl("https://cloud.example")

// 支付地址可能是相对路径——补上云端地址
internal fun absolute(path: String): String =
    when {
        path.startsWith("http") -> path
        // Only root-relative paths are joined to WEB, so "/pay/7" becomes WEB + "/pay/7", while
        // "pay/7" falls to the else branch and is returned as is.
        path.startsWith("/") -> WEB + path
        else -> path
    }

@Composable
fun ActivationScreen(onActivated: () -> Unit) {
    val ctx = LocalContext.current
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // This flag guards against a second refresh when several paid polls arrive before the first
    // refresh finishes, and it also switches the button label.
    var paidJustNow by remember { mutableStateOf(false) }

    // 激活 = 付款：轮询订单状态
    val order = SessionState.orderNo
    val needPay = SessionState.needPay
    // The keys are read from SessionState at composition, so a new order number or a change in
    // needPay cancels the running loop and starts a new one.
    LaunchedEffect(order, needPay) {
        val current = SessionState.orderNo
        // The effect reads the live values rather than the captured keys. It exits at once when
        // there is no order yet or no payment is required.
        if (current.isBlank() || !SessionState.needPay) return@LaunchedEffect
        // The condition is checked again after each poll is sent, so the loop stops on the next
        // pass once a session refresh clears needPay. It also stops when the screen leaves
        // composition, because the effect is cancelled at delay.
        while (SessionState.needPay) {
            delay(3000)
            Cloud.orderStatus(Store.cloudToken, current) { r ->
                if (r.isSuccess && r.getOrNull() == true && !paidJustNow) {
                    paidJustNow = true
                    // onActivated is called from the refresh callback whatever the refresh result
                    // is, once: later paid polls that land before it find paidJustNow set.
                    SessionState.refresh(Store.cloudToken) { onActivated() }
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(70.dp))
        Box(Modifier.size(68.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center) {
            Text("¥", color = accent, fontSize = 26.sp, fontWeight = FontWeight.W600)
        }
        Spacer(Modifier.height(16.dp))
        Text("激活账号", color = ink, fontSize = 24.sp, fontWeight = FontWeight.W600)
        Spacer(Modifier.height(8.dp))
        Text("开通账号后才能使用云端对话与同步。\n注意：这是账号激活，不是设备/微信绑定；绑定在下一步单独做。",
            color = inkFaint, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
        Spacer(Modifier.height(22.dp))

        GlassCard(Modifier.fillMaxWidth(), radius = 26.dp) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // 开通费用
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("开通费", color = inkFaint, fontSize = 12.5.sp)
                    val fee = SessionState.fee
                    // A blank fee shows a dash instead of an amount, so the row never reads just
                    // the currency sign.
                    Text("¥" + (if (fee.isBlank()) "—" else fee), color = ink,
                        fontSize = 20.sp, fontWeight = FontWeight.W500)
                }
                Spacer(Modifier.height(8.dp))
                // 赠送额度
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("赠送额度", color = inkFaint, fontSize = 12.5.sp)
                    // A blank gift amount is shown as 0.
                    Text("¥" + SessionState.gift.ifBlank { "0" }, color = accent, fontSize = 13.sp)
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("订单号", color = inkFaint, fontSize = 11.sp)
                    // Until an order number exists, placeholder text appears here.
                    Text(SessionState.orderNo.ifBlank { "未生成" }, color = inkFaint, fontSize = 10.5.sp)
                }
                // An error line appears only while err is non-null; both buttons clear it or
                // replace it.
                err?.let { Spacer(Modifier.height(10.dp)); Text(it, color = danger, fontSize = 11.5.sp, textAlign = TextAlign.Center) }

                Spacer(Modifier.height(18.dp))
                // 主按钮：拉起收银台（微信/支付宝），付完由轮询自动刷新。
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                    .background(if (busy) accent.copy(alpha = 0.4f) else accent)
                    .clickable(enabled = !busy) {
                        err = null
                        val url = SessionState.payUrl
                        // With no pay link from the session, nothing is launched and only the
                        // message is shown.
                        if (url.isBlank()) {
                            err = "支付通道还没配置，请联系管理员"
                        } else {
                            busy = true
                            // runCatching keeps a failed launch, such as a device with no app that
                            // can open the URI, from crashing the screen. The failure's message is
                            // shown instead.
                            runCatching {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(absolute(url))))
                            }.onFailure { err = "打不开收银台：${it.message}" }
                            // busy is set back as soon as the launch call returns, because the
                            // payment result comes from the polling loop and not from this click.
                            busy = false
                        }
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // The label changes once a poll has seen the order as paid, while the session
                    // refresh is still in progress.
                    Text(if (paidJustNow) "已支付，正在刷新…" else "去支付（微信 / 支付宝）",
                        color = Color.White, fontSize = 14.5.sp)
                }
                Spacer(Modifier.height(12.dp))
                Text("支付完成后会自动刷新；没动的话点这里", color = inkFaint, fontSize = 10.5.sp)
                Spacer(Modifier.height(6.dp))
                // 手动刷新：强制立刻重验一次激活状态
                Box(Modifier.clip(RoundedCornerShape(16.dp))
                    .background(accent.copy(alpha = 0.1f)).clickable {
                        // busy dims and disables the pay button until this refresh answers; the
                        // refresh button itself stays clickable.
                        busy = true
                        SessionState.refresh(Store.cloudToken) { r ->
                            busy = false
                            // The screen only moves on when the refresh succeeded and the session
                            // no longer requires payment. A successful refresh that still needs
                            // payment leaves the screen as it is, with no message.
                            if (r.isSuccess && !SessionState.needPay) onActivated()
                            r.exceptionOrNull()?.let { err = "刷新失败：${it.message}" }
                        }
                    }.padding(horizontal = 16.dp, vertical = 8.dp)
                ) { Text("刷新激活状态", color = accent, fontSize = 12.sp) }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("账号激活和设备绑定是两条独立链路：\n激活看 tenant.status + 开通订单；绑定看 bindStatus + 微信用户 ID。",
            color = inkFaint.copy(alpha = 0.8f), fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
fun BindingScreen(onBack: () -> Unit, onBound: () -> Unit = {}) {
    var info by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf(false) }

    // This one-time load and the polling effect below both start on first composition and run
    // concurrently.
    LaunchedEffect(Unit) {
        Cloud.bindInfo(Store.cloudToken) { r ->
            if (r.isSuccess) info = r.getOrNull()
            r.exceptionOrNull()?.let { err = it.message }
        }
    }
    // 轮询 bindStatus，变为 confirmed 即视为绑定完成
    LaunchedEffect(Unit) {
        // The loop runs until the screen leaves composition. onBound is called on each poll that
        // sees confirmed, so it may be called more than once.
        while (true) {
            delay(4000)
            Cloud.bindStatus(Store.cloudToken) { r ->
                if (r.isSuccess && r.getOrNull()?.optString("bindStatus") == "confirmed") {
                    onBound()
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TorvibexTopBar("设备绑定", onBack)
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(20.dp))
            // 状态行：已绑定 / 等待确认
            val st = (info?.optString("bindStatus") ?: "").ifBlank { SessionState.bindStatus }
            // Any status other than confirmed or pending, including an empty one, is shown as not
            // bound.
            val label = when (st) {
                "confirmed" -> "已绑定"
                "pending" -> "等待确认"
                else -> "还没绑定"
            }
            Text(label, color = if (st == "confirmed") accent else ink,
                fontSize = 20.sp, fontWeight = FontWeight.W600)
            Spacer(Modifier.height(6.dp))
            Text("绑定的是微信/设备通道，不影响账号是否激活。",
                color = inkFaint, fontSize = 11.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(18.dp))
            // 二维码：微信扫一扫 → 按网页提示发手机号
            val qr = info?.optString("qr") ?: ""
            // The QR box is drawn only when the info holds a non-blank "qr" value; otherwise a
            // hint to fetch again is shown.
            if (qr.isNotBlank()) {
                Box(Modifier.size(220.dp).clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .border(1.dp, ink.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
                    .padding(12.dp),
                    contentAlignment = Alignment.Center) {
                    RemoteImage(qr, Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(10.dp))
                Text("用微信扫码，按网页提示发一次手机号",
                    color = inkFaint, fontSize = 11.5.sp)
            } else {
                Text("没有拿到二维码，点下面重新拉取",
                    color = inkFaint, fontSize = 11.5.sp)
            }
            err?.let { Spacer(Modifier.height(10.dp)); Text(it, color = danger, fontSize = 11.5.sp) }

            Spacer(Modifier.height(18.dp))
            // 主按钮：微信里完成后点这里，通知云端进入待确认
            Box(Modifier.fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(accent.copy(alpha = if (pending) 0.4f else 1f))
                .clickable(enabled = !pending) {
                    // This disables the button until bindPending answers, which blocks duplicate
                    // submissions.
                    pending = true
                    // A bindPending failure is shown. Bind info is re-fetched either way, and
                    // errors from that fetch are not shown.
                    Cloud.bindPending(Store.cloudToken) { r ->
                        pending = false
                        // Success sets err to null, so a previous error is cleared.
                        err = r.exceptionOrNull()?.message
                        // 再拉一次状态刷新"等待确认"提示
                        Cloud.bindInfo(Store.cloudToken) { r2 -> if (r2.isSuccess) info = r2.getOrNull() }
                    }
                },
                contentAlignment = Alignment.Center) {
                Text("我已在微信里完成", color = Color.White, fontSize = 13.5.sp)
            }
            Spacer(Modifier.height(10.dp))
            Box(Modifier.clip(RoundedCornerShape(16.dp))
                .background(ink.copy(alpha = 0.06f))
                .clickable { onBack() }
                .padding(horizontal = 16.dp, vertical = 8.dp)
            ) { Text("稍后再说", color = inkSoft, fontSize = 12.sp) }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
fun RemoteImage(path: String, modifier: Modifier = Modifier) {
    // Keying remember on path resets the bitmap to null when the path changes, so the old image is
    // not shown while the new one loads.
    var bmp by remember(path) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path) {
        // The load runs on the IO dispatcher, and a path change cancels the previous load and
        // starts a new one.
        bmp = withContext(Dispatchers.IO) { loadRemoteBitmap(path) }
    }
    bmp?.let {
        // Crop fills the given bounds and trims whatever overflows, keeping the aspect ratio. The
        // image has no content description.
        Image(it.asImageBitmap(), null,
            modifier = modifier,
            contentScale = ContentScale.Crop)
    } ?: Box(modifier.background(accent.copy(alpha = 0.1f)))
}
