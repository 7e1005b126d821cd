/*
 * Keeps the signed-in session as Compose snapshot state, so composables that read these properties
 * recompose when they change. refresh fetches the session from Cloud.me with a token and copies it
 * in through apply, while reset restores the same initial values the declarations start with.
 */
package com.torvibex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvibex.app.Cloud

/**
 * 全局会话状态，由 [apply] 用 Cloud.Session 填充。
 */
object SessionState {
    /**
     * Only apply sets this to true and only reset sets it back to false, so it tells whether a
     * session has arrived yet.
     */
    var loaded: Boolean by mutableStateOf(false)
    var needPay: Boolean by mutableStateOf(false)
    var bindStatus: String by mutableStateOf("none")
    var userName: String by mutableStateOf("")
    var userAvatar: String by mutableStateOf("")
    var aiName: String by mutableStateOf("")
    var aiAvatar: String by mutableStateOf("")
    var balance: String by mutableStateOf("")
    var fee: String by mutableStateOf("")
    var gift: String by mutableStateOf("")
    var orderNo: String by mutableStateOf("")
    var payUrl: String by mutableStateOf("")

    fun apply(s: Cloud.Session) {
        loaded = true
        needPay = s.needPay
        bindStatus = s.bindStatus
        userName = s.userName
        userAvatar = s.userAvatar
        aiName = s.aiName
        aiAvatar = s.aiAvatar
        balance = s.balance
        fee = s.fee
        gift = s.gift
        orderNo = s.orderNo
        payUrl = s.payUrl
    }

    /** 拉一次最新会话，回写到状态。 */
    fun refresh(token: String, done: (Result<Unit>) -> Unit = {}) {
        // apply runs before done, so state read inside done is already updated; on failure the
        // state is left as it was and the error is passed to done.
        Cloud.me(token) { r ->
            r.onSuccess { apply(it) }
            done(r.map { })
        }
    }

    /** 清空为初始值。 */
    fun reset() {
        loaded = false
        needPay = false
        bindStatus = "none"
        userName = ""
        userAvatar = ""
        aiName = ""
        aiAvatar = ""
        balance = ""
        fee = ""
        gift = ""
        orderNo = ""
        payUrl = ""
    }
}
