/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.torvibex.app.ui

object ChatItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
