/*
 * Tests Store and the UI state objects directly, with no UI or server. It covers the merge of
 * synced messages, backup import and export, moments and likes, relation parsing, the theme colour
 * fallback and session reset. This class does not extend Harness, so it gets no cleanStart and
 * sets up all the data each test reads.
 */
package com.torvibex.app

import androidx.compose.ui.graphics.Color
import com.torvibex.app.ui.SessionState
import com.torvibex.app.ui.ThemeState
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules in Store and the UI state that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Builds an assistant message whose text is its id, for contact c1 unless given.
     */
    private fun synced(id: String, time: Long, cid: String = "c1") = Store.SyncedMessage(cid, id, "assistant", id, time)

    @Test fun mergeSyncedDropsDuplicatesAndKeepsTimeOrder() {
        Store.saveMessages("c1", listOf(Store.Message(id = "a", time = 10), Store.Message(id = "c", time = 30)))
        // Local a at 10 and c at 30 exist. The incoming b at 20 is new; a is already present by
        // id; the second b repeats within the batch; an empty id and an empty contact id are
        // dropped. Only b is added, and the result is ordered by time as a, b, c.
        val added = Store.mergeSynced(listOf(synced("b", 20), synced("a", 99), synced("b", 20), synced("", 5), synced("x", 1, cid = "")))
        assertEquals(1, added)
        assertEquals(listOf("a", "b", "c"), Store.messages("c1").map { it.id })
    }

    @Test fun importKeepsExistingContactsButReplacesTheirMessages() {
        val kept = Store.addContact(Store.Contact(id = "c1", name = "本机的名字"))
        Store.append(kept.id, Store.Message(text = "本机的话"))
        val backup = """{"contacts":[{"id":"c1","name":"备份的名字","messages":[{"id":"m","text":"备份的话"}]},{"id":"c2","name":"新"}]}"""
        // The count is of new contacts only (c2). c1 keeps its local name, but its messages are
        // replaced by the backup's.
        assertEquals(1, Store.importJson(backup))
        assertEquals(listOf("本机的名字", "新"), Store.contacts().map { it.name })
        assertEquals(listOf("备份的话"), Store.messages("c1").map { it.text })
        // Malformed input throws rather than returning zero.
        assertThrows(JSONException::class.java) { Store.importJson("not json") }
    }

    @Test fun exportThenImportBringsContactsBack() {
        val c = Store.addContact(Store.Contact(name = "小林", avatar = "https://img.example/x.png"))
        // The avatar URL and the message's image data both come back after the round trip.
        Store.append(c.id, Store.Message(text = "早", imageData = "data:image/png;base64,AA=="))
        val backup = Store.exportJson()
        Store.clearAll()
        assertEquals(1, Store.importJson(backup))
        assertEquals(listOf("小林" to "https://img.example/x.png"), Store.contacts().map { it.name to it.avatar })
        assertEquals("data:image/png;base64,AA==", Store.messages(c.id).single().imageData)
    }

    @Test fun momentsAreNewestFirstAndLikesFollowTheOldFlag() {
        // Surrounding spaces are trimmed from the post text.
        Store.addMoment("  一  ")
        val second = Store.addMoment("二", "ai")
        assertEquals(listOf("二", "一"), Store.moments().map { it.text })
        // A like sets liked and raises the count by one, and a second toggle undoes both.
        Store.toggleLike(second.id)
        assertEquals(true to 1, Store.moments().first().let { it.liked to it.likes })
        Store.toggleLike(second.id)
        assertEquals(false to 0, Store.moments().first().let { it.liked to it.likes })
    }

    @Test fun aCorruptRelationReadsAsNone() {
        Store.saveRelation(Store.Relation(partnerId = "c1", partnerName = "小林"))
        // A relation saved without a type reads back as 恋人.
        assertEquals("恋人", Store.relation()!!.type)
        // Broken JSON is written straight into the relation key of the app's preferences, and
        // reading it gives no relation instead of an error.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("torvibex_native", 0)
            .edit().putString("relation", "{broken").commit()
        assertNull(Store.relation())
    }

    @Test fun themeFallsBackAndSessionResets() {
        // A colour that cannot be parsed leaves the accent at 0xFF3F9D90.
        ThemeState.apply("not a colour", 1)
        assertEquals(Color(0xFF3F9D90), ThemeState.accent)
        SessionState.apply(Cloud.Session(true, "confirmed", "u", "a", "ai", "b", "1", "2", "3", "o", "p"))
        // reset puts loaded, needPay, bindStatus, userName and payUrl back to their defaults after
        // a full session was applied.
        SessionState.reset()
        assertEquals(listOf(false, false, "none", "", ""), SessionState.run { listOf(loaded, needPay, bindStatus, userName, payUrl) })
    }
}
