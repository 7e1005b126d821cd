/*
 * Shows a screen for managing Linux resource packs: a card listing the built-in dependency sources
 * with a button to rewrite them into the active pack, a card for installing a pack from a URL or a
 * local file, and the list of installed packs with activate and delete buttons. All work goes
 * through LinuxPacks and LinuxSources. The screen keeps a small set of Compose state values, and
 * each action updates them from its completion callback. Install results come back as a Kotlin
 * Result, where success refreshes the list and failure fills the error line.
 */
package com.torvibex.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.linux.LinuxPacks
import com.torvibex.app.linux.LinuxSources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LinuxScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The pack list and active id are read once and held by remember, so recomposition does not
    // reload them. Every action that changes packs on disk must reassign these two values itself,
    // as the install callbacks and the delete button do.
    var packs by remember { mutableStateOf(LinuxPacks.installed(ctx)) }
    var activeId by remember { mutableStateOf(LinuxPacks.active(ctx)) }
    // While working is true, both install buttons are disabled, so only one download or import
    // runs at a time from this screen.
    var working by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var url by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }

    // The picker passes null when the user cancels, and then nothing changes. The working flag is
    // set only after a file has actually been chosen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        working = true; err = null
        // A blank name field becomes "alpine" for file imports. The download path passes the
        // trimmed name as is, even when it is empty.
        val n = name.ifBlank { "alpine" }
        LinuxPacks.importUri(ctx, uri, n) { r ->
            working = false
            r.onSuccess { pack ->
                packs = LinuxPacks.installed(ctx); activeId = LinuxPacks.active(ctx)
                msg = "装好了：${pack.name}"
            }
            r.onFailure { err = "导入失败：${it.message}" }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TorvibexTopBar("Linux 资源包", back = onBack)

        // 依赖源：不让你换
        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp), radius = 22.dp) {
            Column(Modifier.padding(16.dp)) {
                Text("依赖源（已内置，无需手动切换）", color = inkFaint, fontSize = 11.5.sp); Spacer(Modifier.height(8.dp))
                // Each key/value pair becomes one row. The key sits in a fixed 82dp column and the
                // value takes the remaining width, so long source lines wrap under their own
                // column.
                LinuxSources.summary().forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text(k, Modifier.width(82.dp), color = ink, fontSize = 12.sp)
                        Text(v, Modifier.weight(1f), color = inkFaint, fontSize = 10.5.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Box(Modifier.clip(RoundedCornerShape(14.dp)).background(accent.copy(0.12f)).clickable {
                    // The active pack is read again from LinuxPacks when clicked, not from
                    // activeId, so the button acts on whatever is stored at that moment.
                    val active = LinuxPacks.active(ctx)     // 内置默认：把源重新写一遍
                    if (active != null) {
                        val n = LinuxSources.apply(LinuxPacks.rootfs(ctx, active), false).size
                        // The message depends only on how many items apply returned. For example,
                        // 3 gives the "rewrote 3 config files" text and 0 gives the "nothing
                        // writable" text.
                        msg = if (n > 0) "已重新写入 $n 个配置文件" else "没有可写的配置（可能被你改过）"
                    } else msg = "先装一个资源包"
                }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                    Text("重新写入依赖源", color = accent, fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // 安装区：链接下载 / 本地导入
        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp), radius = 22.dp) {
            Column(Modifier.padding(16.dp)) {
                Text("从链接下载", color = inkFaint, fontSize = 11.5.sp); Spacer(Modifier.height(6.dp))
                LinuxField(url, { url = it }, "https://…/alpine-mini.zip")
                Spacer(Modifier.height(8.dp))
                LinuxField(name, { name = it }, "资源包名称（可留空）")
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (working || url.isBlank()) accent.copy(0.3f) else accent)
                            .clickable(enabled = !working && url.isNotBlank()) {
                                working = true; err = null
                                LinuxPacks.downloadAndInstall(ctx, url.trim(), name.trim()) { r ->
                                    working = false
                                    r.onSuccess { pack ->
                                        packs = LinuxPacks.installed(ctx); activeId = LinuxPacks.active(ctx)
                                        msg = "下载并安装完成：${pack.name}"
                                    }
                                    r.onFailure { err = "下载失败：${it.message}" }
                                }
                            }.padding(horizontal = 16.dp, vertical = 9.dp)
                    ) { Text(if (working) "处理中…" else "下载并安装", color = Color.White, fontSize = 12.5.sp) }
                    Spacer(Modifier.width(10.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(16.dp)).background(accent.copy(0.12f))
                            .clickable(enabled = !working) { picker.launch(arrayOf("application/zip", "application/octet-stream")) }
                            .padding(horizontal = 16.dp, vertical = 9.dp)
                    ) { Text("从文件导入", color = accent, fontSize = 12.5.sp) }
                }
                // err and msg are separate, and starting a new install clears only err. A success
                // message from an earlier action can therefore show under a new error.
                err?.let { Spacer(Modifier.height(8.dp)); Text(it, color = danger, fontSize = 11.5.sp) }
                msg?.let { Spacer(Modifier.height(8.dp)); Text(it, color = accent, fontSize = 11.5.sp) }
            }
        }

        Spacer(Modifier.height(8.dp))
        Text("已安装", Modifier.padding(start = 24.dp, top = 8.dp, bottom = 6.dp), color = inkFaint, fontSize = 11.5.sp)

        // Shows a placeholder card instead of an empty column.
        if (packs.isEmpty()) {
            GlassCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp), radius = 22.dp) {
                Text("还没有安装资源包", Modifier.padding(16.dp), color = inkFaint, fontSize = 12.sp)
            }
        } else {
            packs.forEach { p ->
                GlassCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), radius = 20.dp) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.name, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // The badge compares against activeId, so after "set as current" it
                            // moves at once without reloading packs.
                            if (activeId == p.id) Text("使用中", Modifier.clip(RoundedCornerShape(8.dp))
                                .background(accent.copy(0.12f)).padding(horizontal = 7.dp, vertical = 3.dp),
                                color = accent, fontSize = 10.5.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // Size uses whole-number division down to megabytes, with a floor of 1.
                        // For example, 500,000 bytes gives 0, shown as 1 MB, and 5,500,000 bytes
                        // shows as 5 MB. installedAt is treated as epoch milliseconds and
                        // formatted as month-day hour:minute.
                        Text("${(p.size / 1024 / 1024).coerceAtLeast(1)} MB · ${SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(p.installedAt))}",
                            color = inkFaint, fontSize = 10.5.sp)
                        Spacer(Modifier.height(4.dp))
                        // Only the first 16 characters of the digest are shown, which is enough to
                        // tell packs apart at a glance.
                        Text("sha256 ${p.sha256.take(16)}…", color = inkFaint, fontSize = 10.sp)
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(Modifier.clip(RoundedCornerShape(14.dp)).background(accent.copy(0.12f))
                                .clickable { LinuxPacks.activate(ctx, p.id); activeId = p.id; msg = "已切换到 ${p.name}" }
                                .padding(horizontal = 12.dp, vertical = 6.dp)) { Text("设为当前", color = accent, fontSize = 11.sp) }
                            // After deleting, both packs and activeId are read back, because
                            // removing the current pack can change which one LinuxPacks reports as
                            // active.
                            Box(Modifier.clip(RoundedCornerShape(14.dp)).background(danger.copy(0.08f))
                                .clickable { LinuxPacks.delete(ctx, p.id); packs = LinuxPacks.installed(ctx); activeId = LinuxPacks.active(ctx); msg = "已删除 ${p.name}" }
                                .padding(horizontal = 12.dp, vertical = 6.dp)) { Text("删除", color = danger, fontSize = 11.sp) }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // 老实说：这一步还没接
        Text(
            "启动 rootfs 需要 proot（外部二进制），这一步还没接；当前只做资源包的导入、校验、安装与切换。",
            Modifier.padding(horizontal = 24.dp), color = inkFaint, fontSize = 10.5.sp
        )
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * A single-line text input with a hint, used for both the URL and the name fields. The caller owns
 * the value and receives every edit through onChange.
 */
@Composable
private fun LinuxField(value: String, onChange: (String) -> Unit, hint: String) {
    // The Box supplies the rounded background, border and vertical centring. BasicTextField draws
    // no decoration of its own.
    Box(
        Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(0.86f)).border(0.8.dp, ink.copy(0.06f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The hint is drawn under the text field and only while the value is empty. It disappears
        // on the first typed character, because the field shares the same Box position.
        if (value.isEmpty()) Text(hint, color = inkFaint, fontSize = 12.sp)
        BasicTextField(value, onChange, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ink, fontSize = 12.5.sp), singleLine = true)
    }
}
