/*
 * Prepares the Linux resources on first launch. A background thread ranks the manifest mirrors by
 * latency and reads the first manifest that fetches, falling back to one built in code. For each
 * required resource that matches the device architecture, it then picks the fastest live mirror,
 * downloads the file, checks its SHA-256 and installs it. Progress is exposed through Compose
 * state (phase, message, progress, mirror, error), so the UI recomposes as the worker advances.
 * Store keeps the installed version, the skip choice and the last mirror across launches.
 */
package com.torvibex.app.linux

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvibex.app.Store
import com.torvibex.app.net.Mirrors
import com.torvibex.app.net.serverUrl
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 首次启动初始化：联网拉远端清单 → **测速**多镜像 → 选中最快 → 下载 → 校验 → 安装。
 *
 * 网络预检复用 [Mirrors]：探测后按延迟排序；
 * manifest 与每个资源包都有多个镜像，谁快走谁。可用线路都拉取失败则用内置离线清单兜底。
 */
object Bootstrap {

    /**
     * PROBING covers manifest selection; DOWNLOADING and INSTALLING alternate for each resource;
     * DONE, FAILED and SKIPPED stay until start or skip is called again.
     */
    enum class Phase { IDLE, PROBING, DOWNLOADING, INSTALLING, DONE, FAILED, SKIPPED }

    var phase by mutableStateOf(Phase.IDLE); private set
    var message by mutableStateOf(""); private set
    var progress by mutableFloatStateOf(0f); private set
    var mirror by mutableStateOf(""); private set      // 本次选中的线路（展示用）
    var error by mutableStateOf<String?>(null); private set

    // manifest 候选：GitHub 直连/代理 + jsDelivr + contents API，走 Mirrors 测速选快者
    private val MANIFEST_URLS = listOf(
        "https://raw.githubusercontent.com/example-user/torvibex-ios/main/linux/manifest.json",
        "https://cdn.jsdelivr.net/gh/example-user/torvibex-ios@main/linux/manifest.json",
        "https://ghproxy.net/https://raw.githubusercontent.com/example-user/torvibex-ios/main/linux/manifest.json",
        "https://ghfast.top/https://raw.githubusercontent.com/example-user/torvibex-ios/main/linux/manifest.json",
        "https://api.github.com/repos/example-user/torvibex-ios/contents/linux/manifest.json",
    ).map(::serverUrl)

    private val main = Handler(Looper.getMainLooper())
    /**
     * OkHttp's read timeout applies to each read, so a large download keeps going as long as bytes
     * keep arriving within 300 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()

    /**
     * Volatile because it is set on the caller's thread and cleared in the worker's finally block;
     * it makes a second start call return while a run is in progress.
     */
    @Volatile private var running = false

    /**
     * FAILED counts as active, so the UI keeps showing the error; only IDLE, DONE and SKIPPED are
     * inactive.
     */
    val active: Boolean get() = phase == Phase.PROBING || phase == Phase.DOWNLOADING ||
        phase == Phase.INSTALLING || phase == Phase.FAILED

