package com.torvibex.app.ui

import androidx.compose.runtime.MutableState

import com.torvibex.app.Store

/**
 * Toggles the like on one moment, then replaces the whole list state with a fresh read from Store.
 */
class LikeMomentAction(private val moment: Store.Moment, private val listState: MutableState<List<Store.Moment>>) : () -> Unit {
    override fun invoke() {
        // Must run before the reload below, or the list read back would still show the old like.
        Store.toggleLike(moment.id)
        // Reload the list so the UI shows the new like state
        listState.value = Store.moments()
    }
}
