/*
 * Application entry point that publishes itself as instance, loads stored settings into theme and
 * UI state, and installs a crash logger. A boot-in-progress flag that is still true from the
 * previous launch turns glass effects off before UiPrefs reads the setting.
 */
package com.torvibex.app

import android.app.Application
import android.os.Build
import com.torvibex.app.net.ClientMeta
import com.torvibex.app.ui.ThemeState
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class TorvibexApp : Application() {
    /**
     * instance is assigned in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    companion object { lateinit var instance: TorvibexApp
        private set }
    override fun onCreate() {
        super.onCreate()
        instance = this
        Store.init(this)
        ClientMeta.init(this)
        ThemeState.apply(Store.themeAccent, Store.bubbleStyle)
        // 上次启动未完成 → 本次关闭玻璃效果，改用实色。
        if (Store.bootInProgress) Store.glassEnabled = false
        // The flag is set only after the check above, so that check sees the value left by the
        // previous launch.
        Store.bootInProgress = true
        UiPrefs.glass = Store.glassEnabled

        installCrashLogger()
    }

    /**
     * 兜底：把未捕获异常写进 [filesDir]/crash.log，再交给原来的处理器。
     */
    private fun installCrashLogger() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val text = "time=${System.currentTimeMillis()}\nthread=${t.name}\n" +
                    "sdk=${Build.VERSION.SDK_INT}\n" +
                    "device=${Build.MODEL}\n" + sw.toString()
                // writeText replaces the file, so only the latest crash is kept. runCatching
                // swallows any failure here, so the previous handler still runs.
                File(filesDir, "crash.log").writeText(text)
            }
            prev?.uncaughtException(t, e)
        }
    }
}
