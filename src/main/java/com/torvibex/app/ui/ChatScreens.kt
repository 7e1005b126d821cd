/*
 * Draws the contacts list, one conversation and its bubbles, all reading and writing the Store.
 * ContactsTab builds its rows from the Store's contacts and each contact's last message, and
 * rebuilds them whenever its local counter is bumped by an add or a cloud pull. ChatScreen appends
 * the user's message, sends the whole history with a prompt from systemPrompt through Cloud.chat,
 * and hands the reply to sendChunks in the caller's scope. If the send fails, it restores the
 * messages it had before. Bubble picks the side, colour and corner radius from the role and
 * ThemeState.bubbleStyle.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.Cloud
import com.torvibex.app.Store
import com.torvibex.app.chat.ChatStyle
import com.torvibex.app.sync.ChatSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call

/** The names of the bubble styles [Bubble] draws, by [ThemeState.bubbleStyle]. */
val BubbleStyles = listOf("圆润", "方正")

/** 聊天 tab: the contacts, each opening its chat, and adding one by name. */
@Composable
fun ContactsTab(onOpen: (String) -> Unit) {
    // The counter is the only key of rows. Bumping it is the one way this tab re-reads the Store.
    var version by remember { mutableIntStateOf(0) }
    // Each row pairs a contact with its last message text, or "" when it has no messages yet.
    val rows = remember(version) { Store.contacts().map { it to Store.messages(it.id).lastOrNull()?.text.orEmpty() } }
    // This flag toggles the inline add row under the title.
    var adding by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // Another device's messages are merged once, when the tab opens with a cloud token.
    LaunchedEffect(Unit) { ChatSync.pull(Store.cloudToken) { version++ } }

    Column(Modifier.fillMaxSize()) {
        TabTitle("聊天") {
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(accent.copy(alpha = 0.12f))
                    .clickable { adding = !adding }.semantics { contentDescription = "添加联系人" },
                contentAlignment = Alignment.Center
            ) { TorvibexIcon(TorvibexIcon.plus, 18.dp, accent) }
        }
        if (adding) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { TorvibexField(value = newName, onValueChange = { newName = it }, hint = "新联系人的名字") }
                Spacer(Modifier.width(8.dp))
                Text("添加", Modifier.clip(RoundedCornerShape(16.dp)).background(accent.copy(alpha = 0.12f))
                    .clickable(enabled = newName.isNotBlank()) {
                        // The name is trimmed before saving. The click is enabled only while the
                        // field is not blank, so a blank name is never added.
                        Store.addContact(Store.Contact(name = newName.trim()))
                        // Bumping the version rebuilds rows, so the new contact appears without
                        // leaving the tab.
                        newName = ""; adding = false; version++
                    }.padding(horizontal = 14.dp, vertical = 9.dp), color = accent, fontSize = 13.sp)
            }
        }
        // With no contacts, a hint is shown in place of the list.
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有联系人，点右上角 + 添加", fontSize = 13.sp, color = inkFaint)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Keying by contact id keeps each row's identity stable when rows is rebuilt.
                items(rows, key = { it.first.id }) { (c, last) ->
                    GlassCard(Modifier.fillMaxWidth().clickable(onClick = ContactOpener(onOpen, c)), radius = 18.dp) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A contact with an avatar shows it as an image. Otherwise the circle
                            // shows the first character of the name, or "A" when the name is
                            // blank.
                            if (c.avatar.isNotBlank()) RemoteImage(c.avatar, Modifier.size(42.dp).clip(CircleShape))
                            else Box(Modifier.size(42.dp).clip(CircleShape).background(accent.copy(alpha = 0.16f)),
                                contentAlignment = Alignment.Center) { Text(c.name.take(1).ifBlank { "A" }, color = accent, fontSize = 17.sp) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(c.name, color = ink, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                                Text(last, color = inkFaint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The system prompt for a contact: who TA is, the relation, and the platform's tone. */
private fun systemPrompt(c: Store.Contact): String = listOfNotNull(
    "你是${c.name}。",
    c.callUser.takeIf { it.isNotBlank() }?.let { "你称呼对方为「$it」。" },
    c.personality.takeIf { it.isNotBlank() },
    Store.relation()?.takeIf { it.partnerId == c.id }?.let { "你们是${it.type}。" },
    ChatStyle.platformInstruction(Store.platformAware)
).joinToString("\n")

/**
 * One conversation: the stored messages, sending, and the streamed reply in bubbles. [replies]
 * outlives the screen, so a reply that has come keeps arriving in bubbles after the user leaves.
 */
@Composable
fun ChatScreen(contactId: String, onBack: () -> Unit, replies: CoroutineScope, onPersona: () -> Unit) {
    // The contact is looked up once per contactId, not on every recomposition.
    val contact = remember(contactId) { Store.contacts().firstOrNull { it.id == contactId } }
    if (contact == null) {
        // Calling onBack inside an effect runs it after this composition, not during it, when the
        // contact no longer exists. The return then skips the rest of the screen.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // The list starts from the Store. After that, it is replaced by Store.append's result, by the
    // rollback below, and by sendChunks.
    val msgs = remember { mutableStateOf(Store.messages(contactId)) }
    // While typing is true, a placeholder bubble shows. While busy is true, a second send is
    // blocked until the current reply is handled.
    val typing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The request still open, or null. The result callback sets it back to null.
    val call = remember { mutableStateOf<Call?>(null) }
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Leaving the screen cancels a reply that is still streaming.
    DisposableEffect(Unit) { CallDisposer(call) }
    // This runs whenever the message count changes and jumps to the last message. The isNotEmpty
    // check avoids scrolling to lastIndex -1.
    LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) listState.scrollToItem(msgs.value.lastIndex) }

    fun send() {
        val text = draft.trim()
        // The same rule as canSend on the button: nothing is sent for a blank draft or while a
        // reply is pending.
        if (text.isEmpty() || busy.value) return
        // A snapshot taken before the user's message is added, used to roll back if the request
        // fails.
        val before = msgs.value
        // The user's message is stored first, so the history sent below already ends with it.
        msgs.value = Store.append(contactId, Store.Message(role = "user", text = text))
        draft = ""; error = null; busy.value = true; typing.value = true
        // The request carries the full history, mapped to Cloud.Msg role and text, with the prompt
        // rebuilt from the contact and the current settings.
        call.value = Cloud.chat(Store.token, systemPrompt(contact), msgs.value.map { Cloud.Msg(it.role, it.text) }, {}) { r ->
            call.value = null
            r.onSuccess { reply ->
                val shown = if (Store.actionDescriptions) reply else ChatStyle.stripActions(reply)
                // Actions are stripped unless the setting keeps them. The reply is then split into
                // chunks and played out in the caller's scope, which outlives this screen. typing,
                // msgs and busy are passed in for sendChunks to update.
                replies.launch { sendChunks(ChatStyle.split(shown), contactId, typing, msgs, busy) }
            }
            // A failed send leaves no trace but the error: the draft comes back to send again.
            r.onFailure { e ->
                Store.saveMessages(contactId, before); msgs.value = before
                draft = text; error = "发送失败：${e.message}"; typing.value = false; busy.value = false
            }
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        TorvibexTopBar(contact.name, onBack, trailing = {
            Text("人设", Modifier.clip(RoundedCornerShape(16.dp)).background(accent.copy(alpha = 0.12f))
                .clickable(onClick = onPersona).padding(horizontal = 12.dp, vertical = 6.dp), color = accent, fontSize = 12.sp)
        })
        // One snapshot of the messages is used for the count, the keys and the content of this
        // pass.
        val items = msgs.value
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(items.size, key = ChatItemKey({ it.id }, items),
                contentType = ChatItemContentType(ChatItemNullKey, items)) { ChatItemContent(items)(this, it) }
            // The "…" bubble is built on the spot and never stored. Its fixed key keeps it apart
            // from the message keys.
            if (typing.value) item(key = "typing") { Bubble(Store.Message(role = "assistant", text = "…")) }
        }
        // An error shows above the input until the next send clears it.
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = danger, fontSize = 11.5.sp) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { TorvibexField(value = draft, onValueChange = { draft = it }, hint = "说点什么…") }
            Spacer(Modifier.width(8.dp))
            // Sending needs a non-blank draft and no reply in progress.
            val canSend = draft.isNotBlank() && !busy.value
            // A disabled send button is drawn at 30% of the accent colour.
            Box(Modifier.size(42.dp).clip(CircleShape).background(if (canSend) accent else accent.copy(alpha = 0.30f))
                .clickable(enabled = canSend) { send() }.semantics { contentDescription = "发送" },
                contentAlignment = Alignment.Center) { TorvibexIcon(TorvibexIcon.send, 18.dp, Color.White) }
        }
    }
}

/** One chat bubble, the user's on the right, in the style [ThemeState.bubbleStyle] names. */
@Composable
fun Bubble(m: Store.Message) {
    // Only the "user" role is drawn on the right. Every other role is drawn on the left, on white.
    val mine = m.role == "user"
    // Style 1 is the second entry of BubbleStyles. Any other value draws round 18dp corners.
    val square = ThemeState.bubbleStyle == 1
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // The 280dp cap makes long text wrap instead of spanning the row.
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(if (square) 6.dp else 18.dp))
                .background(if (!mine) Color.White else if (square) accentDeep else accent)
                .padding(horizontal = 12.dp, vertical = 9.dp)
        ) {
            // An image, when present, sits above the text in the same bubble.
            m.imageData?.let { RemoteImage(it, Modifier.size(160.dp).clip(RoundedCornerShape(10.dp))) }
            // The text is skipped when empty, so an image-only message has no blank line under the
            // picture.
            if (m.text.isNotEmpty()) Text(m.text, color = if (mine) Color.White else ink, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}
