/*
 * The settings tab and the cloud-account form, each editing the Store and the session state
 * directly. SettingsScreen copies several Store values into local state once. Switches and chips
 * redraw at once from that state, while each change is also written to the Store. Export and
 * import go through the system document pickers and report back in backupMsg. OnboardScreen
 * collects a phone number, an AI name and an optional avatar as a data URL, then calls
 * Cloud.onboard; on success it saves the token, applies the session and goes back. Section,
 * SwitchRow, Chips and Pill are the small layouts both screens use.
 */
package com.torvibex.app.ui

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.Cloud
import com.torvibex.app.Store
import com.torvibex.app.UiPrefs
import com.torvibex.app.chat.ChatStyle
import com.torvibex.app.net.ClientMeta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 设置 tab. [open] names the page a row opens: "onboard", "binding" or "linux". */
@Composable
fun SettingsScreen(open: (String) -> Unit) {
    val ctx = LocalContext.current
    // These remember calls have no key, so the Store is read only when the tab first composes.
    // Later changes reach the screen only through the handlers below.
    var actions by remember { mutableStateOf(Store.actionDescriptions) }
    var platformAware by remember { mutableStateOf(Store.platformAware) }
    var platform by remember { mutableStateOf(ChatStyle.platform) }
    // The contacts are read once, so contacts added or imported while this tab stays composed are
    // not in the partner chips.
    val contacts = remember { Store.contacts() }
    var relation by remember { mutableStateOf(Store.relation()) }
    // With no relation yet, no partner is selected and the type defaults to 恋人.
    var partner by remember { mutableStateOf(relation?.partnerId.orEmpty()) }
    var relType by remember { mutableStateOf(relation?.type ?: "恋人") }
    var backupMsg by remember { mutableStateOf<String?>(null) }
    var confirmClear by remember { mutableStateOf(false) }

    // A null uri means the user cancelled the picker, and nothing changes. runCatching turns any
    // exception into a message instead of letting it propagate.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) backupMsg = runCatching {
            // The count in the message is read after writing, so it is the number of contacts at
            // export time.
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(Store.exportJson().toByteArray()) }
            "已导出 ${Store.contacts().size} 个联系人"
        }.getOrElse { "导出失败：${it.message}" }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backupMsg = runCatching {
            // importJson's return value is the count shown in the message.
            val n = Store.importJson(ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
            "导入了 $n 个联系人"
        }.getOrElse { "导入失败：${it.message}" }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TabTitle("设置")

        Section("账号") {
            // The account name falls back to AuthState.account when the session has no user name.
            Text(SessionState.userName.ifBlank { AuthState.account }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (SessionState.balance.isNotBlank()) Text("余额 ¥${SessionState.balance}", color = inkSoft, fontSize = 12.sp)
            if (Store.cloudApiKey.isNotBlank()) Text("API Key：${Store.cloudApiKey}", color = inkFaint, fontSize = 11.sp)
        }
        // The entry for opening a cloud account is shown only while no cloud token is stored.
        if (Store.cloudToken.isBlank()) EntryRow(TorvibexIcon.cloud, "开通云端账号") { open("onboard") }
        // The "已绑定" detail follows bindStatus, which the binding page's callback in MainTabs sets
        // to "confirmed".
        EntryRow(TorvibexIcon.phone, "设备绑定", if (SessionState.bindStatus == "confirmed") "已绑定" else "") { open("binding") }
        EntryRow(TorvibexIcon.grid, "Linux 资源包") { open("linux") }

        Section("外观") {
            // The swatches are parsed from the hex strings in AccentPalettes. The selected chip is
            // the position of ThemeState.accent among them, so -1, and no chip is highlighted,
            // when no palette matches.
            val swatches = AccentPalettes.map { Color(android.graphics.Color.parseColor(it.second)) }
            // The choice is stored, and then ThemeState.apply is called with the new accent and
            // the unchanged bubble style.
            Chips(AccentPalettes.map { it.first }, swatches.indexOf(ThemeState.accent), swatches) { i ->
                Store.themeAccent = AccentPalettes[i].second
                ThemeState.apply(Store.themeAccent, ThemeState.bubbleStyle)
            }
            Spacer(Modifier.height(10.dp))
            Text("气泡样式", color = inkFaint, fontSize = 11.5.sp)
            // The selected index is the stored bubble style. Picking a chip stores the index and
            // reapplies the theme with the current accent.
            Chips(BubbleStyles, ThemeState.bubbleStyle) { i ->
                Store.bubbleStyle = i
                ThemeState.apply(Store.themeAccent, i)
            }
            // Store keeps the choice. UiPrefs.glass is what TorvibexRoot and GlassCard read when
            // they draw.
            SwitchRow("玻璃效果", UiPrefs.glass) { Store.glassEnabled = it; UiPrefs.glass = it }
        }

        Section("回复") {
            // ChatScreen reads Store.actionDescriptions when a reply arrives, so the change
            // applies from the next reply.
            SwitchRow("保留动作描写（括号里的动作）", actions) { actions = it; Store.actionDescriptions = it }
            SwitchRow("按聊天平台调整语气", platformAware) { platformAware = it; Store.platformAware = it }
            // The enum's declaration order is the chip order, so the ordinal is the selected
            // index.
            Chips(ChatStyle.Platform.entries.map { it.label }, platform.ordinal) { i ->
                platform = ChatStyle.Platform.entries[i]; ChatStyle.platform = platform
            }
        }

        Section("关系") {
            // The start date is formatted from epoch milliseconds as year-month-day.
            Text(relation?.let { "${it.partnerName} · ${it.type} · 自 ${SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it.since))}" }
                ?: "还没有设定", color = ink, fontSize = 13.sp)
            if (contacts.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // The index is -1, so no chip is highlighted, when the stored partner id matches
                // none of the contacts.
                Chips(contacts.map { it.name }, contacts.indexOfFirst { it.id == partner }) { partner = contacts[it].id }
                Spacer(Modifier.height(8.dp))
                TorvibexField(value = relType, onValueChange = { relType = it }, hint = "关系（默认恋人）")
            }
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 设为伴侣 appears only once the selected id belongs to a listed contact. A blank type
                // is saved as 恋人, and the relation is read back from the Store.
                contacts.firstOrNull { it.id == partner }?.let { c ->
                    Pill("设为伴侣") {
                        Store.saveRelation(Store.Relation(partnerId = c.id, partnerName = c.name, type = relType.trim().ifBlank { "恋人" }))
                        relation = Store.relation()
                    }
                }
                // Clearing the relation also resets the partner choice, which hides 设为伴侣 until a
                // contact is picked again.
                if (relation != null) Pill("解除关系", danger) { Store.clearRelation(); relation = null; partner = "" }
            }
        }

        Section("数据") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill("导出备份") { exporter.launch("torvibex-backup.json") }
                Pill("导入备份") { importer.launch(arrayOf("application/json", "*/*")) }
                Pill("清空本地聊天", danger) { confirmClear = true }
            }
            // Both failure messages contain "失败", so they show in the danger colour and every
            // other message shows in the accent.
            backupMsg?.let { Text(it, Modifier.padding(top = 8.dp), color = if (it.contains("失败")) danger else accent, fontSize = 11.5.sp) }
        }

        // Signing out clears AuthState and resets SessionState only. Nothing in the Store is
        // touched here.
        Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(18.dp))
            .background(danger.copy(alpha = 0.08f)).clickable { AuthState.clear(); SessionState.reset() }
            .padding(vertical = 13.dp), contentAlignment = Alignment.Center) { Text("退出登录", color = danger, fontSize = 13.sp) }
        Text("v${ClientMeta.versionLabel(ctx)}", Modifier.fillMaxWidth().padding(bottom = 24.dp),
            color = inkFaint, fontSize = 10.sp, textAlign = TextAlign.Center)
    }

    // The dialog sits outside the scrolling column, and Store.clearAll runs only from its confirm
    // button.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("清空本地聊天？") },
            text = { Text("所有联系人和聊天记录会从本机删除。") },
            confirmButton = {
                TextButton(onClick = { Store.clearAll(); confirmClear = false; backupMsg = "本地聊天已清空" }) { Text("清空", color = danger) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消", color = inkSoft) } }
        )
    }
}

