/*
 * Moves chat messages between the local Store and the cloud under the kind "chat". pull downloads
 * a JSON array, keeps the well-formed entries and hands them to Store.mergeSynced, whose Int
 * result goes to done. push serialises every stored message and sends them all in one call. Both
 * return at once on a blank token, without invoking done.
 */
package com.torvibex.app.sync

import com.torvibex.app.Cloud
import com.torvibex.app.Store
import org.json.JSONArray
import org.json.JSONObject

/** 聊天记录跨设备同步（kind="chat"）。 */
object ChatSync {

    fun pull(token: String, done: (Result<Int>) -> Unit = {}) {
        if (token.isBlank()) return
        Cloud.dataGet(token, "chat") { result ->
            result.onSuccess { arr ->
                val msgs = (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val contactId = o.optString("contactId")
                    val id = o.optString("id")
                    // Entries missing either key are dropped instead of failing the whole pull; a
                    // missing role defaults to "user" and a missing time to 0.
                    if (contactId.isBlank() || id.isBlank()) return@mapNotNull null
                    Store.SyncedMessage(
                        contactId = contactId,
                        id = id,
                        role = o.optString("role", "user"),
                        text = o.optString("text"),
                        time = o.optLong("time")
                    )
                }
                done(Result.success(Store.mergeSynced(msgs)))
            }
            result.onFailure { done(Result.failure(it)) }
        }
    }

    fun push(token: String, done: (Result<Unit>) -> Unit = {}) {
        if (token.isBlank()) return
        val arr = JSONArray()
        Store.allMessages().forEach { msg ->
            val o = JSONObject()
            o.put("contactId", msg.contactId)
            o.put("id", msg.id)
            o.put("role", msg.role)
            o.put("text", msg.text)
            o.put("time", msg.time)
            arr.put(o)
        }
        // With no local messages, success is reported without a network call.
        if (arr.length() == 0) {
            done(Result.success(Unit))
            return
        }
        Cloud.dataAppend(token, "chat", arr) { done(it) }
    }
}