    /** 后台线程执行，UI 随 phase 变化重组。force=true：无视已装版本强刷新。 */
    fun start(context: Context, force: Boolean = false) {
        if (running) return
        // force 时无视此前的跳过
        if (Store.bootstrapSkipped && !force) return
        // The state is reset before the thread starts, so a retry after FAILED begins with a
        // cleared error and zero progress.
        running = true
        phase = Phase.PROBING; error = null; progress = 0f
        message = "正在测速，选择最快的下载线路…"

        Thread {
            try {
                // 1. manifest：测速多镜像，取最快可用的
                val ranked = Mirrors.rank(MANIFEST_URLS)
                // Tries the reachable mirrors in latency order and stops at the first one whose
                // body parses; when fetchJson throws on a bad status or a non-JSON body,
                // runCatching yields null and the next mirror is tried, so the mirror is recorded
                // only on success.
                val manifest = ranked.filter { it.ok }.firstNotNullOfOrNull { probe ->
                    runCatching { fetchJson(probe.url).also { mirror = probe.url; Store.lastMirror = probe.url
                        main.post { message = "线路：${probe.url}（${probe.ms}ms）" } } }.getOrNull()
                }
                // 远端清单都拉取失败 → 内置离线清单兜底
                val m = manifest ?: run {
                    mirror = "内置清单"
                    main.post { message = "GitHub 不可达，使用内置清单（清华/中科大/阿里）" }
                    builtinManifest()
                }
                val version = m.optString("version", "1")
                val resources = m.optJSONArray("resources") ?: throw IllegalStateException("manifest 里没有 resources")

                // The run stops early only when it is not forced, the stored version equals this
                // manifest's version and at least one pack is installed; a matching version with
                // nothing installed still reinstalls.
                if (!force && Store.bootstrapVersion == version && LinuxPacks.installed(context).isNotEmpty()) {
                    phase = Phase.DONE; main.post { message = "资源已是最新（$version）" }; return@Thread
                }

                // Uses the most preferred ABI: arm64-v8a maps to arm64 and armeabi-v7a to arm,
                // while an unmatched ABI is kept as it is and so matches only resources with that
                // exact arch or with any.
                val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
                val arch = when { abi.contains("arm64") -> "arm64"; abi.contains("armeabi") -> "arm"
                    abi.contains("x86_64") -> "x86_64"; else -> abi }
                // required and arch default to true and any; the built-in manifest lists only
                // arm64, so on any other device the list comes out empty and the run fails.
                val todo = (0 until resources.length()).map { resources.getJSONObject(it) }
                    .filter { it.optBoolean("required", true)
                        && (it.optString("arch", "any") == "any" || it.optString("arch") == arch) }
                if (todo.isEmpty()) throw IllegalStateException("manifest 里没有适配 $arch 的资源")

                todo.forEachIndexed { i, r ->
                    val name = r.optString("name", r.optString("id", "resource"))
                    // 多镜像 → 测速 → 最快的下载
                    val mirrors = buildList { r.optJSONArray("mirrors")?.let { a ->
                        for (j in 0 until a.length()) add(a.getString(j)) }
                        if (isEmpty()) r.optString("url").takeIf { it.isNotBlank() }?.let { add(it) } }
                    if (mirrors.isEmpty()) throw IllegalStateException("$name 没有下载地址")

                    phase = Phase.DOWNLOADING
                    // If no mirror answers, the whole run fails, and resources installed earlier
                    // in the loop stay installed.
                    val bestProbe = Mirrors.rank(mirrors).firstOrNull { it.ok }
                        ?: throw IllegalStateException("$name 的所有镜像都不可用")
                    mirror = bestProbe.url; Store.lastMirror = bestProbe.url
                    main.post { message = "下载 $name（${bestProbe.ms}ms）" }

                    val total = r.optLong("size", 0)
                    val dl = File(context.cacheDir, "bootstrap-${r.optString("id", "res")}.bin")
                    // Each resource owns an equal slice of the progress bar: with 4 resources, the
                    // third one (i = 2) reports from 0.5 up to 0.75.
                    download(bestProbe.url, dl, total, i.toFloat() / todo.size, 1f / todo.size)

                    // The digest is lowercase hex; the comparison ignores case, so an uppercase
                    // hash in the manifest also matches.
                    val gotSha = sha256(dl)
                    val wantSha = r.optString("sha256")
                    // A resource without a sha256 in its manifest fails the check too.
                    if (!gotSha.equals(wantSha, true)) {
                        dl.delete(); throw IllegalStateException("$name 校验失败")
                    }

                    phase = Phase.INSTALLING
                    main.post { message = "安装 $name…" }
                    // A rootfs goes to LinuxPacks, and getOrThrow turns a failed Result into the
                    // run's error; any other kind is copied to filesDir/resources/<id>.bin.
                    if (r.optString("kind") == "rootfs") {
                        LinuxPacks.installFile(context, dl, name).getOrThrow()
                    } else {
                        val dst = File(context.filesDir, "resources").apply { mkdirs() }
                        dl.copyTo(File(dst, r.optString("id", "res") + ".bin"), overwrite = true)
                        dl.delete()
                    }
                    // Set after the install, so the bar reaches the end of the slice even when the
                    // download posted no progress.
                    progress = (i + 1f) / todo.size
                }
                // The version is saved only after every resource succeeds, so a failure partway
                // means everything is downloaded again on the next run.
                Store.bootstrapVersion = version
                Store.bootstrapSkipped = false
                phase = Phase.DONE; main.post { message = "资源准备完成" }
            } catch (e: Throwable) {
                // Any Throwable from fetching, hashing or installing ends the run here, and
                // finally always clears running so that start works again.
                error = e.message ?: e.javaClass.simpleName
                phase = Phase.FAILED; main.post { message = "初始化没完成" }
            } finally { running = false }
        }.start()
    }

