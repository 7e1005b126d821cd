/*
 * Maps a list index to the key that the given function returns for that message.
 */
package com.torvibex.app.ui

import com.torvibex.app.Store

class ChatItemKey(private val key: (Store.Message) -> Any, private val items: List<Store.Message>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
