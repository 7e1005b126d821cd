/*
 * Drives the chat screens end to end through Harness. The tests add and open a contact, send a
 * message and watch the streamed reply land in Store as bubbles, then flip reply-style switches
 * and check the prompt shrinks. Other tests cover a failed send, the persona editor's save and
 * delete (mirrored to the server), and pulling messages another device wrote. Messages reach the
 * UI and Store asynchronously, so each check waits on Store or on the screen rather than reading
 * right after the click.
 */
package com.torvibex.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : Harness() {
    /**
     * The composer is the first editable node, and the send button is found by its content
     * description rather than by text.
     */
    private fun send(text: String) {
        type(0, text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    @Test fun addAndOpenAContact() {
        signIn(); launch()
        assertTrue(shown("还没有联系人，点右上角 + 添加"))
        compose.onNodeWithContentDescription("添加联系人").performClick()
        type(0, "小林"); click("添加")
        assertEquals(listOf("小林"), Store.contacts().map { it.name })
        click("小林")
        assertTrue(shown("人设") && shown("说点什么…"))
    }

    @Test fun aReplyStreamsIntoBubbles() {
        val account = signIn()
        // A contact with a call name and personality, plus a saved relation, fills the five prompt
        // lines the reply reports.
        val c = Store.addContact(Store.Contact(name = "小林", callUser = "阿辰", personality = "话不多。"))
        Store.saveRelation(Store.Relation(partnerId = c.id, partnerName = "小林"))
        launch(); click("小林")
        send("你好")
        // The three messages are the user's text and a reply split into two bubbles: the echo and
        // the prompt line count.
        waitFor { Store.messages(c.id).size == 3 }
        // The prompt has five lines: name, how TA calls the user, personality, relation, platform.
        assertEquals(listOf("你好", "（点头）收到「你好」。这是你的第 1 句。", "设定有 5 行。"), Store.messages(c.id).map { it.text })
        assertTrue(shown("设定有 5 行。"))
        // Turning both switches off removes the (点头) action from the echo and the platform line
        // from the prompt, leaving four lines.
        Store.actionDescriptions = false; Store.platformAware = false
        send("再见")
        waitFor { Store.messages(c.id).size == 6 }
        assertEquals(listOf("收到「再见」。这是你的第 2 句。", "设定有 4 行。"), Store.messages(c.id).takeLast(2).map { it.text })
        // sendChunks pushed the conversation to the cloud.
        waitFor { (server.user(account).data["chat"]?.length() ?: 0) >= 6 }
    }

    @Test fun aFailedSendGivesTheDraftBack() {
        signIn()
        val c = Store.addContact(Store.Contact(name = "小林"))
        // Requests to this host fail while it is in server.down, so the send cannot reach the chat
        // service.
        server.down += "chat.example"
        launch(); click("小林")
        send("在吗")
        waitForText("发送失败", substring = true)
        // On failure the typed text goes back into the composer and nothing is stored for the
        // contact.
        assertTrue(shown("在吗") && Store.messages(c.id).isEmpty())
    }

    @Test fun personaEditorSavesAndDeletes() {
        val account = signIn()
        val c = Store.addContact(Store.Contact(name = "小林"))
        Store.append(c.id, Store.Message(text = "早"))
        launch(); click("小林"); click("人设")
        type(1, "阿辰")
        click("保存")
        assertEquals("阿辰", Store.contacts().single().callUser)
        // Saving a persona also pushes it to the account on the server, where the call name is
        // kept under callMe.
        waitFor { server.user(account).persona.optString("callMe") == "阿辰" }
        // Deleting asks for confirmation and removes both the contact and its messages.
        click("人设"); click("删除这个人设和聊天记录"); click("删除")
        assertTrue(Store.contacts().isEmpty() && Store.messages(c.id).isEmpty())
        assertTrue(shown("还没有联系人，点右上角 + 添加"))
    }

    @Test fun theChatTabPullsAnotherDevicesMessages() {
        signIn()
        val c = Store.addContact(Store.Contact(name = "小林"))
        val other = JSONArray().put(JSONObject().put("contactId", c.id).put("id", "m1").put("role", "assistant")
            .put("text", "另一台设备上说的").put("time", 5))
        // The message is written to the cloud before launch, so only the chat tab's pull can bring
        // it into Store, keeping the id m1.
        await<Unit> { Cloud.dataAppend(Store.cloudToken, "chat", other, it) }.getOrThrow()
        launch()
        waitForText("另一台设备上说的")
        assertEquals(listOf("m1"), Store.messages(c.id).map { it.id })
    }
}
