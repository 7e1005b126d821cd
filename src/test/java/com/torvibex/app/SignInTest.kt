/*
 * Covers every sign-in path against the test server: password, email code, and QQ web sign-in that
 * returns through a deep link. It also checks the session check at start and the Cloud client's
 * failover and error rules. Password and email sign-in go through the form fields by index, while
 * the QQ flow reads the server's redirect by hand and feeds the resulting link into MainActivity.
 * A fresh password account is unpaid, so it lands on activation with an order number.
 */
package com.torvibex.app

import android.content.Intent
import android.net.Uri
import com.torvibex.app.ui.AuthState
import com.torvibex.app.ui.SessionState
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInTest : Harness() {
    /**
     * The server accepts this account with the password demo1234.
     */
    private val account = "demo@torvibex.test"

    @Test fun passwordSignInReachesActivation() {
        launch()
        type(0, account); type(1, "demo1234")
        click("登录")
        waitForText("激活账号")
        assertEquals(account, AuthState.account)
        assertTrue(Store.cloudToken.isNotBlank() && SessionState.needPay)
        assertEquals(server.user(account).orderNo, SessionState.orderNo)
        // The API key arrives after sign-in, so the test waits for it.
        waitFor { Store.cloudApiKey == server.user(account).apiKey }
    }

    @Test fun passwordSignInShowsWhatWentWrong() {
        launch()
        // Empty fields are caught before any request.
        click("登录")
        assertTrue(shown("账号和密码都要填"))
        type(0, account); type(1, "wrong")
        click("登录")
        waitForText("登录失败：账号或密码不对")
        assertTrue(!AuthState.loggedIn)
    }

    @Test fun emailCodeSignIn() {
        val email = "lin@torvibex.test"
        launch()
        click("邮箱验证码")
        type(0, email)
        click("发送验证码")
        waitForText("验证码已发送，检查邮箱")
        // After sending, the send-code button is replaced by the sent notice.
        assertFalse(shown("发送验证码"))
        type(1, "000000")
        click("登录")
        waitForText("登录失败：验证码不对或已过期")
        // Swaps the wrong code for the one the server recorded for this address.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(server.codes.getValue(email))
        click("登录")
        waitForText("聊天")
        assertEquals(email, AuthState.account)
    }

    @Test fun qqSignInThroughTheDeepLink() {
        // Built with Robolectric directly so newIntent can deliver deep links to the running
        // activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        click("QQ 登录（网页授权）")
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Fetches the start URL without following redirects and turns its Location header into a
        // deep-link intent, which is what the browser would open.
        fun redirect(start: String): Intent {
            val conn = URL(start).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            return Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")))
        }
        // A link that this sign-in did not start signs no one in.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("torvibex://login?token=tk-other&state=other")))
        assertFalse(AuthState.loggedIn)
        val link = redirect(opened.data.toString())
        // The link resolves to MainActivity through the manifest's intent filter.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        controller.newIntent(link)
        assertEquals("QQ 登录", AuthState.account)
        assertEquals(link.data!!.getQueryParameter("token"), AuthState.token)
        // The link works once; a cold start from the link of a new sign-in signs in too.
        AuthState.clear()
        // The used link no longer signs in, even on a cold start.
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertFalse(AuthState.loggedIn)
        // A new sign-in URL's link works when it is the launching intent.
        Robolectric.buildActivity(MainActivity::class.java, redirect(Cloud.qqLoginUrl())).setup()
        assertTrue(AuthState.loggedIn)
    }

    @Test fun aStoredSessionIsCheckedAtStart() {
        val account = signIn()
        // Closing right after launch still lets the session check finish. The user name is the
        // account's local part.
        launch().close()
        waitFor { SessionState.loaded }
        assertEquals(account.substringBefore('@'), SessionState.userName)
        // A token the server refuses signs the user out.
        Store.cloudToken = "tk-unknown"
        // An unknown token fails the check at start and returns to sign-in.
        launch()
        waitForText("密码登录")
        assertFalse(AuthState.loggedIn)
    }

    @Test fun cloudRules() {
        // The account service falls through to the next base while one is down.
        server.down += "login-one.example"
        // The first base is down, so login succeeds on the next one.
        assertTrue(await<String> { Cloud.login(account, "demo1234", it) }.getOrThrow().startsWith("tk-"))
        server.down += listOf("login-two.example", "login-three.example")
        // With all three bases down, the last failure's HTTP status is reported.
        assertEquals("HTTP 503", await<String> { Cloud.login(account, "demo1234", it) }.exceptionOrNull()?.message)
        // /v1 replies: a body code other than 200 or 0 fails with its msg; 426 asks for an update.
        assertEquals("未登录或登录已过期", await<Cloud.Session> { Cloud.me("tk-unknown", it) }.exceptionOrNull()?.message)
        // A forced update turns the reply into the update message instead of the sign-in error.
        server.requireUpdate = true
        assertEquals("客户端版本过低，请更新到最新版本", await<Cloud.Session> { Cloud.me("tk-unknown", it) }.exceptionOrNull()?.message)
    }
}
