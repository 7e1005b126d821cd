package com.torvibex.app.ui

class ChatItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Looks up the item by position; the content type may be null.
        return contentType(items[index])
    }
}
