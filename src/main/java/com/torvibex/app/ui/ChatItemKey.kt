package com.torvibex.app.ui

class ChatItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items, else get throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
