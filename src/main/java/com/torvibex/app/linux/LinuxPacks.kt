/*
 * Installs Linux root filesystems delivered as zip or gzip-compressed tar archives and tracks
 * which installed one is active. A picked file or a download is first copied into the cache
 * directory on a background thread. installArchive then hashes it, unpacks it into a "<id>.tmp"
 * staging directory, and reshapes the top level so that everything sits under rootfs. It writes
 * the pack.json and .ok markers and renames the staging directory into place. Callers get a Result
 * posted to the main thread. installed() and the active/activate/delete trio all work on the
 * shared packs directory and its current.txt file.
 */
package com.torvibex.app.linux

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.system.Os
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Rootfs 包管理：从 zip 安装（文件选择 / 内置下载）；正经 tar.gz 也兼容。
 *
 * 安装流程：下载/导入 → sha256 校验（可选）→ 解压到 packs/<id>/rootfs → 标记完成。
 * zip 里若是单一顶层目录，自动剥壳改名为 rootfs，最终 rootfs 目录里就是 /bin /etc …。
 */
object LinuxPacks {

    /**
     * Used only to post completion callbacks back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The read timeout applies to each read, so a slow download that still makes progress is not
     * cut off after 300 seconds in total.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * Creates the directory on every call, so all other methods can assume it exists.
     */
    fun root(context: Context): File = File(context.filesDir, "linux/packs").apply { mkdirs() }

    data class Pack(val id: String, val name: String, val sha256: String, val size: Long, val installedAt: Long)

    /**
     * Lists only directories that hold both pack.json and .ok. A directory whose JSON fails to
     * parse is dropped rather than failing the whole list, and the newest installedAt comes first.
     */
    fun installed(context: Context): List<Pack> {
        val dirs = root(context).listFiles()?.filter { it.isDirectory } ?: return emptyList()
        return dirs.mapNotNull { d ->
            val meta = File(d, "pack.json")
            val ok = File(d, ".ok")
            if (!meta.exists() || !ok.exists()) return@mapNotNull null
            runCatching {
                val o = JSONObject(meta.readText())
                Pack(d.name, o.optString("name", d.name), o.optString("sha256"), o.optLong("size"), o.optLong("installedAt"))
            }.getOrNull()
        }.sortedByDescending { it.installedAt }
    }

    /** 包的 rootfs 目录（真实路径，/bin /etc …）。 */
    fun rootfs(context: Context, id: String): File = File(File(root(context), id), "rootfs")

    /**
     * Returns null when current.txt is missing or holds only whitespace.
     */
    fun active(context: Context): String? {
        val f = File(root(context), "current.txt")
        return if (f.exists()) f.readText().trim().ifBlank { null } else null
    }

    fun activate(context: Context, id: String) {
        File(root(context), "current.txt").writeText(id)
    }

    /**
     * Deleting the active pack clears the selection but does not activate another pack.
     */
    fun delete(context: Context, id: String): Boolean {
        if (active(context) == id) File(root(context), "current.txt").delete()
        return File(root(context), id).deleteRecursively()
    }

    /** 从用户选的文件（zip）安装。 */
    fun importUri(context: Context, uri: Uri, name: String, done: (Result<Pack>) -> Unit) {
        // Any exception, including an unreadable URI, is captured into the Result instead of
        // escaping the worker thread.
        Thread {
            val r = runCatching {
                val tmp = File(context.cacheDir, "linux-import-${System.currentTimeMillis()}.zip")
                context.contentResolver.openInputStream(uri)?.use { s ->
                    FileOutputStream(tmp).use { s.copyTo(it) }
                } ?: error("读不到文件")
                installArchive(context, tmp, name)
            }
            main.post { done(r) }
        }.start()
    }

    /** 从链接下载并安装。[expectedSha256] 为空时跳过校验。 */
    fun downloadAndInstall(context: Context, url: String, name: String, expectedSha256: String? = null, done: (Result<Pack>) -> Unit) {
        Thread {
            val r = runCatching {
                val tmp = File(context.cacheDir, "linux-dl-${System.currentTimeMillis()}.zip")
                // A non-2xx status or a missing body fails the Result before any hashing happens.
                val resp = http.newCall(Request.Builder().url(url).get().build()).execute()
                resp.use {
                    if (!it.isSuccessful) error("HTTP ${it.code}")
                    val body = it.body ?: error("没有响应内容")
                    FileOutputStream(tmp).use { out -> body.byteStream().use { ins -> ins.copyTo(out) } }
                }
                val got = sha256(tmp)
                // The hash comparison ignores case. A null or blank expected value skips
                // verification entirely.
                if (!expectedSha256.isNullOrBlank() && !got.equals(expectedSha256, true)) {
                    tmp.delete()
                    error("校验失败：期望 $expectedSha256，实际 $got")
                }
                installArchive(context, tmp, name)
            }
            main.post { done(r) }
        }.start()
    }

    /** 直接安装本地文件（zip 或 tar.gz）。 */
    fun installFile(context: Context, file: File, name: String): Result<Pack> = runCatching { installArchive(context, file, name) }

