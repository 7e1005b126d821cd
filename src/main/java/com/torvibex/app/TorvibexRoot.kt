/*
 * Chooses the app's top-level screen from shared state and, once the user is signed in and
 * activated, routes between the three tabs and the full-screen pages they open. TorvibexRoot tests
 * Bootstrap.active, then AuthState.loggedIn, then SessionState.needPay, so a running download
 * hides sign-in and sign-in hides activation. The tab index, the page string and the reply scope
 * are created here and handed to MainTabs, which reads and writes them. The page string is
 * "kind:id" or just "kind", and an empty page shows the tab bar.
 */
package com.torvibex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.linux.Bootstrap
import com.torvibex.app.ui.ActivationScreen
import com.torvibex.app.ui.AuthState
import com.torvibex.app.ui.BindingScreen
import com.torvibex.app.ui.BootstrapScreen
import com.torvibex.app.ui.ChatScreen
import com.torvibex.app.ui.ContactsTab
import com.torvibex.app.ui.EntryRow
import com.torvibex.app.ui.LinuxScreen
import com.torvibex.app.ui.LoginScreen
import com.torvibex.app.ui.MomentsScreen
import com.torvibex.app.ui.OnboardScreen
import com.torvibex.app.ui.PersonaEditor
import com.torvibex.app.ui.SessionState
import com.torvibex.app.ui.SettingsScreen
import com.torvibex.app.ui.TabTitle
import com.torvibex.app.ui.TorvibexBackdropHost
import com.torvibex.app.ui.TorvibexIcon
import com.torvibex.app.ui.TorvibexTheme
import com.torvibex.app.ui.accent
import com.torvibex.app.ui.inkFaint
import kotlinx.coroutines.CoroutineScope

/** The app's root: first-run download, sign-in, activation, then the three tabs. */
@Composable
fun TorvibexRoot() {
    // The UI is up, so this start went well and the next one keeps glass on.
    LaunchedEffect(Unit) { Store.bootInProgress = false }
    // Held above the glass host, whose layout changes when glass is switched, so that switching
    // keeps the tab, the page and a reply still arriving in bubbles; a new sign-in opens on 聊天.
    val tab = rememberSaveable(AuthState.loggedIn) { mutableIntStateOf(0) }
    // Keyed on AuthState.loggedIn like the tab, so a change in sign-in state resets it to "", and
    // the next sign-in starts with no page open.
    val page = rememberSaveable(AuthState.loggedIn) { mutableStateOf("") }
    // The scope belongs to this composable, which sits above MainTabs and ChatScreen, so a
    // coroutine launched in it is cancelled only when TorvibexRoot itself leaves composition.
    val replies = rememberCoroutineScope()
    TorvibexTheme {
        TorvibexBackdropHost(UiPrefs.glass) {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // The first true branch wins. For example, with a download running and no sign-in,
                // BootstrapScreen is shown, not LoginScreen.
                when {
                    Bootstrap.active -> BootstrapScreen()
                    !AuthState.loggedIn -> LoginScreen()
                    // The callback clears needPay, so the when falls through to MainTabs on the
                    // next recomposition.
                    SessionState.needPay -> ActivationScreen(onActivated = { SessionState.needPay = false })
                    else -> MainTabs(tab, page, replies)
                }
            }
        }
    }
}

/**
 * The list order fixes the tab indexes: 0 chat, 1 discover, 2 settings. MainTabs matches on those
 * indexes, and any index other than 0 or 1 draws settings.
 */
private val tabs = listOf("聊天" to TorvibexIcon.chat, "发现" to TorvibexIcon.discover, "设置" to TorvibexIcon.settings)

/** The 聊天 / 发现 / 设置 tabs, and the pages they open ("chat:<id>", "persona:<id>", …). */
@Composable
private fun MainTabs(tabState: MutableIntState, pageState: MutableState<String>, replies: CoroutineScope) {
    // Delegating to the hoisted states means every write here goes back to the state TorvibexRoot
    // holds.
    var tab by tabState
    var page by pageState
    // Going back only clears the page, so the user returns to whichever tab was open.
    val back = { page = "" }
    // For "chat:42", the kind is "chat" and the id is "42". For "moments", which has no colon,
    // both substring calls return the whole string, and the id goes unused. The persona page
    // returns to its chat only while that contact still exists; otherwise it returns to the tabs.
    val id = page.substringAfter(':')
    when (page.substringBefore(':')) {
        "chat" -> ChatScreen(id, back, replies) { page = "persona:$id" }
        "persona" -> PersonaEditor(id) { page = if (Store.contacts().any { it.id == id }) "chat:$id" else "" }
        "moments" -> MomentsScreen(back)
        "onboard" -> OnboardScreen(back)
        "binding" -> BindingScreen(back) { SessionState.bindStatus = "confirmed"; page = "" }
        "linux" -> LinuxScreen(back)
        else -> Column(Modifier.fillMaxSize()) {
            // Weight 1 gives the tab content all the height the bottom bar leaves.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    0 -> ContactsTab { page = "chat:$it" }
                    1 -> Column { TabTitle("发现"); EntryRow(TorvibexIcon.image, "朋友圈") { page = "moments" } }
                    else -> SettingsScreen { page = it }
                }
            }
            // The bar pads itself for the system navigation bar, so its icons stay above the
            // gesture area.
            Row(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.9f)).navigationBarsPadding()) {
                tabs.forEachIndexed { i, (label, icon) ->
                    val color = if (i == tab) accent else inkFaint
                    // Each tab takes an equal share of the width. Tapping one changes only the tab
                    // index, because the page is already empty whenever this bar is shown.
                    Column(Modifier.weight(1f).clickable { tab = i }.padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        TorvibexIcon(icon, 22.dp, color)
                        Text(label, color = color, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
