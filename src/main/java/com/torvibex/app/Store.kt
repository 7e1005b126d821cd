/*
 * Keeps the app's data offline in one private SharedPreferences file. Settings live under fixed
 * keys, the contact list is a single JSON array, each contact's messages are a separate JSON array
 * keyed by that contact's id, and moments and the relation have their own keys. init must be
 * called before any other member, because every accessor goes through the lateinit prefs. List
 * changes are read-modify-write: the whole array is parsed, changed in memory and written back
 * with apply, which updates the in-memory preferences at once and writes to disk later. Backup
 * export/import and cloud-sync merging walk the contact list and then each contact's message key.
 */
package com.torvibex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** 离线持久化（SharedPreferences JSON）：登录态 / 联络人 / 每人独立消息。 */
object Store {
    /**
     * Assigned only by init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * The defaults apply only to newly created contacts; values parsed back from storage replace
     * them, so a stored entry with no id comes back with an empty id.
     */
    data class Contact(
        val id: String = UUID.randomUUID().toString(),
        val name: String = "",       // 用户对 ta 的昵称
        val callUser: String = "",   // 其对我的称呼
        val personality: String = "",// 人格设定
        val avatar: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * A null imageData means a text-only message; the role defaults to "user" both here and when
     * parsing.
     */
    data class Message(
        val id: String = UUID.randomUUID().toString(),
        val role: String = "user",
        val text: String = "",
        val time: Long = System.currentTimeMillis(),
        val imageData: String? = null // 图片消息的数据，没有图片时为 null
    )
    // 朋友圈：一条动态
    data class Moment(
        val id: String = UUID.randomUUID().toString(),
        val author: String = "me",
        val text: String = "",
        val time: Long = System.currentTimeMillis(),
        val likes: Int = 0,
        val liked: Boolean = false
    )
    data class Relation(
        val partnerId: String = "",
        val partnerName: String = "",
        val type: String = "恋人",
        val since: Long = System.currentTimeMillis()
    )

    fun init(context: Context) {
        /**
         * Every key used below lives in this one file, so data stays separate from other
         * preference files.
         */
        prefs = context.getSharedPreferences("torvibex_native", Context.MODE_PRIVATE)
    }

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value).apply()

    // 客户端标识：首次调用时生成 16 位随机 id 并保存
    fun clientId(): String {
        var id = prefs.getString("client_id", "") ?: ""
        // Treating a blank value as absent covers both a missing key and a null result.
        if (id.isBlank()) {
            // A 36-character UUID loses its 4 hyphens, leaving 32 hex digits, and the first 16 are
            // kept.
            id = UUID.randomUUID().toString().replace("-", "").take(16)
            // Persisting the id here means later calls find a non-blank value and return the same
            // id.
            prefs.edit().putString("client_id", id).apply()
        }
        return id
    }

    // QQ 登录发起时生成的 state，回跳深链带回同一个值才认
    var qqState: String
        get() = prefs.getString("qq_state", "") ?: ""
        set(value) = prefs.edit().putString("qq_state", value).apply()

    var accountName: String
        get() = prefs.getString("account", "") ?: ""
        set(value) = prefs.edit().putString("account", value).apply()

    var cloudToken: String
        get() = prefs.getString("cloud_token", "") ?: ""
        set(value) = prefs.edit().putString("cloud_token", value).apply()

    var cloudApiKey: String
        get() = prefs.getString("cloud_api_key", "") ?: ""
        set(value) = prefs.edit().putString("cloud_api_key", value).apply()

    // 主题色 hex(#RRGGBB)，默认 #3F9D90
    var themeAccent: String
        get() = prefs.getString("theme_accent", "#3F9D90") ?: ""
        set(value) = prefs.edit().putString("theme_accent", value).apply()

    // 气泡样式索引，默认 0
    var bubbleStyle: Int
        get() = prefs.getInt("bubble_style", 0)
        set(value) = prefs.edit().putInt("bubble_style", value).apply()

