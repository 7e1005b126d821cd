/*
 * Turns a content-type function over messages into a lookup by index into the captured message
 * list.
 */
package com.torvibex.app.ui

import com.torvibex.app.Store

class ChatItemContentType(private val contentType: (Store.Message) -> Any?, private val items: List<Store.Message>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
