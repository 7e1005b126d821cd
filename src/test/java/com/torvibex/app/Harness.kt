/*
 * Gives every UI test a shared in-process server, a reset of global state before each test, and
 * small UI helpers. The helpers cover launching MainActivity, signing in an account, waiting,
 * clicking by text, typing by field index and answering pickers. Store, AuthState, SessionState,
 * ChatStyle and Bootstrap are process-wide objects, so cleanStart must run before each test to
 * stop one test's sign-in, platform or server outage leaking into the next. waitFor and await pump
 * Robolectric's main looper while polling, which lets callbacks posted to the main thread run
 * during a wait.
 */
package com.torvibex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvibex.app.chat.ChatStyle
import com.torvibex.app.linux.Bootstrap
import com.torvibex.app.ui.AuthState
import com.torvibex.app.ui.SessionState
import com.torvibex.stubs.StandIn
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the tests share: the in-process stand-in, a clean start, and a few UI steps. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    companion object {
        /** One stand-in for the run; the setting points the app at it before any server URL is read. */
        val server = StandIn().also { System.setProperty("torvibex.server", it.url) }
        /**
         * Shared by every subclass in the run, so each signIn gets an address no other test has
         * used.
         */
        private val accounts = AtomicInteger()
    }

    /**
     * The rule starts no activity itself, since tests launch MainActivity through ActivityScenario
     * or Robolectric when they choose.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: TorvibexApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Bootstrap.skip() stops the rootfs download on launch. Tests that want it set
     * Store.bootstrapSkipped back to false.
     */
    @Before fun cleanStart() {
        AuthState.clear(); SessionState.reset(); Bootstrap.skip()
        ChatStyle.platform = ChatStyle.Platform.APP
        // Clears outages, the forced-update flag and any overridden manifest hash left on the
        // shared server.
        server.down.clear(); server.requireUpdate = false; server.manifestSha = null
    }

    /**
     * Waits for idle so the first screen is composed before the test looks for text.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /** Signs a new account in with a cloud token, as password sign-in leaves it; [paid] settles its order. */
    fun signIn(paid: Boolean = true): String {
        val account = "user${accounts.incrementAndGet()}@torvibex.test"
        val token = server.issue(account)
        if (paid) server.markPaid(server.user(account).orderNo)
        // Both the auth state and Store's cloud token are set, which is what the app holds after a
        // password sign-in.
        AuthState.set(token, account); Store.cloudToken = token
        return account
    }

    /**
     * Idles the main looper on each poll so posted work runs, and gives up after ten seconds.
     */
    fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /**
     * Turns a callback call into a Result. The call must invoke its callback at some point, or the
     * wait times out.
     */
    fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        waitFor { result != null }
        return result!!
    }
    fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Reads the screen once with no waiting, so it only sees what is already composed.
     */
    fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun click(text: String, index: Int = 0) {
        // Scrolling fails for nodes outside a scrollable container, so its failure is ignored and
        // the click still happens.
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    /** Answers the document or image picker that the last click opened with [file]. */
    fun pick(scenario: ActivityScenario<MainActivity>, file: File) {
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            // Replies to the activity-for-result the app started last, handing back a file URI as
            // the picked document.
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }
    /**
     * Fields are counted among editable nodes in composition order, so on a login form index 0 is
     * the first box.
     */
    fun type(field: Int, text: String) { compose.onAllNodes(hasSetTextAction())[field].performTextInput(text) }
}