    /**
     * Later non-forced start calls return at once until a run with force set finishes successfully
     * and clears the flag.
     */
    fun skip() { Store.bootstrapSkipped = true; phase = Phase.SKIPPED }

    /**
     * 内置离线清单 —— 远端清单拉取失败时兜底，App 本身自带，不依赖任何远端清单。
     * 镜像用国内源（清华、中科大、阿里），下载后校验 sha256。
     */
    private fun builtinManifest(): JSONObject {
        val mirrors = JSONArray()
            .put("https://mirrors.tuna.tsinghua.edu.cn/alpine/v3.20/releases/aarch64/alpine-minirootfs-3.20.3-aarch64.tar.gz")
            .put("https://mirrors.ustc.edu.cn/alpine/v3.20/releases/aarch64/alpine-minirootfs-3.20.3-aarch64.tar.gz")
            .put("https://mirrors.aliyun.com/alpine/v3.20/releases/aarch64/alpine-minirootfs-3.20.3-aarch64.tar.gz")
        val res = JSONObject()
            .put("id", "rootfs-alpine")
            .put("name", "Alpine 3.20 基础镜像")
            .put("kind", "rootfs")
            .put("arch", "arm64")
            .put("required", true)
            .put("size", 3947906L)
            .put("sha256", "041fa34a81788242df9e78fa69b97ab45b8ec47ddbf88864755610414a7bf3de")
            .put("mirrors", mirrors)
        // Its version is compared like any remote one, so moving between it and a remote manifest
        // with a different version reinstalls.
        return JSONObject()
            .put("version", "builtin-2026.10.20a")
            .put("resources", JSONArray().put(res))
    }

    private fun fetchJson(url: String): JSONObject {
        val resp = http.newCall(Request.Builder().url(url).get().build()).execute()
        resp.use {
            if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
            val body = it.body?.string().orEmpty()
            // 只接受 JSON 对象
            if (!body.trimStart().startsWith("{")) throw IllegalStateException("返回的不是 JSON")
            val obj = JSONObject(body)
            // GitHub contents API 返回 base64 包装，需要解一层
            if (obj.has("content") && obj.optString("encoding") == "base64") {
                val raw = String(Base64.decode(obj.optString("content").replace("\n", ""),
                    Base64.DEFAULT))
                return JSONObject(raw)
            }
            return obj
        }
    }

    private fun download(url: String, target: File, expectedTotal: Long, base: Float, weight: Float) {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("没有响应内容")
            // Prefers the response's Content-Length; when that is unknown (-1) or zero, the
            // manifest size is used, and if both are 0, no progress is posted.
            val total = body.contentLength().takeIf { it > 0 } ?: expectedTotal
            body.byteStream().use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                    while (input.read(buf).also { n = it } > 0) {
                        out.write(buf, 0, n); done += n
                        if (total > 0) {
                            // Example: with base 0.5 and weight 0.25, half of the bytes gives
                            // 0.625.
                            val p = base + (done.toFloat() / total) * weight
                            main.post { progress = p }
                        }
                    }
                }
            }
        }
        // Checked after the streams close, so an empty body fails before any hashing.
        if (!target.exists() || target.length() == 0L) throw IllegalStateException("下载为空")
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024); var n: Int
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