    // 是否显示动作说明，默认开
    var actionDescriptions: Boolean
        get() = prefs.getBoolean("action_descriptions", true)
        set(value) = prefs.edit().putBoolean("action_descriptions", value).apply()

    var platformAware: Boolean
        get() = prefs.getBoolean("platform_aware", true)
        set(value) = prefs.edit().putBoolean("platform_aware", value).apply()

    fun relation(): Relation? {
        val raw = prefs.getString("relation", "") ?: ""
        // Returns null when nothing is stored or when the stored text is not valid JSON, because
        // runCatching turns the parse error into null.
        return if (raw.isBlank()) null else runCatching {
            val o = JSONObject(raw)
            Relation(
                partnerId = o.optString("partnerId"),
                partnerName = o.optString("partnerName"),
                type = o.optString("type", "恋人"),
                since = o.optLong("since", System.currentTimeMillis())
            )
        }.getOrNull()
    }

    /**
     * Writes all four fields, so relation() reads back the same values instead of falling back to
     * its defaults.
     */
    fun saveRelation(r: Relation) {
        val o = JSONObject()
        o.put("partnerId", r.partnerId); o.put("partnerName", r.partnerName)
        o.put("type", r.type); o.put("since", r.since)
        prefs.edit().putString("relation", o.toString()).apply()
    }

    /**
     * After this, relation() returns null again.
     */
    fun clearRelation() = prefs.edit().remove("relation").apply()

    var glassEnabled: Boolean
        get() = prefs.getBoolean("glass", true)
        set(value) = prefs.edit().putBoolean("glass", value).apply()

    // —— 首次启动引导状态 —— //
    var bootInProgress: Boolean
        get() = prefs.getBoolean("boot_in_progress", false)
        set(value) = prefs.edit().putBoolean("boot_in_progress", value).apply()
    var bootstrapVersion: String
        get() = prefs.getString("bootstrap_version", "") ?: ""
        set(value) = prefs.edit().putString("bootstrap_version", value).apply()
    var bootstrapSkipped: Boolean
        get() = prefs.getBoolean("bootstrap_skipped", false)
        set(value) = prefs.edit().putBoolean("bootstrap_skipped", value).apply()
    var lastMirror: String
        get() = prefs.getString("last_mirror", "") ?: ""
        set(value) = prefs.edit().putString("last_mirror", value).apply()

    // —— 联络人 —— //
    fun contacts(): List<Contact> {
        // With the "[]" default, a fresh install parses to an empty list.
        val raw = prefs.getString("contacts", "[]") ?: "[]"
        // The whole list is wrapped in one runCatching, so a single entry that is not a JSON
        // object turns the entire result into an empty list, not a partial one.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields read as empty strings, and a missing createdAt reads as 0.
                Contact(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    callUser = o.optString("callUser"),
                    personality = o.optString("personality"),
                    avatar = o.optString("avatar"),
                    createdAt = o.optLong("createdAt")
                )
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Replaces the whole stored array and keeps the order of the list it is given.
     */
    fun saveContacts(list: List<Contact>) {
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(JSONObject().apply {
                put("id", c.id); put("name", c.name); put("callUser", c.callUser)
                put("personality", c.personality); put("avatar", c.avatar)
                put("createdAt", c.createdAt)
            })
        }
        prefs.edit().putString("contacts", arr.toString()).apply()
    }

    /**
     * Appends without checking for an existing id, so calling it twice with the same contact
     * stores a duplicate.
     */
    fun addContact(c: Contact): Contact {
        val list = contacts().toMutableList()
        list += c
        saveContacts(list)
        return c
    }

