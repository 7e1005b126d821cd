/*
 * Shared building blocks for screens: a card surface, a top bar with a back arrow, a tab title row
 * and a tappable entry row. GlassCard reads UiPrefs.glass each time it composes and chooses
 * between the glass surface and plain white. Because EntryRow draws on a GlassCard, every entry
 * row follows that setting. Both bars pad for the status bar themselves, so a caller can put them
 * at the top of a screen without extra insets.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.UiPrefs

/** Card surface: liquid glass with the card shadow while [UiPrefs.glass] is on, else solid white. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, radius: Dp = 22.dp, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(radius)
    // With glass on, the caller's modifier goes on the shadow and the glass effect goes on an
    // inner box. With glass off, the modifier is applied before the clip, so any padding the
    // caller passes sits outside the white shape.
    if (UiPrefs.glass) {
        TorvibexShadow(shape, ElevationTokens.card, modifier) {
            Box(Modifier.liquidGlass(shape)) { content() }
        }
    } else {
        Box(modifier.clip(shape).background(Color.White)) { content() }
    }
}

/** Top bar: back arrow, title, optional trailing content. */
@Composable
fun TorvibexTopBar(title: String, back: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(52.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back target is a fixed 40dp circle, so the title starts at the same place on every
        // screen.
        Box(
            Modifier.size(40.dp).clip(CircleShape).clickable { back() }.semantics { contentDescription = "返回" },
            contentAlignment = Alignment.Center
        ) { TorvibexIcon(TorvibexIcon.back, 22.dp, ink) }
        // Weight 1 gives the title all the width the back button and the trailing content leave,
        // which pushes the trailing content to the end.
        Text(title, Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        trailing()
    }
}

/** A tab's own title row, for the screens that have no back arrow. */
@Composable
fun TabTitle(title: String, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tab title is larger than the top bar's 17sp title and is inset 20dp, because there
        // is no back button to its left.
        Text(title, Modifier.weight(1f), color = ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        trailing()
    }
}

/** A card row that opens something: icon, title, detail, chevron. */
@Composable
fun EntryRow(icon: TorvibexIcon, title: String, detail: String = "", onClick: () -> Unit) {
    // The padding comes before clickable, so the 14dp side margins are not part of the tap area.
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp).clickable(onClick = onClick), radius = 18.dp) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            TorvibexIcon(icon, 20.dp, accent)
            Text(title, Modifier.weight(1f).padding(start = 12.dp), color = ink, fontSize = 14.sp)
            // The detail text and its gap appear only when the caller passes a non-empty detail.
            if (detail.isNotEmpty()) Text(detail, Modifier.padding(end = 6.dp), color = inkFaint, fontSize = 12.sp)
            TorvibexIcon(TorvibexIcon.chevron, 16.dp, inkFaint)
        }
    }
}
