/*
 * Stand-in for every server the app calls; not the real services. One HTTP server answers, under
 * <base>/<host>/…, what the app asks of its sign-in service, its cloud API (/v1), billing, device
 * binding, its chat model and the first-run download mirrors. Sign-in, billing, binding and the
 * chat model are plain stand-ins: billing always answers unpaid and binding stays pending until a
 * test's own call (markPaid, confirmBindings) says otherwise. The per-user data store and uploads
 * do their real work, in memory. Unknown or missing tokens get 401.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=com.torvibex.stubs.StandInKt -Dexec.args=8808
 */
package com.torvibex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StandIn(port: Int = 0) {
    class User(val account: String, val orderNo: String) {
        @Volatile var paid = false
        @Volatile var bind = "none"
        @Volatile var persona = JSONObject()
        val apiKey = "sk-" + UUID.randomUUID().toString().replace("-", "").take(24)
        val data = ConcurrentHashMap<String, JSONArray>()
    }

    /** Accounts that password sign-in knows: account to password. */
    val accounts = ConcurrentHashMap(mapOf("demo@torvibex.test" to "demo1234"))
    /** E-mail codes sent and not yet used, by address. */
    val codes = ConcurrentHashMap<String, String>()
    /** Host segments (such as login-one.example) that answer 503, for trying a server that is down. */
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** When set, the manifest gives this sha256 instead of the archive's own. */
    @Volatile var manifestSha: String? = null
    /** When true, /v1 answers 426, as a server that wants a newer client does. */
    @Volatile var requireUpdate = false

    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val rootfs = mapOf("etc/alpine-release" to "3.20.3\n", "etc/os-release" to "ID=alpine\n", "bin/hello" to "#!/bin/sh\necho hello\n")
    val tarGz = tarGz(rootfs.mapKeys { "alpine/${it.key}" })
    val zip = zip(rootfs.mapKeys { "alpine-zip/${it.key}" })

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        createContext("/") { ex ->
            runCatching { route(ex) }.onFailure { it.printStackTrace(); runCatching { send(ex, 500, it.toString().toByteArray()) } }
            ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /** Billing: marks an order paid. Only a test calls this; nothing over HTTP can. */
    fun markPaid(orderNo: String) { users.values.filter { it.orderNo == orderNo }.forEach { it.paid = true } }

    /** Device binding: confirms every binding the app marked pending. Only a test calls this. */
    fun confirmBindings() { users.values.filter { it.bind == "pending" }.forEach { it.bind = "confirmed" } }

    fun user(account: String): User = users.getOrPut(account) { User(account, "TV${1000 + users.size}") }

    fun issue(account: String): String {
        val token = "tk-" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        user(account)
        return token
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val h = ex.requestHeaders
        println("[stand-in] ${ex.requestMethod} $path" + (h.getFirst("X-Client-Id")?.let {
            " · ${h.getFirst("X-Platform")} ${h.getFirst("X-Client-Version")} $it ${h.getFirst("X-Device-Model")}" } ?: ""))
        if (path.split('/').getOrElse(1) { "" } in down) return send(ex, 503, "down".toByteArray())
        when {
            path.endsWith("/api/health") -> json(ex, JSONObject().put("ok", true))
            path.endsWith("/api/login") -> {
                val b = body(ex); val acc = b.optString("account")
                if (acc.isNotBlank() && accounts[acc] == b.optString("password")) json(ex, JSONObject().put("ok", true).put("token", issue(acc)))
                else json(ex, JSONObject().put("ok", false).put("msg", "账号或密码不对"))
            }
            path.endsWith("/api/send_code") -> {
                val email = body(ex).optString("email")
                if (!email.contains("@")) return json(ex, JSONObject().put("ok", false).put("msg", "邮箱格式不对"))
                val code = (100000..999999).random().toString()
                codes[email] = code
                println("[stand-in] 验证码（代替邮件）$email：$code")
                json(ex, JSONObject().put("ok", true))
            }
            path.endsWith("/api/verify") -> {
                val b = body(ex); val email = b.optString("email")
                if (codes[email] != null && codes[email] == b.optString("code")) {
                    codes.remove(email); json(ex, JSONObject().put("ok", true).put("token", issue(email)))
                } else json(ex, JSONObject().put("ok", false).put("msg", "验证码不对或已过期"))
            }
            path.endsWith("/api/qq/start") -> {
                // The app's state goes back in the link, as an OAuth server hands it back.
                val state = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("state=") }.orEmpty()
                // Redirects at once with a token for a new qq- account, with no sign-in or consent
                // page, which an OAuth authorization endpoint shows before it redirects.
                ex.responseHeaders.add("Location", "torvibex://login?token=" + issue("qq-${users.size + 1}") + "&" + state)
                send(ex, 302, ByteArray(0))
            }
            "/v1/" in path -> v1(ex, path.substringAfter("/v1/"))
            "/files/" in path -> files[path.substringAfter("/files/")]?.let { send(ex, 200, it) } ?: send(ex, 404, ByteArray(0))
            "/pay/" in path -> send(ex, 200, "收银台（stand-in）：订单 ${path.substringAfter("/pay/")} 待支付，这里不收款。".toByteArray())
            path.endsWith("manifest.json") -> probeable(ex, manifest("http://" + h.getFirst("Host")).toString().toByteArray())
            path.endsWith("/packs/rootfs.tar.gz") -> probeable(ex, tarGz)
            path.endsWith("/packs/rootfs.zip") -> probeable(ex, zip)
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun v1(ex: HttpExchange, sub: String) {
        if (requireUpdate) return json(ex, JSONObject().put("code", 426).put("msg", "请更新客户端"), 426)
        if (sub == "auth/login") {
            val b = body(ex); val acc = b.optString("account")
            return if (acc.isNotBlank() && accounts[acc] == b.optString("password")) api(ex, JSONObject().put("token", issue(acc)))
            else json(ex, JSONObject().put("code", 401).put("msg", "账号或密码不对"))
        }
        if (sub == "onboard") {
            val b = body(ex); val phone = b.optString("phone"); val aiName = b.optString("aiName")
            if (phone.isBlank() || aiName.isBlank()) return json(ex, JSONObject().put("code", 400).put("msg", "手机号和 AI 名字都要填"))
            val u = user("phone:$phone")
            u.persona = JSONObject().put("name", aiName)
            b.optString("avatar").takeIf { it.startsWith("data:") }?.let {
                u.persona.put("avatar", store(Base64.getDecoder().decode(it.substringAfter(','))))
            }
            return api(ex, session(u).put("token", issue(u.account)))
        }
        val u = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]?.let { users[it] }
            ?: return json(ex, JSONObject().put("code", 401).put("msg", "未登录或登录已过期"), 401)
        when {
            sub == "me" -> api(ex, session(u))
            sub == "my/key" -> api(ex, JSONObject().put("apiKey", u.apiKey))
            sub == "upload" -> api(ex, JSONObject().put("url", store(multipartFile(ex))))
            sub == "persona" -> { u.persona = body(ex); api(ex, JSONObject()) }
            sub.startsWith("orders/") -> api(ex, JSONObject().put("status", if (sub == "orders/${u.orderNo}" && u.paid) "1" else "0"))
            sub == "bind" -> api(ex, JSONObject().put("bindStatus", u.bind).put("qr", store(qr(u.account))))
            sub == "bind/status" -> api(ex, JSONObject().put("bindStatus", u.bind))
            sub == "bind/pending" -> { if (u.bind != "confirmed") u.bind = "pending"; api(ex, JSONObject()) }
            sub.startsWith("data/") -> {
                val list = u.data.getOrPut(sub.substringAfter("data/")) { JSONArray() }
                if (ex.requestMethod == "GET") return api(ex, JSONObject().put("v", list))
                val v = body(ex).optJSONArray("v") ?: JSONArray()
                synchronized(list) { for (i in 0 until v.length()) list.put(v.get(i)) }
                api(ex, JSONObject())
            }
            sub == "chat/completions" -> chat(ex)
            else -> json(ex, JSONObject().put("code", 404).put("msg", "没有这个接口"), 404)
        }
    }

    private fun session(u: User) = JSONObject()
        .put("needPay", !u.paid)
        .put("tenant", JSONObject().put("status", if (u.paid) "1" else "2").put("balance", if (u.paid) "5.00" else "0.00").put("bindStatus", u.bind))
        .put("user", JSONObject().put("account", u.account).put("nickName", u.account.substringBefore('@')))
        .put("persona", JSONObject().put("name", u.persona.optString("name")).put("avatar", u.persona.optString("avatar")))
        .put("signup", JSONObject().put("fee", "9.90").put("gift", "5.00").put("orderNo", u.orderNo).put("payUrl", "/pay/${u.orderNo}"))

    /** The chat model: a reply made from the request, streamed a few characters at a time. */
    private fun chat(ex: HttpExchange) {
        val messages = body(ex).optJSONArray("messages") ?: JSONArray()
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val system = all.filter { it.optString("role") == "system" }.joinToString("\n") { it.optString("content") }
        val said = all.filter { it.optString("role") == "user" }
        val reply = "（点头）收到「${said.lastOrNull()?.optString("content").orEmpty()}」。这是你的第 ${said.size} 句。" +
            "设定有 ${system.lines().count { it.isNotBlank() }} 行。"
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            reply.chunked(4).forEach { piece ->
                val delta = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", piece))))
                out.write("data: $delta\n\n".toByteArray()); out.flush()
            }
            out.write("data: [DONE]\n\n".toByteArray())
        }
    }

    private fun manifest(base: String) = JSONObject().put("version", "standin-1").put("resources", JSONArray().put(
        JSONObject().put("id", "rootfs-alpine").put("name", "Alpine mini rootfs").put("kind", "rootfs").put("arch", "any")
            .put("required", true).put("size", tarGz.size).put("sha256", manifestSha ?: sha256(tarGz))
            .put("mirrors", JSONArray().put("$base/mirror.example/packs/rootfs.tar.gz"))))

    /** Answers HEAD and `Range: bytes=0-0` as a mirror does, else the whole body. */
    private fun probeable(ex: HttpExchange, bytes: ByteArray) = when {
        ex.requestMethod == "HEAD" -> ex.sendResponseHeaders(200, -1)
        // Only this exact one-byte probe gets a 206. Any other Range value, such as bytes=100-,
        // gets the full body with 200, where an HTTP server that supports ranges answers 206 with
        // just the asked span.
        ex.requestHeaders.getFirst("Range") == "bytes=0-0" -> {
            ex.responseHeaders.add("Content-Range", "bytes 0-0/${bytes.size}"); send(ex, 206, bytes.copyOf(1))
        }
        else -> send(ex, 200, bytes)
    }

    private fun store(bytes: ByteArray): String = UUID.randomUUID().toString().also { files[it] = bytes }.let { "/files/$it" }

    /** A QR-like picture for the binding page: a pattern from the account, not a real code. */
    private fun qr(account: String): ByteArray {
        val img = BufferedImage(21 * 8, 21 * 8, BufferedImage.TYPE_INT_RGB)
        val bits = MessageDigest.getInstance("SHA-256").digest(account.toByteArray())
        for (y in 0 until 21 * 8) for (x in 0 until 21 * 8) {
            val i = (y / 8) * 21 + x / 8
            img.setRGB(x, y, if ((bits[i % 32].toInt() shr (i % 8)) and 1 == 1) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun multipartFile(ex: HttpExchange): ByteArray {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val raw = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val part = raw.split(boundary).first { it.contains("filename=") }
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
    private fun api(ex: HttpExchange, data: JSONObject) = json(ex, JSONObject().put("code", 200).put("data", data))
    private fun json(ex: HttpExchange, o: JSONObject, status: Int = 200) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(ex, status, o.toString().toByteArray())
    }
    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        fun tarGz(files: Map<String, String>): ByteArray = ByteArrayOutputStream().also { bos ->
            GZIPOutputStream(bos).use { gz ->
                fun entry(name: String, type: Char, data: ByteArray) {
                    val h = ByteArray(512)
                    fun put(off: Int, s: String) = s.toByteArray().copyInto(h, off)
                    put(0, name.take(100)); put(100, "0000755\u0000"); put(108, "0000000\u0000"); put(116, "0000000\u0000")
                    put(124, "%011o\u0000".format(data.size)); put(136, "%011o\u0000".format(0)); put(148, "        ")
                    h[156] = type.code.toByte(); put(257, "ustar\u000000")
                    put(148, "%06o\u0000 ".format(h.sumOf { it.toInt() and 0xff }))
                    gz.write(h); gz.write(data); gz.write(ByteArray((512 - data.size % 512) % 512))
                }
                for ((name, text) in files) {
                    // A name longer than the header's 100 bytes goes first in a GNU long-name entry.
                    if (name.length > 100) entry("././@LongLink", 'L', (name + "\u0000").toByteArray())
                    entry(name, '0', text.toByteArray())
                }
                gz.write(ByteArray(1024))
            }
        }.toByteArray()

        fun zip(files: Map<String, String>): ByteArray = ByteArrayOutputStream().also { bos ->
            ZipOutputStream(bos).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
        }.toByteArray()
    }
}

fun main(args: Array<String>) {
    val s = StandIn(args.firstOrNull()?.toInt() ?: 8808)
    println("stand-in on ${s.url}; password sign-in: demo@torvibex.test / demo1234; e-mail codes are printed here")
    println("start the app with -Dtorvibex.server=${s.url}")
    Thread.currentThread().join()
}
