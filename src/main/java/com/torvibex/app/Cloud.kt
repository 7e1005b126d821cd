/*
 * Sends the app's HTTP traffic to account servers and to the chat/API server, all over one shared
 * OkHttp client. Account calls go through postAccount, which tries each account node in turn and
 * records the one that answered in accountBase. Most /v1 calls go through apiCall, which checks a
 * JSON code field and unwraps data. businessLogin, onboard and uploadAvatar build their own
 * requests with their own success rules. Blocking calls each run on a new Thread and post their
 * result through the main-looper Handler, while chat streams SSE through enqueue and returns the
 * Call so it can be cancelled.
 */
package com.torvibex.app

import android.os.Handler
import android.os.Looper
import com.torvibex.app.net.ClientMeta
import com.torvibex.app.net.serverUrl
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端接口：
 *  - 账号服务：多个节点依次尝试（密码登录、邮箱验证码、QQ 登录）
 *  - 用户端 /v1/onboard、/v1/me、/v1/persona、/v1/orders、/v1/bind、/v1/data（Bearer 云端令牌）
 *  - GET /v1/my/key 取 Key；POST /v1/chat/completions 流式聊天（OpenAI 兼容）
 */
object Cloud {
    // 账号服务节点，按顺序尝试
    private val ACCOUNT_BASES = listOf(
        "https://login-one.example/k5stbt2o",
        "https://login-two.example",
        "https://login-three.example/k5stbt2o"
    ).map(::serverUrl)
    /**
     * Both the chat origin and the account nodes go through serverUrl, and every /v1 path in this
     * object is appended to CHAT_BASE.
     */
    private val CHAT_ORIGIN = serverUrl("https://chat.example")
    private val CHAT_BASE = "$CHAT_ORIGIN/v1"
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Result callbacks are posted through this Handler, so they run on the main thread even though
     * the requests run on worker threads.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Every request made here passes through the ClientMeta interceptor. The 120-second read
     * timeout limits each wait between reads, which matters while a chat stream is idle between
     * chunks.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(ClientMeta.interceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 从错误响应中取 msg / message / error.message，都没有时用 fallback。 */
    private fun errText(s: String, fallback: String): String =
        runCatching {
            // Example: {"msg":"","message":"x"} gives "x", and {"error":{"message":"y"}} gives
            // "y". Text that is not JSON throws inside runCatching, which yields null and so the
            // fallback.
            JSONObject(s).run { optString("msg").ifBlank { optString("message").ifBlank { optJSONObject("error")?.optString("message") ?: "" } } }
        }.getOrNull().orEmpty().ifBlank { fallback }

    /** HTTP 成功 = 2xx 或 3xx。 */
    private fun httpOk(code: Int): Boolean = code >= 200 && code < 400

    /**
     * Volatile because postAccount writes it from the worker threads it starts, while resolveBase
     * may read it from another thread.
     */
    @Volatile private var accountBase: String? = null

    /**
     * Blocking and network-bound, so it must not run on the main thread. A cached node is returned
     * without checking it again.
     */
    private fun resolveBase(): String {
        accountBase?.let { return it }
        // Probes /api/health on each node in list order and stops at the first one that answers
        // with 2xx or 3xx.
        for (b in ACCOUNT_BASES) {
            val up = runCatching {
                http.newCall(Request.Builder().url("$b/api/health").get().build())
                    .execute().use { httpOk(it.code) }
            }.getOrElse { false }
            // Only a node that passed the probe is stored.
            if (up) return b.also { accountBase = it }
        }
        // When no node passes, the first node is returned but not cached, so the next call probes
        // again.
        return accountBase ?: ACCOUNT_BASES.first()
    }

    /**
     * Every call walks ACCOUNT_BASES from the first entry and does not start from accountBase. The
     * JSON body is serialized again for each attempt.
     */
    private fun postAccount(path: String, body: JSONObject, done: (Result<JSONObject>) -> Unit) {
        Thread {
            val r = runCatching {
                var err: Throwable? = null
                var json: JSONObject? = null
                // 逐个节点尝试：失败时切下一个，并记住能用的那个
                for (base in ACCOUNT_BASES) {
                    try {
                        val req = Request.Builder().url(base + path)
                            .post(body.toString().toRequestBody(jsonType)).build()
                        // A non-2xx/3xx status stores err and leaves the use block with json still
                        // null, so the loop moves on to the next node. A body that is not JSON
                        // throws here and is caught below, which also moves on.
                        http.newCall(req).execute().use { resp ->
                            val text = resp.body?.string().orEmpty()
                            if (!httpOk(resp.code)) {
                                err = IllegalStateException(errText(text, "HTTP ${resp.code}")); return@use
                            }
                            json = JSONObject(text)
                            accountBase = base
                        }
                        // err holds only the most recent failure, so when every node fails, the
                        // last node's error is the one reported.
                        if (json != null) break
                    } catch (t: Throwable) { err = t }
                }
                // Example: the first node times out, the second returns 500 {"msg":"bad"}, and the
                // third is unreachable, so the failure is the third node's IOException.
                val resolved = json ?: throw (err ?: IllegalStateException("连不上账号服务器"))
                // A reply without an "ok" field counts as success. Only an explicit ok:false
                // becomes a failure.
                if (!resolved.optBoolean("ok", true))
                    throw IllegalStateException(resolved.optString("msg").ifBlank { "账号服务器返回失败" })
                resolved
            }
            main.post { done(r) }
        }.start()
    }

    /**
     * Looks at the top-level token first, then data.token, and otherwise returns an empty string,
     * which the callers turn into an error.
     */
    private fun tokenOf(j: JSONObject): String =
        j.optString("token").ifBlank { j.optJSONObject("data")?.optString("token").orEmpty() }

    /** QQ 登录起点 URL，带一个新的 state，回跳深链须带回它。 */
    fun qqLoginUrl(): String {
        // Each call replaces the stored state, so a state value carried by a URL from an earlier
        // call no longer equals Store.qqState.
        Store.qqState = UUID.randomUUID().toString()
        // The host is fixed here and does not follow the node that postAccount last recorded.
        return serverUrl("https://login-two.example/api/qq/start?app=1&state=" + Store.qqState)
    }

    // ── 聊天消息 ───────────────────────────────────────────────────
    data class Msg(val role: String, val text: String)

    /** 请求 /v1 接口：校验 code 字段并返回 data；HTTP 426 提示更新客户端。 */
    private fun apiCall(path: String, method: String, token: String, body: JSONObject? = null,
                        done: (Result<JSONObject>) -> Unit) {
        Thread {
            val r = runCatching {
                val rb = Request.Builder().url(CHAT_BASE + path)
                // With a blank token no Authorization header is sent.
                if (token.isNotBlank()) rb.header("Authorization", "Bearer $token")
                // Any method other than GET or PUT is sent as POST. A null body becomes an empty
                // JSON object.
                when (method) {
                    "GET" -> rb.get()
                    "PUT" -> rb.put((body ?: JSONObject()).toString().toRequestBody(jsonType))
                    else -> rb.post((body ?: JSONObject()).toString().toRequestBody(jsonType))
                }
                http.newCall(rb.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // JSON parsing comes before the upgrade check, so a 426 response whose body is
                    // not JSON is reported as a raw HTTP error.
                    val json = runCatching { JSONObject(text) }.getOrNull()
                        ?: throw IllegalStateException("HTTP ${resp.code}：${text.take(160)}")
                    if (ClientMeta.isUpgradeRequired(resp.code)) throw IllegalStateException("客户端版本过低，请更新到最新版本")
                    // The code field defaults to the HTTP status. HTTP 200 without a code passes,
                    // HTTP 404 without a code fails, and HTTP 500 with "code":0 passes.
                    val code = json.optInt("code", resp.code)
                    if (code != 200 && code != 0) throw IllegalStateException(errText(text, "HTTP ${resp.code}"))
                    // A missing data object becomes an empty one, so success callers see blank
                    // fields instead of a failure.
                    json.optJSONObject("data") ?: JSONObject()
                }
            }
            main.post { done(r) }
        }.start()
    }

    /** 接口返回的会话信息。 */
    data class Session(
        val needPay: Boolean, val bindStatus: String,
        val userName: String, val userAvatar: String,
        val aiName: String, val aiAvatar: String, val balance: String,
        val fee: String, val gift: String, val orderNo: String, val payUrl: String
    )

    private fun sessionOf(d: JSONObject): Session {
        val tenant = d.optJSONObject("tenant"); val user = d.optJSONObject("user")
        val persona = d.optJSONObject("persona"); val signup = d.optJSONObject("signup")
        /**
         * Either the explicit flag or a tenant status of "2" marks the session as unpaid.
         */
        val needPay = d.optBoolean("needPay", false) || tenant?.optString("status") == "2"
        return Session(
            needPay,
            tenant?.optString("bindStatus")?.ifBlank { "none" } ?: "none",
            user?.optString("nickName")?.ifBlank { user.optString("account") } ?: "",
            user?.optString("avatar").orEmpty(),
            persona?.optString("name").orEmpty(),
            persona?.optString("avatar").orEmpty(),
            tenant?.optString("balance").orEmpty(),
            signup?.optString("fee").orEmpty(), signup?.optString("gift").orEmpty(),
            signup?.optString("orderNo").orEmpty(), signup?.optString("payUrl").orEmpty()
        )
    }

    // ── 密码登录 ─────────────────────────────────────────────────────
    fun login(account: String, password: String, done: (Result<String>) -> Unit) {
        // The account is trimmed but the password is sent exactly as typed.
        postAccount("/api/login", JSONObject().put("account", account.trim()).put("password", password)) { r ->
            done(r.mapCatching {
                tokenOf(it).ifBlank { error("服务器没返回 token") }
            })
        }
    }

    // ── 账号+密码直接登录 /v1/auth/login ─────────────────────────────
    fun businessLogin(account: String, password: String, done: (Result<String>) -> Unit) {
        Thread {
            val r = runCatching {
                val body = JSONObject().put("account", account.trim()).put("password", password)
                    .toString().toRequestBody(jsonType)
                val req = Request.Builder().url("$CHAT_BASE/auth/login").post(body).build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Unlike apiCall, this requires a 2xx status before the body is read as JSON.
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}：${text.take(160)}")
                    val j = JSONObject(text)
                    // A missing code counts as 200, so a plain 2xx reply passes this check.
                    val code = j.optInt("code", 200)
                    if (code != 0 && code != 200) throw IllegalStateException(errText(text, "登录失败（$code）"))
                    // Example: {"code":0,"data":{"token":"t"}} gives "t". {"code":200,"token":"t"}
                    // has no data object, so j itself is read and also gives "t".
                    val token = (j.optJSONObject("data") ?: j).optString("token")
                        .ifBlank { j.optString("token") }
                    if (token.isBlank()) throw IllegalStateException(errText(text, "服务器没返回云端令牌"))
                    token
                }
            }
            main.post { done(r) }
        }.start()
    }

    // ── 邮箱验证码 ────────────────────────────────────────────────────
    fun sendCode(email: String, done: (Result<Unit>) -> Unit) {
        // sendCode and verifyCode normalize the email the same way (trimmed and lowercased), so
        // both calls carry the same address.
        postAccount("/api/send_code", JSONObject().put("email", email.trim().lowercase())) { r ->
            done(r.map { })
        }
    }

    fun verifyCode(email: String, code: String, done: (Result<String>) -> Unit) {
        postAccount("/api/verify", JSONObject().put("email", email.trim().lowercase()).put("code", code.trim())) { r ->
            done(r.mapCatching { tokenOf(it).ifBlank { error("服务器没返回 token") } })
        }
    }

    fun me(token: String, done: (Result<Session>) -> Unit) {
        // A failure from sessionOf becomes the Result's failure through mapCatching.
        apiCall("/me", "GET", token) { r -> done(r.mapCatching { sessionOf(it) }) }
    }

    fun myKey(token: String, done: (Result<String>) -> Unit) {
        // A blank or missing apiKey is turned into a failure.
        apiCall("/my/key", "GET", token) { r ->
            done(r.mapCatching { it.optString("apiKey").ifBlank { error("服务器没返回 Key") } })
        }
    }

    /**
     * No Authorization header is sent, and the token is read only from data.token.
     */
    fun onboard(phone: String, aiName: String, avatarData: String, done: (Result<Pair<String, Session>>) -> Unit) {
        val body = JSONObject().put("phone", phone.trim()).put("aiName", aiName.trim())
        // The avatar is added only when it is not blank.
        if (avatarData.isNotBlank()) body.put("avatar", avatarData)
        Thread {
            val r = runCatching {
                val req = Request.Builder().url("$CHAT_BASE/onboard")
                    .post(body.toString().toRequestBody(jsonType)).build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    val j = JSONObject(text)
                    // A missing code defaults to 500, so any reply without "code":200 fails.
                    // Unlike apiCall, a code of 0 is not accepted here.
                    if (j.optInt("code", 500) != 200) throw IllegalStateException(errText(text, "开通失败"))
                    val d = j.optJSONObject("data") ?: JSONObject()
                    val token = d.optString("token").ifBlank { error("服务器没返回 token") }
                    token to sessionOf(d)
                }
            }
            main.post { done(r) }
        }.start()
    }

    fun uploadAvatar(token: String, bytes: ByteArray, done: (Result<String>) -> Unit) {
        Thread {
            val r = runCatching {
                // Sends the bytes as a multipart form field named "file" with an image/jpeg type.
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "avatar.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
                    .build()
                val req = Request.Builder().url("$CHAT_BASE/upload").header("Authorization", "Bearer $token").post(body).build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    val j = JSONObject(text)
                    // Success needs exactly code 200. The uploaded image's address is read from
                    // data.url.
                    if (j.optInt("code", 500) != 200) throw IllegalStateException(errText(text, "上传失败"))
                    j.optJSONObject("data")?.optString("url").orEmpty().ifBlank { error("没返回图片地址") }
                }
            }
            main.post { done(r) }
        }.start()
    }

    fun setPersona(token: String, name: String, avatar: String, persona: String, callUser: String, relation: String, done: (Result<Unit>) -> Unit) {
        // name and persona are always sent even when blank. avatar, callMe and relation are added
        // only when not blank, and callUser is sent under the key "callMe".
        val body = JSONObject().put("name", name)
        if (avatar.isNotBlank()) body.put("avatar", avatar)
        body.put("persona", persona)
        if (callUser.isNotBlank()) body.put("callMe", callUser)
        if (relation.isNotBlank()) body.put("relation", relation)
        apiCall("/persona", "PUT", token, body) { r -> done(r.map { }) }
    }

    fun orderStatus(token: String, orderNo: String, done: (Result<Boolean>) -> Unit) {
        // Returns true only when the order's status is "1". orderNo is inserted into the path as
        // given.
        apiCall("/orders/$orderNo", "GET", token) { r -> done(r.map { it.optString("status") == "1" }) }
    }

    /**
     * Both bind queries hand the raw data object to the caller.
     */
    fun bindInfo(token: String, done: (Result<JSONObject>) -> Unit) =
        apiCall("/bind", "GET", token, done = done)
    fun bindStatus(token: String, done: (Result<JSONObject>) -> Unit) =
        apiCall("/bind/status", "GET", token, done = done)
    /**
     * Sent as POST with an empty JSON object as the body.
     */
    fun bindPending(token: String, done: (Result<Unit>) -> Unit) =
        apiCall("/bind/pending", "POST", token) { r -> done(r.map { }) }

    // ── 云端数据（/v1/data/<key>，Bearer 令牌）──────────────────────
    fun dataGet(token: String, key: String, done: (Result<JSONArray>) -> Unit) {
        // key is inserted into the path as given. A missing "v" array becomes an empty array.
        apiCall("/data/$key", "GET", token) { r ->
            done(r.map { it.optJSONArray("v") ?: JSONArray() })
        }
    }

    fun dataAppend(token: String, key: String, list: JSONArray, done: (Result<Unit>) -> Unit) {
        // Sends the list with mode "append", so the server is asked to add entries, not replace
        // them.
        val body = JSONObject().put("v", list).put("mode", "append")
        apiCall("/data/$key", "POST", token, body) { r -> done(r.map { }) }
    }

    // ── 流式聊天 ─────────────────────────────────────────────────────
    /**
     * OpenAI 兼容 SSE 流：按行解析 `data:` 增量并逐段回调，结束时回传完整文本。
     * 返回 [okhttp3.Call]，可用于取消请求。
     */
    fun chat(token: String, system: String, history: List<Msg>, onDelta: (String) -> Unit, done: (Result<String>) -> Unit): Call {
        // The system message, if any, goes first, followed by the history in its given order.
        val messages = JSONArray()
        if (system.isNotBlank()) messages.put(JSONObject().put("role", "system").put("content", system))
        history.forEach { messages.put(JSONObject().put("role", it.role).put("content", it.text)) }
        val payload = JSONObject()
            .put("model", "torvibex-chat").put("stream", true)
            .put("temperature", 1.0)
            .put("messages", messages)
        val req = Request.Builder().url("$CHAT_BASE/chat/completions")
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .post(payload.toString().toRequestBody(jsonType)).build()
        // enqueue runs the callbacks on OkHttp's own threads.
        val call = http.newCall(req)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 主动取消的请求不作为错误上报
                if (call.isCanceled()) return
                main.post { done(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        // Reads the error body before the response is closed by use.
                        val text = response.body?.string().orEmpty()
                        // 426 = 客户端版本过低
                        val msg = if (ClientMeta.isUpgradeRequired(response.code)) "客户端版本过低，请更新到最新版本" else errText(text, text.take(160))
                        // The message carries the status, the endpoint and the error text. errText
                        // falls back to the first 160 characters of the body.
                        main.post { done(Result.failure(IllegalStateException("HTTP ${response.code} · $CHAT_BASE/chat/completions · $msg"))) }
                        return
                    }
                    // Built only on this callback's thread and read after the loop ends.
                    val full = StringBuilder()
                    runCatching {
                        val source = response.body?.source() ?: error("没有响应内容")
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            // Skips blank lines and any SSE line that is not a data line, such as
                            // event: or comment lines.
                            if (line.isBlank() || !line.startsWith("data:")) continue
                            val data = line.removePrefix("data:").trim()
                            // The [DONE] marker ends reading early. Otherwise the loop stops when
                            // the stream is exhausted.
                            if (data == "[DONE]") break
                            // Example: {"choices":[{"delta":{"content":"Hi"}}]} gives "Hi". A
                            // chunk holding only a role gives an empty string and is skipped.
                            // Malformed JSON throws and ends the stream as a failure.
                            val delta = JSONObject(data).optJSONArray("choices")
                                ?.optJSONObject(0)?.optJSONObject("delta")
                                ?.optString("content").orEmpty()
                            if (delta.isNotEmpty()) {
                                full.append(delta)
                                // Each piece is posted separately through the same Handler, so
                                // pieces arrive in order and before the done callback posted after
                                // them.
                                main.post { onDelta(delta) }
                            }
                        }
                    }.onFailure { e ->
                        // 主动取消时读流会抛异常，不作为错误上报
                        if (!call.isCanceled()) main.post { done(Result.failure(e)) }
                        // Leaves onResponse so that a failed stream is never also reported as a
                        // success. The use block still closes the response.
                        return
                    }
                    // Passes the concatenation of every delta that was received.
                    main.post { done(Result.success(full.toString())) }
                }
            }
        })
        return call
    }

}
