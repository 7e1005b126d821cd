/*
 * Adapts a per-moment content-type selector into an index lookup over a fixed list.
 */
package com.torvibex.app.ui

import com.torvibex.app.Store

class MomentContentTypeAt(private val contentType: (Store.Moment) -> Any?, private val items: List<Store.Moment>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
