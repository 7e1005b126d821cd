/*
 * Defines the shared neutral color tokens, the named accent presets and the MaterialTheme wrapper.
 * The accent is read from ThemeState each time it is used, so TorvibexTheme builds a light or dark
 * scheme around the current accent, depending on the system dark setting. The presets are hex
 * strings rather than Colors.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// —— Torvibex 主题 / 配色系统 ——

// —— 主色预设（6 选 1）——
//   每条：(显示名, 颜色 hex)
val AccentPalettes: List<Pair<String, String>> = listOf(
    "青" to "#3F9D90",       // 默认
    "紫" to "#6B5BD6",
    "蓝" to "#3B78D8",
    "玫" to "#C24E7D",
    "橙" to "#C97B36",
    "石墨" to "#5B6470"
)

// —— 通用中性 token ——
val ink = Color(0xFF16161A)          // 强文字
val inkSoft = Color(0xFF6B6B76)      // 次文字
val inkFaint = Color(0xFF9A9AA4)     // 弱文字
val SurfaceSoft = Color(0xFFF7F7FB)  // 浅色背景
val danger = Color(0xFFB4413A)

/** 主色，取自 [ThemeState.accent]。 */
val accent: Color
    get() = ThemeState.accent

/** 主色深一档（RGB 各乘 0.78，不透明） */
val accentDeep: Color
    get() = Color(accent.red * 0.78f, accent.green * 0.78f, accent.blue * 0.78f, 1f)

/**
 * Only primary, background, surface and their matching on-colors are set; every other role keeps
 * the Material3 default for a light scheme.
 */
private fun lightScheme(accent: Color) = lightColorScheme(
    primary = accent,
    onPrimary = Color.White,
    background = SurfaceSoft,
    onBackground = ink,
    surface = Color.White,
    onSurface = ink
)
/**
 * Mirrors lightScheme with fixed dark backgrounds, and all roles not listed keep the Material3
 * dark defaults.
 */
private fun darkScheme(accent: Color) = darkColorScheme(
    primary = accent,
    onPrimary = Color(0xFF06231F),
    background = Color(0xFF0B0B10),
    onBackground = Color(0xFFF2F2F5),
    surface = Color(0xFF15151C),
    onSurface = Color(0xFFF2F2F5)
)

@Composable
fun TorvibexTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Reading accent during composition subscribes to ThemeState.accent, so assigning a new accent
    // rebuilds the scheme and recomposes the content.
    MaterialTheme(
        // 主色跟随 ThemeState.accent
        colorScheme = if (dark) darkScheme(accent) else lightScheme(accent),
        typography = Typography(),
        content = content
    )
}