    /**
     * Does the real work for all three entry points and throws on failure; the callers wrap it in
     * runCatching. On success the archive file is deleted.
     */
    private fun installArchive(context: Context, archive: File, name: String): Pack {
        val got = sha256(archive)
        val size = archive.length()
        // Characters outside ASCII letters and digits, the CJK range, '_' and '-' become '_', and
        // the result is cut to 24 characters. For example, "Debian 12" becomes "Debian_12" and the
        // id becomes "Debian_12-<millis>".
        val safeName = (name.ifBlank { "pack" }).replace(Regex("[^A-Za-z0-9一-龥_-]"), "_").take(24)
        val packId = "$safeName-${System.currentTimeMillis()}"
        val packDir = File(root(context), packId)
        val tmp = File(root(context), "$packId.tmp")
        tmp.mkdirs()
        // gzip：zip 是 PK\x03\x04，gzip 是 1F 8B
        val isGz = FileInputStream(archive).use { s -> val a = s.read(); val b = s.read(); a == 0x1F && b == 0x8B }
        // A failed extraction drops the staging directory and the archive, as a finished install does.
        try { if (isGz) extractTarGz(archive, tmp) else extractZip(archive, tmp) }
        catch (e: Exception) { tmp.deleteRecursively(); archive.delete(); throw e }
        // 剥掉唯一的顶层目录（zip 解压后若不是 rootfs/，而是 <something>/，自动剥壳）
        val entries = tmp.listFiles() ?: emptyArray()
        val rootfsDir = File(tmp, "rootfs")
        // With a single wrapper directory such as "debian/bin" and "debian/etc", "debian" is
        // renamed to rootfs. A lone rootfs is kept as it is. Otherwise every top-level entry
        // except rootfs is moved inside rootfs.
        if (entries.size == 1 && entries.first().isDirectory && entries.first().name != "rootfs") {
            val wrapper = entries.first()
            // renameTo can fail, for example across filesystems, so the fallback copies the tree
            // and then removes the source.
            if (!wrapper.renameTo(rootfsDir)) { wrapper.copyRecursively(rootfsDir, overwrite = true); wrapper.deleteRecursively() }
        } else if (entries.size == 1 && entries.first().name == "rootfs") {
            // 已经正好 rootfs/
        } else {
            // 顶层不是 rootfs：把所有内容移进 rootfs/
            rootfsDir.mkdirs()
            entries.forEach { f ->
                if (f.name != "rootfs") {
                    val dst = File(rootfsDir, f.name)
                    if (!f.renameTo(dst)) { f.copyRecursively(dst, overwrite = true); f.deleteRecursively() }
                }
            }
        }
        // Both markers are written inside the staging directory before the rename, so the final
        // directory appears with them already present.
        File(tmp, "pack.json").writeText(JSONObject()
            .put("name", name.ifBlank { packId }).put("sha256", got).put("size", size).put("installedAt", System.currentTimeMillis())
            .toString(2))
        File(tmp, ".ok").writeText("1")
        // Any existing directory with the same id is replaced.
        if (packDir.exists()) packDir.deleteRecursively()
        if (!tmp.renameTo(packDir)) throw IllegalStateException("安装失败：无法落盘")
        // 应用环境修复，失败不影响安装
        runCatching { LinuxSources.apply(File(packDir, "rootfs")) }
        archive.delete()
        // The first pack installed while none is active becomes the active one.
        if (active(context) == null) activate(context, packId)
        return Pack(packId, name.ifBlank { packId }, got, size, System.currentTimeMillis())
    }

