/*
 * Points a freshly unpacked Linux root filesystem at mirror package sources for pip, npm and the
 * system package manager. apply can rank the pip and npm candidates through Mirrors.rank. It
 * records the winners in lastPip/lastNpm, detects Alpine or Debian from files under etc, and
 * writes each config through writeIfOurs, which replaces a file only if it is missing or already
 * carries the marker line. summary reports the last picks, so its URLs reflect a real choice only
 * after apply has run.
 */
package com.torvibex.app.linux

import com.torvibex.app.net.Mirrors
import java.io.File

/**
 * 给新安装的 Linux 环境换国内源（清华 / 中科大 / 阿里）。
 *
 * [apply] 会：
 *  - 写 pip.conf（选中的主源 + 其余 pip 源作为 extra-index）
 *  - 写 npmrc（npmmirror 主源）
 *  - 写 profile（PIP_INDEX_URL / NPM_CONFIG_REGISTRY）
 *  - 改写 Alpine apk repositories / Debian apt sources.list
 *
 * 只覆写不存在或带有 `# torvibex-sources` 标记的文件。
 *
 * 速度优先：先用 [Mirrors.rank] 测速，取第一个可用的源；全部失败时回落到主源。
 */
object LinuxSources {

    /** 最近一次 [apply] 选中的源 */
    @Volatile var lastPip: String = "https://pypi.tuna.tsinghua.edu.cn/simple"
        private set
    /**
     * Updated together with lastPip on every apply that passes the rootfs check; volatile so a
     * summary read on another thread sees the latest pick.
     */
    @Volatile var lastNpm: String = "https://registry.npmmirror.com"
        private set

    val pipPrimary = "https://pypi.tuna.tsinghua.edu.cn/simple"
    val pipExtras = listOf(
        "https://mirrors.aliyun.com/pypi/simple",
        "https://mirrors.ustc.edu.cn/pypi/simple",
    )
    val npmPrimary = "https://registry.npmmirror.com"
    val npmFallback = "https://mirrors.cloud.tencent.com/npm/"

    /** Alpine apk 仓库三源列表（版本号无效时用 latest-stable） */
    fun alpineBranches(version: String?): List<String> {
        // Accepts only two- or three-part numeric versions; null, blank or anything else yields
        // null and falls back to latest-stable.
        val v = version?.trim()?.takeIf { it.matches(Regex("""\d+\.\d+(\.\d+)?""")) }
        // Keeps major.minor only, e.g. "3.19.1" and "3.19" both give the path "v3.19".
        val path = if (v != null) "v" + v.split(".").take(2).joinToString(".") else "latest-stable"
        return listOf(
            "https://mirrors.tuna.tsinghua.edu.cn/alpine/$path",
            "https://mirrors.ustc.edu.cn/alpine/$path",
            "https://mirrors.aliyun.com/alpine/$path",
        )
    }

    fun debianMirrors(codename: String?): List<String> {
        // A null or blank codename falls back to bookworm; the value is inserted verbatim into
        // each sources line.
        val cn = codename?.trim()?.takeIf { it.isNotBlank() } ?: "bookworm"
        return listOf(
            "https://mirrors.tuna.tsinghua.edu.cn/debian $cn main contrib non-free non-free-firmware",
            "https://mirrors.ustc.edu.cn/debian $cn main contrib non-free non-free-firmware",
            "https://mirrors.aliyun.com/debian $cn main contrib non-free non-free-firmware",
        )
    }

