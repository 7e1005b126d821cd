/*
 * Covers the moments feed through the UI: posting, liking and unliking, deleting, and asking a
 * contact to post. Store keeps moments newest first with a liked flag and a like count, and the
 * screen reflects each change after the composer or button is used.
 */
package com.torvibex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MomentsTest : Harness() {
    private fun post(text: String) {
        type(0, text)
        // The publish button is found by its content description.
        compose.onNodeWithContentDescription("发布").performClick()
        compose.waitForIdle()
    }

    @Test fun postLikeDeleteAndLetTaPost() {
        signIn()
        Store.addContact(Store.Contact(name = "小林"))
        launch(); click("发现"); click("朋友圈")
        post("第一条"); post("第二条")
        assertEquals(listOf("第二条", "第一条"), Store.moments().map { it.text })
        // Index 0 is the newest post, so the like lands on the second post.
        compose.onAllNodesWithText("♡ 0")[0].performClick()
        assertTrue(shown("♥ 1") && Store.moments().first().liked)
        click("♥ 1")
        assertTrue(shown("♡ 0") && !shown("♥ 1"))
        // Index 1 is the older post's delete, because the list is newest first.
        compose.onAllNodesWithText("删除")[1].performClick()
        compose.waitForIdle()
        assertEquals(listOf("第二条"), Store.moments().map { it.text })
        assertTrue(!shown("第一条"))
        // The contact writes a post in the background. It is stored with author ai and shows under
        // the contact's name.
        click("让 TA 发")
        waitFor { Store.moments().size == 2 }
        assertEquals("ai", Store.moments().first().author)
        assertTrue(shown("小林"))
    }
}
