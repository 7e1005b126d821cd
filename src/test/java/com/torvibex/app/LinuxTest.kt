/*
 * Exercises the Linux rootfs side: first-start bootstrap from the server's manifest, checksum
 * failure with retry and skip, and the settings screen that installs, imports, switches and
 * deletes packs. It also covers archive extraction rules, the package-source rewriter and mirror
 * ranking. Bootstrap runs in the background and reports through its phase, message, error and
 * mirror fields, so tests wait on those. LinuxPacks keeps installed packs and the active id per
 * app, and LinuxSources writes mirror configs into a rootfs folder.
 */
package com.torvibex.app

import com.torvibex.app.linux.Bootstrap
import com.torvibex.app.linux.LinuxPacks
import com.torvibex.app.linux.LinuxSources
import com.torvibex.app.net.Mirrors
import com.torvibex.stubs.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinuxTest : Harness() {
    @Test fun firstStartDownloadsTheRootfsOnce() {
        // cleanStart marks bootstrap as skipped, and clearing the flag lets launch download the
        // rootfs.
        Store.bootstrapSkipped = false
        launch()
        waitFor { Bootstrap.message == "资源准备完成" }
        waitForText("密码登录")
        // Exactly one pack is installed, and it becomes the active one.
        val pack = LinuxPacks.installed(app).single()
        assertEquals(pack.id, LinuxPacks.active(app))
        assertEquals(StandIn.sha256(server.tarGz), pack.sha256)
        assertTrue(File(LinuxPacks.rootfs(app, pack.id), "etc/alpine-release").exists())
        // A second start without force finds the same release and installs no second copy.
        Bootstrap.start(app)
        waitFor { Bootstrap.message == "资源已是最新（standin-1）" }
        assertEquals(1, LinuxPacks.installed(app).size)
        // With no manifest line reachable, the built-in manifest is used.
        server.down += listOf("raw.githubusercontent.com", "cdn.jsdelivr.net", "ghproxy.net", "ghfast.top", "api.github.com")
        // With every listed manifest host down, a forced start falls back to the built-in
        // manifest, yet still ends in FAILED.
        Bootstrap.start(app, force = true)
        waitFor { Bootstrap.phase == Bootstrap.Phase.FAILED }
        assertEquals("内置清单", Bootstrap.mirror)
    }

    @Test fun aBadChecksumFailsAndRetryLaterAndSkipWork() {
        // A manifest hash that does not match the served archive makes install fail with the
        // checksum error.
        server.manifestSha = "0".repeat(64)
        Store.bootstrapSkipped = false
        launch()
        waitForText("Alpine mini rootfs 校验失败")
        server.manifestSha = null
        // Retry restarts bootstrap with the server now giving the real hash, so it reaches DONE.
        click("重试")
        waitFor { Bootstrap.phase == Bootstrap.Phase.DONE }
        // A manifest that gives no hash installs nothing either.
        server.manifestSha = ""
        // An empty hash is treated as a mismatch, not as a skipped check.
        Bootstrap.start(app, force = true)
        waitFor { Bootstrap.phase == Bootstrap.Phase.FAILED }
        assertEquals("Alpine mini rootfs 校验失败", Bootstrap.error)
        server.manifestSha = "0".repeat(64)
        Bootstrap.start(app, force = true)
        waitForText("稍后")
        // The later button dismisses the failure, shows sign-in and records the skip, so a plain
        // start stays SKIPPED until forced.
        click("稍后")
        assertTrue(shown("密码登录") && Store.bootstrapSkipped)
        Bootstrap.start(app)
        assertEquals(Bootstrap.Phase.SKIPPED, Bootstrap.phase)
    }

    @Test fun linuxScreenInstallsListsSwitchesAndDeletes() {
        signIn()
        val scenario = launch()
        click("设置"); click("Linux 资源包")
        assertTrue(shown("还没有安装资源包"))
        // The first field takes the archive URL and the second the pack name. The zip holds the
        // same rootfs.
        type(0, "${server.url}/mirror.example/packs/rootfs.zip"); type(1, "zipped")
        click("下载并安装")
        waitForText("下载并安装完成：zipped")
        assertTrue(shown("使用中"))
        // Importing the served tarball from a file adds a second pack under the same name.
        click("从文件导入"); pick(scenario, File(app.cacheDir, "picked.tar.gz").apply { writeBytes(server.tarGz) })
        waitForText("装好了：zipped")
        // installed lists the newest pack first, so the imported pack comes before the downloaded
        // one.
        val (newest, first) = LinuxPacks.installed(app)
        assertTrue(File(LinuxPacks.rootfs(app, first.id), "bin/hello").exists())
        click("设为当前", 0)
        assertEquals(newest.id, LinuxPacks.active(app))
        // Rewriting sources for the active pack writes four config files.
        click("重新写入依赖源")
        assertTrue(shown("已重新写入 4 个配置文件"))
        // Deleting the active pack leaves no pack active rather than switching to the one left.
        click("删除", 0)
        assertEquals(listOf(first.id), LinuxPacks.installed(app).map { it.id })
        assertNull(LinuxPacks.active(app))
    }

    @Test fun archivesAreCheckedAndStayInsideTheirFolder() {
        val escape = File(app.cacheDir, "evil.tar.gz").apply { writeBytes(StandIn.tarGz(mapOf("../evil" to "x"))) }
        // A tar entry that climbs out with ../ is refused with an error naming the illegal path.
        assertTrue(LinuxPacks.installFile(app, escape, "evil").exceptionOrNull()!!.message!!.contains("非法路径"))
        // The path is longer than the 100-byte name field of a plain tar header, so it only
        // survives if the extractor reads the extended name.
        val long = "usr/share/" + "d".repeat(100) + "/file"
        val packed = LinuxPacks.installFile(app, File(app.cacheDir, "long.tar.gz").apply { writeBytes(StandIn.tarGz(mapOf("alpine/$long" to "x"))) }, "long").getOrThrow()
        // The archive's top folder alpine/ is dropped, so the file lands at the rootfs root under
        // its long path.
        assertEquals("x", File(LinuxPacks.rootfs(app, packed.id), long).readText())
        LinuxPacks.delete(app, packed.id)
        // A mismatched hash on download reports a checksum failure and leaves nothing installed.
        val bad = await { LinuxPacks.downloadAndInstall(app, "${server.url}/m/packs/rootfs.tar.gz", "x", "0".repeat(64), it) }
        assertTrue(bad.exceptionOrNull()!!.message!!.startsWith("校验失败"))
        assertTrue(LinuxPacks.installed(app).isEmpty())
    }

    @Test fun sourcesRewriteOnlyWhatIsMarkedOrMissing() {
        val alpine = File(app.cacheDir, "alpine").apply { File(this, "etc").mkdirs() }
        File(alpine, "etc/alpine-release").writeText("3.19.1\n")
        File(alpine, "etc/npmrc").writeText("registry=https://mine.example\n")
        // Alpine is recognised by etc/alpine-release. Files are written only when missing or
        // marked, so the user's npmrc is kept and npm gets no file.
        val written = LinuxSources.apply(alpine, false).map { it.removePrefix(alpine.path + "/") }
        assertEquals(listOf("etc/apk/repositories", "etc/pip.conf", "etc/profile.d/99-torvibex-sources.sh"), written)
        // Release 3.19.1 is cut to v3.19 for the repository path.
        assertTrue(File(alpine, "etc/apk/repositories").readText().contains("/alpine/v3.19/main"))
        assertEquals("registry=https://mine.example\n", File(alpine, "etc/npmrc").readText())

        val debian = File(app.cacheDir, "debian").apply { File(this, "etc/apt").mkdirs() }
        File(debian, "etc/os-release").writeText("VERSION_CODENAME=\"trixie\"\n")
        // The marker comment on the first line makes this file the rewriter's, so it is replaced.
        // The codename comes from VERSION_CODENAME in os-release.
        File(debian, "etc/apt/sources.list").writeText("# torvibex-sources\nold\n")
        LinuxSources.apply(debian, false)
        assertTrue(File(debian, "etc/apt/sources.list").readText().contains("/debian trixie main"))
        assertFalse(File(debian, "etc/apk/repositories").exists())
    }

    @Test fun mirrorsRankTheReachableFirst() {
        // Port 1 on the loopback refuses connections, so that URL ranks last and is marked not ok.
        val ranked = Mirrors.rank(listOf("http://127.0.0.1:1/down.tar.gz", "${server.url}/m/packs/rootfs.tar.gz"))
        assertEquals(listOf(true, false), ranked.map { it.ok })
        assertEquals("http://127.0.0.1:1/down.tar.gz", ranked.last().url)
    }
}
