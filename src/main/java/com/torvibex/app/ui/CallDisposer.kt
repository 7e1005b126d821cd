/*
 * Cancels whatever OkHttp call the shared state holds once the Compose effect is disposed.
 */
package com.torvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import okhttp3.Call

class CallDisposer(private val callState: MutableState<Call?>) : DisposableEffectResult {
    override fun dispose() {
        // If no call is stored, disposing does nothing.
        callState.value?.cancel()
    }
}
