/*
 * Holds the app version and client id that an OkHttp interceptor stamps onto each request passing
 * through it, plus helpers for the user-facing version and the upgrade-required status. init
 * should run before requests go out; until then the interceptor sends 0.0.0 and android-unknown.
 */
package com.torvibex.app.net

import android.content.Context
import android.os.Build
import com.torvibex.app.Store
import okhttp3.Interceptor

/**
 * 客户端元信息：版本号 + 客户端 ID。
 *
 * 每次请求自动注入：
 * - `X-Client-Version: <versionName>`     例如 `1.0.1`
 * - `X-Platform: android`
 * - `X-Client-Id: <clientId>`             缺省为 `android-unknown`
 * - `X-Device-Model: <vendor> <model>`
 */
object ClientMeta {
    @Volatile private var version: String = "0.0.0"
    @Volatile private var clientId: String = ""

    fun init(context: Context) {
        // Any failure or a blank versionName leaves the default 0.0.0.
        version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                ?.takeIf { it.isNotBlank() } ?: "0.0.0"
        }.getOrDefault("0.0.0")

        // 读取失败时置空，请求头回落到 android-unknown
        runCatching { Store.clientId() }.fold(
            onSuccess = { clientId = it },
            onFailure = { clientId = "" }
        )
    }

    /** OkHttp Interceptor，把 4 个元信息头统一注入。 */
    val interceptor: Interceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("X-Client-Version", version)
            .header("X-Platform", "android")
            .header("X-Client-Id", clientId.takeIf { it.isNotBlank() }
                                  ?: "android-unknown")
            .header("X-Device-Model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .build()
        // header() replaces any same-named header already present on the request rather than
        // adding a duplicate.
        chain.proceed(req)
    }

    /**
     * 用于展示"当前版本"给用户。返回值为版本号字符串，例如 `1.0.1`。
     */
    fun versionLabel(context: Context): String =
        version.takeIf { it.isNotBlank() && it != "0.0.0" } ?: run {
            // If init never ran or found no version, the package manager is queried again here,
            // still ending at 0.0.0 on failure or blank.
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull().orEmpty().ifBlank { "0.0.0" }
        }

    /**
     * HTTP 426 表示服务端要求升级客户端。
     */
    fun isUpgradeRequired(code: Int): Boolean = code == 426
}
