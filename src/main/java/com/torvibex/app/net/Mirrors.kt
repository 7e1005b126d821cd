/*
 * Probes candidate mirror URLs in parallel and orders them by reachability and elapsed time. rank
 * gives each URL a pool task that stores a Probe in its own slot of a shared array and counts down
 * a latch. After the latch finishes or the timeout expires, empty slots become failed probes and
 * the list is sorted.
 */
package com.torvibex.app.net

import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 镜像测速工具。
 *
 * 给一组 URL 依次发 HEAD 和带 Range 的 GET 探测，返回成功源在前、按耗时升序的列表。
 *
 * 测速原则：
 *  - 是否可用以 Range GET 的结果为准（2xx 或 206）
 *  - 未完成的源记为失败（ms = Long.MAX_VALUE），失败源排到末尾
 *  - 最多 6 路并发，默认最多等待 4.5s
 */
object Mirrors {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    data class Probe(val url: String, val ms: Long, val ok: Boolean)

    /**
     * 并发探测，最多 [timeoutMs] 毫秒。返回按序：成功源按 ms 升序 → 失败源。
     */
    fun rank(urls: List<String>, timeoutMs: Long = 4500): List<Probe> {
        if (urls.isEmpty()) return emptyList()
        // At most six threads run; with more URLs the rest queue, and that waiting counts against
        // the same timeout.
        val pool = Executors.newFixedThreadPool(urls.size.coerceAtMost(6))
        val latch = CountDownLatch(urls.size)
        val results = arrayOfNulls<Probe>(urls.size)
        for ((i, u) in urls.withIndex()) {
            pool.execute {
                val t0 = System.currentTimeMillis()
                val ok = runCatching {
                    // 先发 HEAD，其结果不参与判定
                    http.newCall(Request.Builder().url(u).head().build()).execute().close()
                    // 再用 Range GET 一个字节，以它的结果为准
                    http.newCall(Request.Builder().url(u).header("Range", "bytes=0-0").get().build())
                        .execute().use { r -> r.isSuccessful || r.code == 206 }
                }.getOrElse { false }
                // The elapsed time covers both requests, including the HEAD.
                val ms = System.currentTimeMillis() - t0
                results[i] = Probe(u, ms, ok)
                latch.countDown()
            }
        }
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        // Interrupts probes that are still running; the pool is created for this call and
        // discarded here.
        pool.shutdownNow()
        // 仍未完成的视为 Long.MAX_VALUE
        val list = urls.mapIndexed { i, u -> results[i] ?: Probe(u, Long.MAX_VALUE, false) }
        // Sorts ok probes before failed ones, then by ms. For example, A ok at 120, B failed at 50
        // and C ok at 80 order as C, A, B.
        return list.sortedWith(compareBy({ !it.ok }, { it.ms }))
    }
}