    // —— 消息 —— //
    fun messages(contactId: String): List<Message> {
        // Each contact's messages sit under their own key, so loading one chat never parses the
        // others.
        val raw = prefs.getString("msgs_$contactId", "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // An absent or blank imageData reads back as null, which matches saveMessages
                // leaving the key out for text-only messages.
                Message(
                    id = o.optString("id"),
                    role = o.optString("role", "user"),
                    text = o.optString("text"),
                    time = o.optLong("time"),
                    imageData = o.optString("imageData").takeIf { it.isNotBlank() }
                )
            }
        }.getOrElse { emptyList() }
    }

    fun saveMessages(contactId: String, list: List<Message>) {
        val arr = JSONArray()
        list.forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id); put("role", m.role); put("text", m.text); put("time", m.time)
                if (m.imageData != null) put("imageData", m.imageData)
            })
        }
        prefs.edit().putString("msgs_$contactId", arr.toString()).apply()
    }

    /**
     * Returns the full updated list, so the caller can refresh without reading storage again.
     */
    fun append(contactId: String, m: Message): List<Message> {
        val list = messages(contactId).toMutableList()
        list += m
        saveMessages(contactId, list)
        return list
    }

    // 清掉所有本地联络人及其消息
    fun clearAll() {
        // Ids are gathered before the contact list is removed, since their message keys can only
        // be found through it. Token, settings, relation and moments are left untouched.
        val ids = contacts().map { it.id }
        val ed = prefs.edit()
        ids.forEach { ed.remove("msgs_$it") }
        ed.remove("contacts")
        ed.apply()
    }

    // —— 备份导入 / 导出 —— //
    fun exportJson(): String {
        // The output holds version 1, the account name and each contact with its messages nested
        // inside. toString(2) pretty-prints it with two-space indents.
        val root = JSONObject()
        root.put("app", "torvibex-native")
        root.put("version", 1)
        root.put("exportedAt", System.currentTimeMillis())
        root.put("account", accountName)
        val arr = JSONArray()
        contacts().forEach { c ->
            arr.put(JSONObject().apply {
                put("id", c.id); put("name", c.name); put("callUser", c.callUser)
                put("personality", c.personality); put("avatar", c.avatar)
                put("createdAt", c.createdAt)
                val msgs = JSONArray()
                // Only message keys of contacts that are currently listed are exported.
                messages(c.id).forEach { m ->
                    msgs.put(JSONObject().apply {
                        put("id", m.id); put("role", m.role); put("text", m.text); put("time", m.time)
                        if (m.imageData != null) put("imageData", m.imageData)
                    })
                }
                put("messages", msgs)
            })
        }
        root.put("contacts", arr)
        return root.toString(2)
    }

    /**
     * Malformed JSON throws from here to the caller. The return value counts newly added contacts
     * only, and is 0 when there is no "contacts" array.
     */
    fun importJson(raw: String): Int {
        val root = JSONObject(raw)
        val arr = root.optJSONArray("contacts") ?: return 0
        val list = contacts().toMutableList()
        var added = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val c = Contact(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                name = o.optString("name"),
                callUser = o.optString("callUser"),
                personality = o.optString("personality"),
                avatar = o.optString("avatar"),
                createdAt = o.optLong("createdAt", System.currentTimeMillis())
            )
            // If a contact with the same id already exists, the local profile is kept and the
            // imported one is ignored.
            if (list.none { it.id == c.id }) { list += c; added++ }
            val msgsJson = o.optJSONArray("messages")
            if (msgsJson != null) {
                val ml = mutableListOf<Message>()
                for (j in 0 until msgsJson.length()) {
                    val m = msgsJson.getJSONObject(j)
                    ml += Message(
                        id = m.optString("id").ifBlank { UUID.randomUUID().toString() },
                        role = m.optString("role", "user"),
                        text = m.optString("text"),
                        time = m.optLong("time", System.currentTimeMillis()),
                        imageData = m.optString("imageData").takeIf { it.isNotBlank() }
                    )
                }
                // This replaces the contact's entire local message list with the imported one,
                // even for a contact that already existed. When "messages" is absent, local
                // messages are left alone.
                saveMessages(c.id, ml)
            }
        }
        // The contact list is written once, after all entries have been merged.
        saveContacts(list)
        return added
    }

    // —— 联络人编辑 / 删除（删除时连带消息一起）—— //
    fun updateContact(c: Contact) {
        // Replaces by id; an id that is not in the list changes nothing and is not inserted.
        saveContacts(contacts().map { if (it.id == c.id) c else it })
    }

    /**
     * Removes the profile and its message key in two separate apply calls.
     */
    fun deleteContact(id: String) {
        saveContacts(contacts().filterNot { it.id == id })
        prefs.edit().remove("msgs_$id").apply()
    }

    // —— 云端同步 —— //
    data class SyncedMessage(val contactId: String, val id: String, val role: String, val text: String, val time: Long)

    /**
     * Covers only contacts that are in the list, and drops imageData.
     */
    fun allMessages(): List<SyncedMessage> {
        val out = mutableListOf<SyncedMessage>()
        for (c in contacts()) {
            for (m in messages(c.id)) out += SyncedMessage(c.id, m.id, m.role, m.text, m.time)
        }
        return out
    }

    // 把同步来的消息合并到本地（按消息 id 去重、按时间排序）。返回新增消息数。
    fun mergeSynced(items: List<SyncedMessage>): Int {
        var added = 0
        // Messages are grouped by contact so that each contact's key is read and written once.
        // Entries with a blank contact id are skipped.
        for ((cid, group) in items.groupBy { it.contactId }) {
            if (cid.isBlank()) continue
            val list = messages(cid).toMutableList()
            // seen is seeded with the local ids, and add returns false for repeats. This drops
            // incoming copies of local messages and also duplicates within the same batch; blank
            // ids are skipped.
            val seen = list.map { it.id }.toMutableSet()
            for (s in group) {
                if (s.id.isNotBlank() && seen.add(s.id)) {
                    // Synced messages are stored without imageData. A contact id that is not in
                    // the contact list still gets its key written, but contacts(), allMessages and
                    // exportJson never reach it.
                    list += Message(id = s.id, role = s.role, text = s.text, time = s.time)
                    added++
                }
            }
            // 按时间排序
            list.sortBy { it.time }
            // The list is written even when nothing was added, so it is still saved sorted.
            saveMessages(cid, list)
        }
        return added
    }

    // —— 朋友圈（本地保存的动态）—— //
    fun moments(): List<Moment> {
        val raw = prefs.getString("moments", "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing likes reads as 0, liked as false and author as "me".
                Moment(
                    id = o.optString("id"),
                    author = o.optString("author", "me"),
                    text = o.optString("text"),
                    time = o.optLong("time"),
                    likes = o.optInt("likes"),
                    liked = o.optBoolean("liked")
                )
            }
        }.getOrElse { emptyList() }
    }

    fun saveMoments(list: List<Moment>) {
        val arr = JSONArray()
        list.forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id); put("author", m.author); put("text", m.text)
                put("time", m.time); put("likes", m.likes); put("liked", m.liked)
            })
        }
        prefs.edit().putString("moments", arr.toString()).apply()
    }

    /**
     * Text is trimmed, and the new moment is placed first, so the stored list runs newest first.
     */
    fun addMoment(text: String, author: String = "me"): Moment {
        val m = Moment(author = author, text = text.trim())
        saveMoments(listOf(m) + moments())
        return m
    }

    fun toggleLike(id: String) {
        val list = moments().map {
            // Example: liked=false with likes=3 becomes liked=true with 4, and toggling again
            // gives false with 3. An unknown id leaves every entry unchanged, but the list is
            // still written back.
            if (it.id == id) it.copy(liked = !it.liked, likes = it.likes + if (it.liked) -1 else 1) else it
        }
        saveMoments(list)
    }

    fun deleteMoment(id: String) {
        // Writes back every moment except those whose id matches.
        saveMoments(moments().filterNot { it.id == id })
    }
}
