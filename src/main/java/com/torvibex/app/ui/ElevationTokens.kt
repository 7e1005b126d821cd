/*
 * Fixed shadow presets in rising order (card, capsule, dialog), where each step increases offset,
 * blur radius and opacity together.
 */
package com.torvibex.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 投影层级，由 TorvibexShadow 绘制。 */
object ElevationTokens {
    data class Level(val offsetY: Dp, val blur: Dp, val alpha: Float)

    /** 默认卡片：轻落影。 */
    val card = Level(5.dp, 16.dp, 0.07f)
    /** 胶囊：中等层级。 */
    val capsule = Level(8.dp, 24.dp, 0.10f)
    /** 对话框：最高层级，更柔。 */
    val dialog = Level(10.dp, 28.dp, 0.12f)
}
