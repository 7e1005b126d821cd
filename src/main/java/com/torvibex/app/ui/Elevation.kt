/*
 * Draws a soft shadow by stacking a black box, clipped to the shape and sized to the parent,
 * beneath the caller's content inside one Box. The Level from ElevationTokens supplies the offset,
 * blur and opacity. Content is composed after the shadow, so it paints on top.
 */
package com.torvibex.app.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode

/**
 * 统一外投影。API 31+ 用 RenderEffect 做偏移模糊；旧版本只画极浅的半透明底影。
 * 高度参数来自 [ElevationTokens]。
 */
@Composable
fun TorvibexShadow(
    shape: Shape,
    level: ElevationTokens.Level,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Box(
                Modifier
                    .matchParentSize()
                    .offset(y = level.offsetY)
                    .graphicsLayer {
                        // The blur applies to the whole layer after clipping, so it spreads past
                        // the shape's edge; Decal makes samples outside the layer transparent
                        // rather than repeating the edge colour.
                        renderEffect = BlurEffect(
                            level.blur.toPx(),
                            level.blur.toPx(),
                            TileMode.Decal
                        )
                        alpha = level.alpha
                    }
                    .clip(shape)
                    .background(Color.Black)
            )
        } else {
            // Without blur, this branch halves the offset and scales alpha by 0.55, so card
            // becomes a 2.5dp drop at alpha 0.0385.
            Box(
                Modifier
                    .matchParentSize()
                    .offset(y = level.offsetY / 2)
                    .clip(shape)
                    .background(Color.Black.copy(alpha = level.alpha * 0.55f))
            )
        }
        content()
    }
}
