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
        setIntent(intent)
        handleDeepLink(intent)
    }

    /** 处理 torvibex://login?token=... 深链，拿到 token 即登录。 */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "torvibex" && uri.host == "login") {
            val token = uri.getQueryParameter("token").orEmpty()
            if (token.isNotBlank()) {
                AuthState.set(token, "QQ 登录")
            }
        }
    }
}