    /**
     * 应用所有换源动作。返回成功写入的文件列表。
     * @param pickFastest true 时并发探测测速选前；false 时用静态首项。
     */
    fun apply(rootfs: File, pickFastest: Boolean = true): List<String> {
        // For a non-directory root nothing is probed or written, and lastPip/lastNpm keep their
        // previous values.
        if (!rootfs.isDirectory) return emptyList()

        val pipUrl: String = if (pickFastest) {
            // rank puts reachable mirrors first in order of elapsed time, so the first ok entry is
            // the fastest; if none succeed the primary is used anyway. This call blocks for up to
            // rank's timeout.
            Mirrors.rank(listOf(pipPrimary) + pipExtras).firstOrNull { it.ok }?.url ?: pipPrimary
        } else pipPrimary
        val npmUrl: String = if (pickFastest) {
            Mirrors.rank(listOf(npmPrimary, npmFallback)).firstOrNull { it.ok }?.url ?: npmPrimary
        } else npmPrimary

        lastPip = pipUrl
        lastNpm = npmUrl

        // The pip mirrors that were not chosen become extra indexes, so the selected one never
        // appears twice. For example, if the second mirror wins, the primary and the third become
        // the extras; there are always exactly two.
        val others = (listOf(pipPrimary) + pipExtras).filter { it != pipUrl }

        val out = mutableListOf<String>()

        // ── Alpine apk / Debian apt ──
        val alpineRelease = File(rootfs, "etc/alpine-release")
        val osRelease = File(rootfs, "etc/os-release")
        // Alpine wins if either marker exists. Debian is only considered otherwise, and an
        // os-release file alone is enough to treat the root as Debian.
        val isAlpine = alpineRelease.exists() || File(rootfs, "etc/apk").exists()
        val isDebian = !isAlpine && (File(rootfs, "etc/apt").exists() || osRelease.exists())

        if (isAlpine) {
            // If Alpine was detected only via etc/apk, null is passed and the repositories point
            // at latest-stable.
            val v = if (alpineRelease.exists()) alpineRelease.readText().trim() else null
            val branches = alpineBranches(v)
            // The marker line lets a later apply recognise this file as its own and overwrite it;
            // writeIfOurs looks for it anywhere in the text.
            val sb = StringBuilder("# torvibex-sources\n")
            // Each of the three mirrors contributes a main and a community line, six lines in
            // total, in list order.
            for (b in branches) {
                sb.append(b).append("/main\n")
                sb.append(b).append("/community\n")
            }
            writeIfOurs(File(rootfs, "etc/apk/repositories"), sb.toString())
                ?.let { out.add(it) }
        } else if (isDebian) {
            val codename = readCodename(osRelease)
            val lines = StringBuilder("# torvibex-sources\n")
            for (l in debianMirrors(codename)) lines.append(l).append('\n')
            writeIfOurs(File(rootfs, "etc/apt/sources.list"), lines.toString())
                ?.let { out.add(it) }
        }

        // ── pip.conf ──
        val pipConf = buildString {
            appendLine("# torvibex-sources")
            appendLine("[global]")
            appendLine("index-url = $pipUrl")
            appendLine("extra-index-url = ${others.joinToString(" ")}")
            appendLine("trusted-host = pypi.tuna.tsinghua.edu.cn mirrors.aliyun.com mirrors.ustc.edu.cn")
            appendLine("timeout = 30")
        }
        // A null result means an existing file without the marker was left alone, so it is not
        // reported.
        writeIfOurs(File(rootfs, "etc/pip.conf"), pipConf)?.let { out.add(it) }

        // ── npmrc ──
        val npmrc = buildString {
            appendLine("# torvibex-sources")
            appendLine("registry=$npmUrl")
            appendLine("fetch-retries=3")
            appendLine("fetch-timeout=60000")
        }
        writeIfOurs(File(rootfs, "etc/npmrc"), npmrc)?.let { out.add(it) }

        // ── profile.d ──
        val profile = buildString {
            appendLine("# torvibex-sources")
            appendLine("export PIP_INDEX_URL=$pipUrl")
            // Quoted because the extras are joined with spaces.
            appendLine("export PIP_EXTRA_INDEX_URL=\"${others.joinToString(" ")}\"")
            appendLine("export NPM_CONFIG_REGISTRY=$npmUrl")
            appendLine("export npm_config_registry=$npmUrl")
        }
        val profileFile = File(rootfs, "etc/profile.d/99-torvibex-sources.sh")
        profileFile.parentFile?.mkdirs()
        writeIfOurs(profileFile, profile)?.let { out.add(it) }

        return out
    }

    private fun writeIfOurs(file: File, content: String): String? {
        // 仅在文件不存在或已是我们写过的情况下覆写（避免覆盖用户手改）
        if (file.exists()) {
            // An unreadable existing file reads as empty, so it counts as not ours and stays
            // untouched.
            val old = runCatching { file.readText() }.getOrDefault("")
            if (!old.contains("# torvibex-sources")) return null
        }
        file.parentFile?.mkdirs()
        file.writeText(content)
        // Callers collect this path into the list that apply returns.
        return file.path
    }

    private fun readCodename(osRelease: File): String? {
        if (!osRelease.exists()) return null
        return runCatching {
            // Takes the first VERSION_CODENAME line, e.g. VERSION_CODENAME="bookworm" yields
            // bookworm. A missing key or a read error gives null, which debianMirrors replaces
            // with its default.
            osRelease.readLines()
                .firstOrNull { it.startsWith("VERSION_CODENAME=") }
                ?.substringAfter('=')?.trim()?.trim('"')
        }.getOrNull()
    }

    /**
     * Only pip and npm report the picked URL; the apk and apt entries are fixed text regardless of
     * what apply wrote or skipped.
     */
    fun summary(): List<Pair<String, String>> = listOf(
        "pip" to lastPip,
        "npm" to lastNpm,
        "Alpine apk" to "清华 / 中科大 / 阿里",
        "Debian apt" to "清华 / 中科大 / 阿里",
    )
}
