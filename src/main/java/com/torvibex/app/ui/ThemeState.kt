/*
 * Holds the runtime accent color and bubble style as snapshot state. apply parses a hex string
 * such as "#6B5BD6" into the accent and falls back to the initial default when parsing throws.
 */
package com.torvibex.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// —— 运行时主题状态：主色 + 气泡样式，通过 apply 更新。
object ThemeState {
    var accent: Color by mutableStateOf(Color(0xFF3F9D90))

    /** 消息气泡样式，默认 0。 */
    var bubbleStyle: Int by mutableIntStateOf(0)

    fun apply(accentHex: String, bubble: Int) {
        // 解析失败时回落到默认主色
        accent = runCatching { Color(android.graphics.Color.parseColor(accentHex)) }
            .getOrDefault(Color(0xFF3F9D90))
        bubbleStyle = bubble
    }
}
