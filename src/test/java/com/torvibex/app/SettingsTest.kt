/*
 * Drives the settings screen and checks each change reaches Store and the shared UI state. It
 * covers appearance persisting across app.onCreate, reply-style switches, relation set and clear,
 * backup export and import through the picker, and clearing chats. It also covers sign-out,
 * opening a cloud account, the unpaid activation path and device binding. Several tests rely on
 * the server's order, binding and upload endpoints changing state that the screen then refreshes.
 */
package com.torvibex.app

import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ActivityScenario
import com.torvibex.app.chat.ChatStyle
import com.torvibex.app.ui.AuthState
import com.torvibex.app.ui.SessionState
import com.torvibex.app.ui.ThemeState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : Harness() {
    /**
     * Opens the app signed in and goes to the settings tab.
     */
    private fun settings(): ActivityScenario<MainActivity> = launch().also { click("设置") }

    @Test fun appearanceTakesEffectAndSurvivesARestart() {
        signIn(); settings()
        assertTrue(UiPrefs.glass)
        // Two glass clicks turn it off and on again while the screen stays usable, and a third
        // leaves it off.
        click("紫"); click("方正"); click("玻璃效果"); click("玻璃效果")
        assertTrue(UiPrefs.glass && shown("退出登录"))
        click("玻璃效果")
        // The purple swatch sets accent 0xFF6B5BD6, and 方正 selects bubble style 1.
        assertEquals(Color(0xFF6B5BD6), ThemeState.accent)
        assertEquals(listOf("#6B5BD6", 1, false), listOf(Store.themeAccent, ThemeState.bubbleStyle, UiPrefs.glass))
        // The in-memory values are overwritten, so only a reload from Store in onCreate can bring
        // the saved ones back.
        ThemeState.apply("#3F9D90", 0); UiPrefs.glass = true
        app.onCreate()
        assertEquals(listOf(Color(0xFF6B5BD6), 1, false), listOf(ThemeState.accent, ThemeState.bubbleStyle, UiPrefs.glass))
    }

    @Test fun replyStyle() {
        signIn(); settings()
        // Turns off action descriptions and platform awareness, then picks the WECHAT platform.
        click("保留动作描写（括号里的动作）"); click("按聊天平台调整语气"); click("微信")
        assertEquals(listOf(false, false, ChatStyle.Platform.WECHAT), listOf(Store.actionDescriptions, Store.platformAware, ChatStyle.platform))
    }

    @Test fun relationIsSetAndCleared() {
        signIn(); Store.addContact(Store.Contact(name = "小林")); settings()
        // A partner relation defaults to the 恋人 type.
        click("小林"); click("设为伴侣")
        assertEquals("小林" to "恋人", Store.relation()!!.let { it.partnerName to it.type })
        assertTrue(shown("小林 · 恋人 · 自", substring = true))
        click("解除关系")
        assertNull(Store.relation())
        assertTrue(shown("还没有设定"))
    }

    @Test fun backupExportAndImport() {
        signIn()
        val c = Store.addContact(Store.Contact(name = "小林"))
        Store.append(c.id, Store.Message(text = "早"))
        val file = File(app.cacheDir, "backup.json")
        val scenario = settings()
        // The picker answer supplies the export target, and the file gets the contact's name.
        click("导出备份"); pick(scenario, file)
        assertTrue(file.readText().contains("小林"))
        assertTrue(shown("已导出 1 个联系人"))
        Store.clearAll()
        // After clearAll, import brings back the contact and its message under the same id.
        click("导入备份"); pick(scenario, file)
        assertTrue(shown("导入了 1 个联系人"))
        assertEquals(listOf("早"), Store.messages(c.id).map { it.text })
        file.writeText("not a backup")
        // Text that is not JSON shows the failure message instead of throwing out of the screen.
        click("导入备份"); pick(scenario, file)
        assertTrue(shown("导入失败：", substring = true))
    }

    @Test fun clearLocalChatsAfterConfirming() {
        signIn(); Store.addContact(Store.Contact(name = "小林")); settings()
        // Cancel leaves everything, and only the confirm button clears.
        click("清空本地聊天"); click("取消")
        assertEquals(1, Store.contacts().size)
        click("清空本地聊天"); click("清空")
        assertTrue(Store.contacts().isEmpty())
    }

    @Test fun signOutShowsSignIn() {
        signIn(); settings()
        click("退出登录")
        assertTrue(shown("密码登录"))
        // Sign-out clears the token, the cloud token and the loaded session together.
        assertTrue(!AuthState.loggedIn && Store.cloudToken.isEmpty() && !SessionState.loaded)
    }

    @Test fun openACloudAccount() {
        // E-mail sign-in leaves no cloud token.
        val mail = "mail@torvibex.test"
        // Only AuthState is set, so Store has no cloud token until the account is opened.
        AuthState.set(server.issue(mail), mail)
        server.markPaid(server.user(mail).orderNo)
        val scenario = settings()
        click("开通云端账号")
        click("开通")
        // Submitting empty fields is refused before any request is made.
        assertTrue(shown("手机号和 AI 名字都要填"))
        type(0, "13800000000"); type(1, "小林")
        // The avatar is optional. A picked file is uploaded, and the session gets a /files/ path
        // for it.
        click("选头像（可不选）"); pick(scenario, File(app.cacheDir, "a.png").apply { writeBytes(StandInPng) })
        click("开通")
        waitForText("激活账号")
        assertTrue(Store.cloudToken.isNotBlank())
        assertEquals("小林", SessionState.aiName)
        assertTrue(SessionState.aiAvatar.startsWith("/files/"))
    }

    @Test fun activationStaysUnpaidUntilTheOrderIsPaid() {
        signIn(paid = false)
        val scenario = launch()
        waitFor { SessionState.orderNo.isNotBlank() }
        click("去支付（微信 / 支付宝）")
        // The pay button opens the server's pay page for the current order number.
        scenario.onActivity { assertEquals("${server.url}/cloud.example/pay/${SessionState.orderNo}", shadowOf(it).nextStartedActivity.dataString) }
        // The order reads as unpaid until the server marks it paid.
        assertFalse(await<Boolean> { Cloud.orderStatus(Store.cloudToken, SessionState.orderNo, it) }.getOrThrow())
        server.markPaid(SessionState.orderNo)
        // Refreshing after payment lets the app past activation to the chat tab.
        click("刷新激活状态")
        waitForText("聊天")
    }

    @Test fun deviceBinding() {
        signIn(); settings()
        click("设备绑定")
        waitForText("用微信扫码，按网页提示发一次手机号")
        click("我已在微信里完成")
        waitForText("等待确认")
        // The server confirms pending bindings, and the screen's polling picks up the confirmed
        // status.
        server.confirmBindings()
        waitForText("已绑定")
        assertEquals("confirmed", SessionState.bindStatus)
    }

    private companion object {
        val StandInPng = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
    }
}
