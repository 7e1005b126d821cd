/*
 * Holds the login token and account name as Compose state mirrored into Store, so UI that reads
 * token, account or loggedIn recomposes after set or clear. restore rechecks a persisted session
 * at startup.
 */
package com.torvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.torvibex.app.Cloud
import com.torvibex.app.Store

/** 全局登录态：token + 账户名；启动时 restore() 校验会话。 */
object AuthState {
    private val tokenState: MutableState<String> = mutableStateOf(Store.token)
    private val accountState: MutableState<String> = mutableStateOf(Store.accountName)

    val token: String get() = tokenState.value
    val account: String get() = accountState.value
    val loggedIn: Boolean get() = tokenState.value.isNotBlank()

    fun set(token: String, account: String) {
        tokenState.value = token
        accountState.value = account
        Store.token = token
        Store.accountName = account
    }

    fun clear() {
        tokenState.value = ""
        accountState.value = ""
        Store.token = ""
        Store.accountName = ""
        // clear also wipes cloudToken, which set never writes.
        Store.cloudToken = ""
    }

    /** 用持久化的 token 校验并灌会话；错误信息含 401 或“登录”才登出，其它错误不登出。 */
    fun restore() {
        val t = token
        if (t.isBlank()) return

        // A non-blank cloudToken is used for verification ahead of the login token; on success the
        // returned profile is applied to SessionState.
        val me = Store.cloudToken.ifBlank { t }
        Cloud.me(me) { r ->
            r.onSuccess { SessionState.apply(it) }
            r.onFailure { e ->
                val msg = e.message.orEmpty()
                if (msg.contains("401") || msg.contains("登录")) {
                    clear()
                    SessionState.reset()
                }
            }
        }
    }
}