    private fun extractZip(archive: File, out: File) {
        // Each entry name passes through safeChild before anything is written, and entries with
        // blank names are skipped.
        ZipInputStream(archive.inputStream().buffered()).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (e.name.isBlank()) { e = zis.nextEntry; continue }
                val target = safeChild(out, e.name)
                if (e.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zis.copyTo(it) }
                    runCatching { Os.chmod(target.absolutePath, 493) }   // 0755：zip 条目不带权限，统一设为可执行
                }
                zis.closeEntry(); e = zis.nextEntry
            }
        }
    }

    // 极简 tar(.gz) 解包：普通文件 / 目录 / 硬链接 / 符号链接
    private fun extractTarGz(archive: File, out: File) {
        // Tar data is a stream of 512-byte headers, each followed by its data padded to a multiple
        // of 512. Reading stops at the first all-zero header or at a short read.
        GZIPInputStream(archive.inputStream().buffered(), 65536).use { gz ->
            val header = ByteArray(512)
            // GNU 'L'/'K' entries and pax 'x' headers give the path or link target of the next entry.
            val pending = HashMap<String, String>()
            while (true) {
                if (!readFully(gz, header, 512)) break
                if (header.all { it == 0.toByte() }) break  // 结束
                // Name occupies offset 0 for 100 bytes and the ustar prefix offset 345 for 155
                // bytes; the link target is read from offset 157.
                val rawName = cstr(header, 0, 100); val prefix = cstr(header, 345, 155)
                // A path or linkpath left by a preceding 'L', 'K' or 'x' entry is used once, then
                // removed from pending.
                val name = pending.remove("path") ?: if (prefix.isNotBlank()) "$prefix/$rawName" else rawName
                val linkName = pending.remove("linkpath") ?: cstr(header, 157, 100)
                if (name.isBlank()) continue
                // Size is a 12-byte octal field at offset 124, and mode is an 8-byte octal field
                // at offset 100.
                val size = octal(header, 124, 12)
                val mode = octal(header, 100, 8).toInt()
                // The type flag is at offset 156. '0', NUL and '7' are written as regular files,
                // 'L', 'K' and 'x' are read for the next entry, and any other type has its data skipped.
                val type = header[156].toInt().toChar()
                when (type) {
                    '5' -> safeChild(out, name).mkdirs()        // 目录
                    '2' -> { val t = safeChild(out, name); t.parentFile?.mkdirs()
                        runCatching { Os.symlink(linkName, t.absolutePath) } }  // 符号链接
                    '1' -> { val t = safeChild(out, name); t.parentFile?.mkdirs(); val src = safeChild(out, linkName)
                        if (src.exists()) runCatching { src.copyTo(t, overwrite = true) } }  // 硬链接
                    '0', '\u0000', '7' -> {
                        val f = safeChild(out, name); f.parentFile?.mkdirs()
                        f.outputStream().use { copyExactly(gz, it, size) }
                        // Masking with 0x1FF keeps only the rwx bits, so mode 0100755 becomes
                        // 0755.
                        runCatching { Os.chmod(f.absolutePath, mode and 0x1FF) }
                    }
                    'L', 'K', 'x' -> {
                        // For a pax record such as "30 path=usr/lib/some/long/name", the key is
                        // "path" and the value is everything after the first '='.
                        val data = ByteArray(size.toInt()).also { readFully(gz, it, it.size) }
                        // A pax record is "<length> <key>=<value>\n"; a GNU entry holds the name alone.
                        if (type == 'x') String(data, Charsets.UTF_8).lines().filter { '=' in it }
                            .forEach { pending[it.substringAfter(' ').substringBefore('=')] = it.substringAfter('=') }
                        else pending[if (type == 'L') "path" else "linkpath"] = cstr(data, 0, data.size)
                    }
                    else -> skipExactly(gz, size)
                }
                // Size 1000 leaves 1000 % 512 = 488, so 24 padding bytes are skipped. Size 1024
                // needs no padding.
                val pad = (512 - (size % 512)) % 512
                if (pad > 0) skipExactly(gz, pad.toLong())
            }
        }
    }

    /**
     * Rejects absolute names and any name containing "..", even inside a component such as "a..b".
     * It then checks the canonical path, which also follows existing symlinks, so the result stays
     * under root or equals root.
     */
    private fun safeChild(root: File, childName: String): File {
        if (childName.startsWith("/") || childName.contains("..")) throw IllegalStateException("压缩包里有非法路径：$childName")
        val out = File(root, childName)
        val rootCanonical = root.canonicalPath
        val outCanonical = out.canonicalPath
        if (!outCanonical.startsWith(rootCanonical + File.separator) && outCanonical != rootCanonical) {
            throw IllegalStateException("压缩包路径越界：$childName")
        }
        return out
    }

    /**
     * Stops at the first NUL inside the field, then trims whitespace.
     */
    private fun cstr(buf: ByteArray, off: Int, len: Int): String {
        var end = off; while (end < off + len && buf[end] != 0.toByte()) end++
        return String(buf, off, end - off, Charsets.UTF_8).trim()
    }
    /**
     * An empty or non-octal field yields 0. For example, "00000001750" gives 1000.
     */
    private fun octal(buf: ByteArray, off: Int, len: Int): Long {
        val s = cstr(buf, off, len).trim(); if (s.isEmpty()) return 0L
        return s.toLongOrNull(8) ?: 0L
    }
    /**
     * Returns false when the stream ends before len bytes have arrived.
     */
    private fun readFully(`in`: InputStream, buf: ByteArray, len: Int): Boolean {
        var done = 0; while (done < len) { val n = `in`.read(buf, done, len - done); if (n <= 0) return done == len; done += n }; return true
    }
    /**
     * Stops quietly if the stream ends early, leaving the file shorter than n.
     */
    private fun copyExactly(`in`: InputStream, out: OutputStream, n: Long) {
        val b = ByteArray(65536); var left = n
        while (left > 0) { val got = `in`.read(b, 0, min(b.size.toLong(), left).toInt()); if (got <= 0) break; out.write(b, 0, got); left -= got }
    }
    private fun skipExactly(`in`: InputStream, n: Long) {
        val b = ByteArray(4096); var left = n
        while (left > 0) { val got = `in`.read(b, 0, min(b.size.toLong(), left).toInt()); if (got <= 0) break; left -= got }
    }

    /**
     * Returns 64 lowercase hex characters, read in 64 KiB chunks.
     */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val b = ByteArray(65536); while (true) { val n = ins.read(b); if (n <= 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
