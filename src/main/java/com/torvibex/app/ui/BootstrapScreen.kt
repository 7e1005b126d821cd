/*
 * Renders the first-launch resource preparation screen entirely from the shared Bootstrap object,
 * reading its message, progress, mirror, error and phase on each composition. Progress is clamped
 * to 0..1 and drawn both as a filled bar and as a percentage. Only the FAILED phase swaps the hint
 * and skip link for a retry button and a later button. Retry hands control back through
 * Bootstrap.start with the application instance, while both skip controls call Bootstrap.skip.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.TorvibexApp
import com.torvibex.app.linux.Bootstrap

/** 首次启动的资源准备页：进度 / 错误 / 重试。 */
@Composable
fun BootstrapScreen() {
    // Fills the whole screen and centers the column vertically and horizontally, with 28dp side
    // margins so long messages wrap before the screen edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("准备资源", color = ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // A blank message, whether empty or whitespace only, falls back to the initializing
            // text, so the line never renders empty.
            Text(
                Bootstrap.message.ifBlank { "正在初始化…" },
                color = inkFaint,
                fontSize = 12.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            // 进度条
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(ink.copy(alpha = 0.06f))
            ) {
                // The fill width is the clamped progress fraction of the track. For example, 0.42
                // fills 42%, 1.3 fills the whole track and -0.2 draws no fill.
                Box(
                    Modifier
                        .fillMaxWidth(Bootstrap.progress.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp))
                        .background(accent)
                )
            }
            Spacer(Modifier.height(8.dp))
            // Uses the same clamped value and truncates with toInt. For example, 0.999 shows 99%,
            // so 100% appears only once progress reaches 1.
            Text(
                "${(Bootstrap.progress.coerceIn(0f, 1f) * 100).toInt()}%",
                color = inkFaint,
                fontSize = 11.sp,
            )
            // 当前下载的线路
            if (Bootstrap.mirror.isNotBlank()) {
                // The mirror line is shown only while the mirror name is non-blank.
                Spacer(Modifier.height(10.dp))
                Text(
                    "当前线路：${Bootstrap.mirror}",
                    color = inkFaint.copy(alpha = 0.75f),
                    fontSize = 9.5.sp, textAlign = TextAlign.Center,
                )
            }
            // 错误 + 操作
            if (Bootstrap.error != null) {
                Spacer(Modifier.height(14.dp))
                // The error is shown whenever it is non-null, regardless of phase. The !! re-reads
                // the property after the null check above.
                Text(
                    Bootstrap.error!!, color = danger, fontSize = 11.5.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(24.dp))
            // The choice of controls depends on phase alone, so an error shown outside FAILED
            // still gets only the hint and skip link.
            if (Bootstrap.phase == Bootstrap.Phase.FAILED) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Retry calls start with true as the second argument and does not change
                    // anything on this screen directly.
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(accent)
                            .clickable { Bootstrap.start(TorvibexApp.instance, true) }
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                    ) { Text("重试", color = Color.White, fontSize = 13.sp) }
                    // The later button calls the same skip as the link in the non-failed branch.
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(ink.copy(alpha = 0.06f))
                            .clickable { Bootstrap.skip() }
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                    ) { Text("稍后", color = inkSoft, fontSize = 13.sp) }
                }
            } else {
                // Tells the user the resources can also be fetched later from the settings page.
                Text(
                    "首次启动会预下载 Linux 运行资源；也可以稍后到「设置 → Linux 资源包」再下。",
                    color = inkFaint, fontSize = 10.5.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // The clip comes before clickable so the press ripple follows the rounded shape,
                // and the padding after it enlarges the tap area.
                Text(
                    "跳过",
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { Bootstrap.skip() }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = inkSoft, fontSize = 11.5.sp,
                )
            }
        }
    }
}
