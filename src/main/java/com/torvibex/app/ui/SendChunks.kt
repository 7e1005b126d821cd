package com.torvibex.app.ui

import androidx.compose.runtime.MutableState
import com.torvibex.app.Store
import com.torvibex.app.chat.ChatStyle
import com.torvibex.app.sync.ChatSync
import kotlinx.coroutines.delay

/** Appends each reply chunk, showing the typing indicator during the pause before every chunk after the first. */
suspend fun sendChunks(
    chunks: List<String>,
    cid: String,
    typing: MutableState<Boolean>,
    msgs: MutableState<List<Store.Message>>,
    busy: MutableState<Boolean>,
) {
    chunks.forEachIndexed { i, s ->
        if (i > 0) {
            typing.value = true
            delay(ChatStyle.pauseMillis(s))
        }
        Store.append(cid, Store.Message(role = "assistant", text = s))
        msgs.value = Store.messages(cid)
    }
    // Also reached with an empty list; busy clears only after the sync push.
    typing.value = false
    ChatSync.push(Store.cloudToken)
    busy.value = false
}
