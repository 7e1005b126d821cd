/*
 * Renders one chat message as a Bubble, picked by position from the message list it was built
 * with.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvibex.app.Store

class ChatItemContent(private val items: List<Store.Message>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        // idx must lie within items, or the lookup throws.
        val m = items[idx]
        Bubble(m)
    }
}
