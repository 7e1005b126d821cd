package com.torvibex.app.ui

// Default selector for lazy items: always yields null
object MomentsNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes Compose lazy lists fall back to position-based item keys.
     */
    override fun invoke(it: Any?): Nothing? = null
}
