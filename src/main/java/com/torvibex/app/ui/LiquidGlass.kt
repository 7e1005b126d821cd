package com.torvibex.app.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.Shadow

/** Provides a content backdrop; null means the safe fallback path. */
val LocalTorvibexBackdrop = compositionLocalOf<Backdrop?> { null }

/** Runtime capability check: liquid glass effects need API 33 or newer. */
fun isLiquidGlassSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

@Composable
fun TorvibexBackdropHost(enabled: Boolean = true, content: @Composable () -> Unit) {
    // Without a provider, LocalTorvibexBackdrop stays null, so every liquidGlass below falls back to
    // the tinted border.
    if (!enabled || !isLiquidGlassSupported()) {
        content()
        return
    }
    val backdrop = rememberLayerBackdrop()
    CompositionLocalProvider(LocalTorvibexBackdrop provides backdrop) {
        // Content is recorded into this layer so glass elements inside can sample it; fillMaxSize
        // makes the layer cover the whole host area.
        Box(modifier = Modifier.fillMaxSize().layerBackdrop(backdrop)) {
            content()
        }
    }
}

/** Shared glass modifier: vibrancy + blur + optional lens, with a tinted border fallback. */
@Composable
fun Modifier.liquidGlass(
    shape: Shape,
    blurRadius: Dp = 18.dp,
    tint: Color = Color.White.copy(alpha = 0.10f),
    enableLens: Boolean = true,
): Modifier {
    // The API check is repeated here so that a backdrop provided outside TorvibexBackdropHost is
    // still ignored below API 33.
    val backdrop = if (isLiquidGlassSupported()) LocalTorvibexBackdrop.current else null
    if (backdrop == null) {
        return this
            .clip(shape)
            .background(tint)
            .border(1.dp, Color.White.copy(alpha = 0.30f), shape)
    }
    return this.drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            vibrancy()
            blur(blurRadius.toPx())
            if (enableLens) {
                // Refraction sizes are given in dp and converted to px, so the lens looks the same
                // across screen densities.
                lens(refractionHeight = 14.dp.toPx(), refractionAmount = 22.dp.toPx(), chromaticAberration = true)
            }
        },
        highlight = { Highlight(width = 1.dp, blurRadius = 2.2f.dp, alpha = 0.58f) },
        shadow = { Shadow(radius = 14.dp, color = Color.Black.copy(alpha = 0.13f)) },
        onDrawSurface = { drawRect(tint) },
    )
}