/** Opens a cloud account: phone, AI name and an optional avatar, sent to [Cloud.onboard]. */
@Composable
fun OnboardScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var phone by remember { mutableStateOf("") }
    var aiName by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The whole image is read into memory and encoded as one unwrapped base64 data URL. The MIME
    // type comes from the resolver, or image/jpeg when the resolver gives none.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
            .onSuccess { avatar = "data:${ctx.contentResolver.getType(uri) ?: "image/jpeg"};base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
            .onFailure { err = "读不到这张图" }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TorvibexTopBar("开通云端账号", onBack)
        GlassCard(Modifier.fillMaxWidth().padding(14.dp), radius = 22.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TorvibexField(value = phone, onValueChange = { phone = it }, hint = "手机号", keyboardType = KeyboardType.Phone)
                TorvibexField(value = aiName, onValueChange = { aiName = it }, hint = "AI 的名字")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (avatar.isNotBlank()) RemoteImage(avatar, Modifier.size(48.dp).clip(CircleShape))
                    Text(if (avatar.isBlank()) "选头像（可不选）" else "换一张", Modifier.padding(start = 8.dp)
                        .clickable { picker.launch("image/*") }, color = accent, fontSize = 12.sp)
                }
                err?.let { Text(it, color = danger, fontSize = 11.5.sp) }
                // While busy, the button is disabled and relabelled, so only one onboard request
                // is in flight.
                Pill(if (busy) "开通中…" else "开通", enabled = !busy) {
                    // Phone and AI name are required. The avatar may stay blank.
                    if (phone.isBlank() || aiName.isBlank()) { err = "手机号和 AI 名字都要填"; return@Pill }
                    busy = true; err = null
                    // busy is cleared first in both outcomes. On success, the result pair is split
                    // into the cloud token and the session.
                    Cloud.onboard(phone, aiName, avatar) { r ->
                        busy = false
                        r.onSuccess { (token, session) -> Store.cloudToken = token; SessionState.apply(session); onBack() }
                        r.onFailure { err = "开通失败：${it.message}" }
                    }
                }
            }
        }
    }
}

