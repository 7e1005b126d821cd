/*
 * Launches the real app under Robolectric with native graphics and waits for any rootfs download
 * to settle, up to sixty seconds. It then prints every text node on screen and saves the window as
 * target/screen.png. The loop polls Bootstrap.phase, which the app updates in the background, and
 * the glass preference is switched off before drawing because software rendering lacks those
 * effects.
 */
package com.torvibex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.torvibex.app.linux.Bootstrap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (not a test; surefire runs it only by name): MainActivity with TorvibexApp under
 * Robolectric, run until idle; prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val busy = setOf(Bootstrap.Phase.PROBING, Bootstrap.Phase.DOWNLOADING, Bootstrap.Phase.INSTALLING)
            val end = System.currentTimeMillis() + 60_000
            // Polls every 200 ms until Bootstrap leaves the probing, downloading and installing
            // phases, or until the deadline passes.
            do { compose.waitForIdle(); Thread.sleep(200) } while (Bootstrap.phase in busy && System.currentTimeMillis() < end)
            // A further second lets anything posted after the phase change finish composing before
            // texts are read.
            Thread.sleep(1000); compose.waitForIdle()
            // Uses the unmerged tree so each Text node is printed on its own rather than merged
            // into its parent.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ")) }
            if (UiPrefs.glass) {
                // Robolectric draws in software, which has none of the glass shaders.
                println("(glass effects need a GPU; target/screen.png is drawn with glass off)")
                // This changes the preference for this run, so the screenshot shows the non-glass
                // look.
                UiPrefs.glass = false
                compose.waitForIdle()
            }
            scenario.onActivity { a ->
                val v = a.window.decorView
                // The bitmap is sized to the decor view, so it covers the whole window, including
                // system bar areas.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // The path is relative to the working directory, which is the module folder when
                // run by the build.
                File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
