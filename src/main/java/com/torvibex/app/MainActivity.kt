package com.torvibex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.torvibex.app.linux.Bootstrap
import com.torvibex.app.ui.AuthState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TorvibexRoot() }
        handleDeepLink(intent)
        AuthState.restore()
        Bootstrap.start(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this link instead of the one that launched
        // the activity.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /** 处理 torvibex://login?token=...&state=... 深链：state 与本机发起 QQ 登录时的一致才登录，且只用一次。 */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "torvibex" && uri.host == "login") {
            val token = uri.getQueryParameter("token").orEmpty()
            val state = Store.qqState
            if (token.isNotBlank() && state.isNotBlank() && uri.getQueryParameter("state") == state) {
                // The stored state is cleared before signing in, so a replay of the same link no
                // longer matches.
                Store.qqState = ""
                AuthState.set(token, "QQ 登录")
            }
        }
    }
}
