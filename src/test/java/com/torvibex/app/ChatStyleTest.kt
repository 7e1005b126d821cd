/*
 * Checks ChatStyle's reply shaping. It covers dropping parenthesised actions, cutting a reply into
 * short bubbles, the per-platform prompt line and the pause before each bubble.
 */
package com.torvibex.app

import com.torvibex.app.chat.ChatStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatStyleTest {
    /**
     * Short full-width asides go, including one that sits before the full stop. The half-width
     * (v2.0) and the long full-width aside at the end stay.
     */
    @Test fun stripActionsDropsActionsAndKeepsTechnicalBrackets() {
        assertEquals(
            "好的，版本 (v2.0) 更新了。（这是一段超过十个字的解释说明）",
            ChatStyle.stripActions("（微笑）好的，版本 (v2.0) 更新了（我想想）。（这是一段超过十个字的解释说明）")
        )
    }

    @Test fun splitKeepsBubblesShort() {
        assertEquals(listOf("一。二。", "三！"), ChatStyle.split("一。二。三！"))
        // With no sentence end in 81 characters, the split falls after the comma, so each half
        // becomes its own bubble.
        val long = "a".repeat(40) + "，" + "b".repeat(40)
        assertEquals(listOf("a".repeat(40) + "，", "b".repeat(40)), ChatStyle.split(long))
        // Blank input gives no bubbles rather than one empty bubble.
        assertEquals(emptyList<String>(), ChatStyle.split("  "))
    }

    @Test fun platformAndPause() {
        // ChatStyle.platform is global and this class does not extend Harness, so the test sets
        // APP again before checking pauses. The pause grows with length: one character waits 450
        // ms and a hundred wait 1100 ms.
        assertNull(ChatStyle.platformInstruction(false))
        ChatStyle.platform = ChatStyle.Platform.WECHAT
        assertTrue(ChatStyle.platformInstruction(true)!!.contains("微信"))
        ChatStyle.platform = ChatStyle.Platform.APP
        assertEquals(450L, ChatStyle.pauseMillis("短"))
        assertEquals(1100L, ChatStyle.pauseMillis("长".repeat(100)))
    }
}
