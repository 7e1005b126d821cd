package com.torvibex.app.ui

import androidx.compose.runtime.MutableState

import com.torvibex.app.Store

class DeleteMomentAction(private val moment: Store.Moment, private val listState: MutableState<List<Store.Moment>>) : () -> Unit {
    override fun invoke() {
        // Must run before the reload below, or the deleted moment would still appear in the list.
        Store.deleteMoment(moment.id)
        // Reload the list so the deleted moment disappears
        listState.value = Store.moments()
    }
}