/**
 * A small grey title over a GlassCard holding the section's content.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.padding(horizontal = 14.dp)) {
        Text(title, Modifier.padding(start = 10.dp, bottom = 6.dp), color = inkFaint, fontSize = 11.5.sp)
        GlassCard(Modifier.fillMaxWidth(), radius = 20.dp) { Column(Modifier.padding(16.dp)) { content() } }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row flips the value, and the Switch calls the same handler directly.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = ink, fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** One choice among [labels]; [swatches], when given, shows a colour dot in each. */
@Composable
private fun Chips(labels: List<String>, selected: Int, swatches: List<Color>? = null, onPick: (Int) -> Unit) {
    // FlowRow wraps the chips onto new lines when they don't fit the width.
    FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label ->
            val sel = i == selected
            Row(Modifier.clip(RoundedCornerShape(14.dp)).background(if (sel) accent.copy(alpha = 0.16f) else ink.copy(alpha = 0.05f))
                .border(0.8.dp, if (sel) accent else Color.Transparent, RoundedCornerShape(14.dp))
                .clickable { onPick(i) }.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Swatches are indexed by label position, so the list must be at least as long as
                // labels.
                swatches?.let { Box(Modifier.size(12.dp).clip(CircleShape).background(it[i])); Spacer(Modifier.size(5.dp)) }
                Text(label, color = if (sel) accent else inkSoft, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun Pill(text: String, color: Color = accent, enabled: Boolean = true, onClick: () -> Unit) {
    // The background is the pill's own colour at 12% alpha, so a danger pill gets a faint red
    // tint.
    Box(Modifier.clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f)).clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 7.dp)) { Text(text, color = color, fontSize = 12.sp) }
}
