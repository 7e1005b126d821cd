/*
 * Turns a per-moment key selector into an index-based key lookup over a fixed list.
 */
package com.torvibex.app.ui

import com.torvibex.app.Store

class MomentKeyAt(private val key: (Store.Moment) -> Any, private val items: List<Store.Moment>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
