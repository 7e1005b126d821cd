/*
 * Two Compose screens read from and write to Store and Cloud: a persona editor and a moments feed.
 * PersonaEditor looks up one contact by id and copies its fields into local edit state. It lets
 * the user pick an image that is uploaded through Cloud as the avatar, and on save writes a
 * trimmed copy back to Store and, when a cloud token exists, to Cloud.setPersona. MomentsScreen
 * keeps a snapshot of Store.moments() in a MutableState and re-reads it after each add or delete
 * it performs. New moments come either from the draft field or from Cloud.chat, written in the
 * first contact's voice.
 */
package com.torvibex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.torvibex.app.Cloud
import com.torvibex.app.Store

// ─────────────────────────────────────────────
//  人设编辑器
// ─────────────────────────────────────────────

@Composable
fun PersonaEditor(contactId: String, onBack: () -> Unit) {
    // Keyed on contactId, so a different id re-runs the lookup. The result is null when no stored
    // contact has that id.
    val contact = remember(contactId) { Store.contacts().firstOrNull { it.id == contactId } }
    // 人设已不存在时直接返回上一页
    if (contact == null) {
        // onBack runs once from an effect after this composition, not during it. The early return
        // keeps the rest of the editor, which needs a non-null contact, from composing.
        LaunchedEffect(Unit) { onBack() }
        return
    }

    // These edit buffers are seeded from the contact on first composition only. Nothing reaches
    // Store until Save is tapped, so going back without saving discards them.
    var name by remember { mutableStateOf(contact.name) }
    var callUser by remember { mutableStateOf(contact.callUser) }
    var personality by remember { mutableStateOf(contact.personality) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Only changes the Save chip's background alpha, from 0.14 to 0.25.
    var isSaved by remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf(contact.avatar) }
    // True while an upload is in flight. It blocks reopening the picker and switches the label
    // under the avatar to the uploading text.
    var isUploading by remember { mutableStateOf(false) }
    var avatarError by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    // GetContent hands back the picked document's Uri, or null when the user leaves the picker; a
    // null Uri changes nothing.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Any exception while opening or reading becomes null, and openInputStream may itself
            // return null. Both fall through to the unreadable-image message below, as does a
            // zero-byte file.
            val bytes = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            if (bytes != null && bytes.isNotEmpty()) {
                // Uploading needs a cloud token. Without one the picked image is not kept, and
                // only the login message is shown.
                if (Store.cloudToken.isNotBlank()) {
                    isUploading = true; avatarError = null
                    // avatar changes to the returned URL only on success. A failed upload keeps
                    // the previous avatar and shows the exception message.
                    Cloud.uploadAvatar(Store.cloudToken, bytes) { res ->
                        isUploading = false
                        res.onSuccess { url -> avatar = url }
                        res.onFailure { e -> avatarError = "上传失败：${e.message}" }
                    }
                } else {
                    avatarError = "先登录云端才能同步头像"
                }
            } else {
                avatarError = "读不到这张图"
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
    ) {
        TorvibexTopBar(
            "人设", onBack,
            trailing = {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(accent.copy(alpha = if (isSaved) 0.25f else 0.14f))
                        .clickable(enabled = name.isNotBlank()) {
                            // Disabled while the name is blank. Name, call name and personality
                            // are trimmed, so "  Lin " is stored as "Lin". The avatar is the last
                            // uploaded URL or the original one.
                            val updated = contact.copy(
                                name = name.trim(), callUser = callUser.trim(),
                                personality = personality.trim(), avatar = avatar
                            )
                            // Store is updated first and in every case. The cloud copy is pushed
                            // only when a token exists, and its result callback is empty, so a
                            // failed sync is not shown here.
                            Store.updateContact(updated)
                            if (Store.cloudToken.isNotBlank()) {
                                // The relation type comes from Store.relation(), or an empty
                                // string when that returns null.
                                Cloud.setPersona(
                                    Store.cloudToken,
                                    updated.name, updated.avatar, updated.personality,
                                    updated.callUser, Store.relation()?.type ?: ""
                                ) {}
                            }
                            isSaved = true
                            onBack()
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("保存", fontSize = 12.5.sp, color = accent)
                }
            }
        )

        Column(Modifier .fillMaxSize() .padding(horizontal = 14.dp) .padding(top = 4.dp),
               verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // 头像预览
            Column(Modifier .fillMaxWidth() .padding(vertical = 10.dp),
                   horizontalAlignment = Alignment.CenterHorizontally) {
                // Tapping the circle opens the picker for any image type, unless an upload is
                // running.
                Box(Modifier .size(78.dp) .clip(CircleShape)
                        .clickable { if (!isUploading) launcher.launch("image/*") },
                    contentAlignment = Alignment.Center) {
                    if (avatar.isNotBlank()) {
                        RemoteImage(avatar, Modifier .fillMaxSize() .clip(CircleShape))
                    } else {
                        Box(Modifier .fillMaxSize() .clip(CircleShape) .background(accent.copy(alpha = 0.16f)),
                            contentAlignment = Alignment.Center) {
                            // Shows the name's first character, so "Lin" gives "L". An empty name,
                            // or one starting with a space, gives a blank character and falls back
                            // to "A".
                            Text(name.take(1).ifBlank { "A" }, fontSize = 26.sp, color = accent)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Label precedence: the uploading state first, then whether an avatar URL is set.
                Text(
                    if (isUploading) "上传中…" else if (avatar.isNotBlank()) "点头像换一张" else "设置头像",
                    Modifier .clickable { if (!isUploading) launcher.launch("image/*") },
                    fontSize = 11.sp, color = accent
                )
                avatarError?.let { Text(it, fontSize = 10.5.sp, color = danger) }
            }

            // 基本信息
            GlassCard(Modifier .fillMaxWidth(), radius = 22.dp) {
                Column(Modifier .padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    PersonaField("名字", name) { name = it }
                    PersonaField("TA 怎么称呼你", callUser) { callUser = it }
                }
            }

            // 性格
            GlassCard(Modifier .fillMaxWidth(), radius = 22.dp) {
                Column(Modifier .padding(16.dp)) {
                    Text("性格与说话方式", fontSize = 11.5.sp, color = inkFaint)
                    Spacer(Modifier.height(8.dp))
                    Box(Modifier .fillMaxWidth() .height(150.dp)
                            .clip(RoundedCornerShape(16.dp)) .background(Color.White.copy(alpha = 0.86f))
                            .border(0.8.dp, ink.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart) {
                        // The hint shares the Box with the text field and is drawn only while the
                        // text is empty, so it works as a placeholder behind the input.
                        if (personality.isEmpty()) {
                            Text("例如：话不多，但会记得你说过的小事；生气时不吵，只沉默一会儿。",
                                fontSize = 12.5.sp, color = inkFaint)
                        }
                        BasicTextField(
                            value = personality, onValueChange = { personality = it },
                            modifier = Modifier.fillMaxSize(),
                            textStyle = TextStyle(color = ink, fontSize = 13.sp)
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("这段会作为 system prompt 的一部分发给模型。", fontSize = 10.5.sp, color = inkFaint)
                }
            }

            // 危险操作
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(danger.copy(alpha = 0.08f))
                    .clickable { showDeleteDialog = true }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) { Text("删除这个人设和聊天记录", fontSize = 12.5.sp, color = danger) }
        }
    }

    // Confirming calls Store.deleteContact with the screen's id and makes no Cloud call. onBack
    // then leaves a screen whose contact no longer exists.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("删除这个人设？") },
            text = { Text("人设和所有聊天记录会一起删除，已安排的提醒也会取消。") },
            confirmButton = {
                TextButton(onClick = {
                    Store.deleteContact(contactId)
                    showDeleteDialog = false
                    onBack()
                }) { Text("删除", color = danger) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消", color = inkSoft) }
            }
        )
    }
}

/**
 * Stateless labelled single-line input. The caller owns the value and receives every edit through
 * onChange, as PersonaEditor does for name and callUser.
 */
@Composable
private fun PersonaField(hint: String, value: String, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(hint, fontSize = 11.5.sp, color = inkFaint)
        Spacer(Modifier.height(5.dp))
        Box(Modifier .fillMaxWidth() .height(46.dp)
                .clip(RoundedCornerShape(16.dp)) .background(Color.White.copy(alpha = 0.86f))
                .border(0.8.dp, ink.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
            BasicTextField(
                value = value, onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ink, fontSize = 13.5.sp),
                singleLine = true
            )
        }
    }
}

// ─────────────────────────────────────────────
//  朋友圈
// ─────────────────────────────────────────────

@Composable
fun MomentsScreen(onBack: () -> Unit) {
    // The list is a snapshot, and nothing here observes Store. Each change made on this screen
    // therefore reassigns momentsState.value from Store.moments() to trigger recomposition. The
    // MutableState itself is also passed into MomentItem.
    val momentsState = remember { mutableStateOf(Store.moments()) }
    val moments by momentsState
    var draft by remember { mutableStateOf("") }
    var isWriting by remember { mutableStateOf(false) }
    var writeError by remember { mutableStateOf<String?>(null) }
    // Only the first stored contact is used, both as the voice for generated posts and as the name
    // for them. It is read once while this screen stays composed.
    val contact = remember { Store.contacts().firstOrNull() }

    Column(Modifier .fillMaxSize()) {
        TorvibexTopBar(
            "朋友圈", onBack,
            trailing = {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(accent.copy(alpha = 0.12f))
                        .clickable(enabled = !isWriting && contact != null && Store.token.isNotBlank()) {
                            // The button is enabled only with a contact, a non-blank Store.token
                            // and no request pending. isWriting stays true until the result
                            // callback runs, which prevents a second concurrent request.
                            isWriting = true; writeError = null
                            val token = Store.token
                            val name = contact?.name ?: "TA"
                            // Cloud.chat receives the token, a system prompt that names the
                            // contact and limits the post to 30 characters, one user message, and
                            // an empty lambda as fourth argument. Only the final result is
                            // handled.
                            Cloud.chat(token,
                                "你是$name。写一条朋友圈，30 字以内，口语，不用 emoji，不加引号。",
                                listOf(Cloud.Msg("user", "写一条你今天想发的朋友圈。")),
                                {}) { result ->
                                isWriting = false
                                // The reply is trimmed and stored with author "ai". That author
                                // value is what later labels the post with the contact's name
                                // instead of "我".
                                result.onSuccess { text -> Store.addMoment(text.trim(), "ai"); momentsState.value = Store.moments() }
                                result.onFailure { e -> writeError = "TA 没写出来：${e.message}" }
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) { Text(if (isWriting) "写着…" else "让 TA 发", fontSize = 12.sp, color = accent) }
            }
        )

        // 发一条（真的写进列表）
        Row(Modifier .fillMaxWidth() .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier .weight(1f) .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.86f)).border(0.8.dp, ink.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart) {
                if (draft.isEmpty()) Text("说点什么…", fontSize = 13.5.sp, color = inkFaint)
                BasicTextField(
                    value = draft, onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = ink, fontSize = 13.5.sp),
                    maxLines = 3
                )
            }
            Spacer(Modifier.width(8.dp))
            // Send is enabled only for a non-blank draft. The draft is stored as typed, untrimmed,
            // through addMoment's one-argument form, then cleared before the list is re-read.
            Box(Modifier .size(42.dp) .clip(CircleShape)
                    .background(if (draft.isBlank()) accent.copy(alpha = 0.30f) else accent)
                    .semantics { contentDescription = "发布" }
                    .clickable(enabled = draft.isNotBlank()) { Store.addMoment(draft); draft = ""; momentsState.value = Store.moments() },
                contentAlignment = Alignment.Center) { TorvibexIcon(TorvibexIcon.send, 18.dp, Color.White) }
        }
        // Only generation failures are shown here; posting from the draft field sets no error.
        writeError?.let { Text(it, Modifier.padding(horizontal = 18.dp, vertical = 6.dp), fontSize = 11.5.sp, color = danger) }

        // An empty snapshot shows an icon and a caption in place of the list.
        if (moments.isEmpty()) {
            Box(Modifier .fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TorvibexIcon(TorvibexIcon.image, 36.dp, inkFaint.copy(alpha = 0.5f))
                    Spacer(Modifier.height(10.dp))
                    Text("还没有动态", fontSize = 13.sp, color = inkFaint)
                }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Items are keyed by id, so deleting one does not shift another card's state. Without
                // a contact, a single tap on any card deletes it at once, with no confirmation.
                if (contact != null) {
                    // The key and content type for each index come from MomentKeyAt and
                    // MomentContentTypeAt over the current list. MomentItem returns a content
                    // function, which is invoked with this item scope and the index.
                    items(moments.size, key = MomentKeyAt({ it.id }, moments), contentType = MomentContentTypeAt(MomentsNullKey, moments)) {
                        MomentItem(moments, contact, momentsState)(this, it)
                    }
                } else items(moments, key = { it.id }) { m ->
                    GlassCard(Modifier .fillMaxWidth() .clickable { Store.deleteMoment(m.id); momentsState.value = Store.moments() },
                        radius = 18.dp) {
                        Column(Modifier .padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // In this branch contact is null, so a post whose author is "ai" is
                            // labelled "TA"; any other author is labelled "我".
                            Text(
                                if (m.author == "ai") (contact?.name ?: "TA") else "我",
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink
                            )
                            Text(m.text, fontSize = 13.5.sp, color = ink, lineHeight = 22.sp)
                            Text(m.whenLabel, fontSize = 10.sp, color = inkFaint)
                        }
                    }
                }
            }
        }
    }
}
