/*
 * Renders the moment at a given index as a full-width glass card whose content receives the
 * moment, the contact and the shared list state.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvibex.app.Store

class MomentItem(private val items: List<Store.Moment>, private val contact: Store.Contact, private val listState: MutableState<List<Store.Moment>>) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Reads the list captured at construction rather than listState, so the index must be in
        // range for that list.
        val moment = items[index]
        GlassCard(modifier = Modifier.fillMaxWidth(), radius = 22.dp, content = MomentCardContent(moment, contact, listState))
    }
}
