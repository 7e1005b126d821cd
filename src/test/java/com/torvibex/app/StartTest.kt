/*
 * Checks what a cold start shows and how glass survives restarts. Glass stays on only when the
 * previous start got its UI up, and a start without UI turns it off next time.
 */
package com.torvibex.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : Harness() {
    @Test fun freshStartShowsSignIn() {
        launch()
        assertTrue(shown("密码登录") && shown("QQ 登录（网页授权）"))
    }

    @Test fun aStartThatShowedTheUiKeepsGlassOnTheNextStart() {
        launch().close()
        // Calling onCreate again simulates the next start of the app.
        app.onCreate()
        assertTrue(UiPrefs.glass && Store.glassEnabled)
        // A start that never got its UI up turns glass off for the next one.
        app.onCreate()
        assertFalse(UiPrefs.glass)
    }
}
