/*
 * Keeps the glass switch in one Compose mutable state, and every read and write goes through it.
 */
package com.torvibex.app

import androidx.compose.runtime.mutableStateOf

/**
 * 全局 UI 外观开关。玻璃拟态默认开，关掉则全部改用实色。
 * glass 变化即重组，所有读它的组件立刻切换。
 */
object UiPrefs {
    private val _glass = mutableStateOf(true)
    var glass: Boolean
        get() = _glass.value
        set(value) { _glass.value = value }
}
