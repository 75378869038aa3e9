/*
 * Robolectric tests of the launcher's first screen. The splash must be the manifest's only
 * MAIN/LAUNCHER activity, and on a first run it turns the default locale into one of the app's
 * language codes. It shows its texts in that language and opens MainActivity when the fade ends.
 * Locale.setDefault changes a JVM-wide value, so the original is kept per test and restored after
 * each test.
 */
package com.evronia.iwatch

import android.content.Intent
import android.content.pm.PackageManager
import com.evronia.iwatch.ui.activity.MainActivity
import com.evronia.iwatch.ui.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /** What Android's launcher does: the manifest's MAIN/LAUNCHER activity. */
    private fun launchFromLauncher(): SplashActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if no activity, or more than one, answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL).single().activityInfo
        assertEquals(SplashActivity::class.java.name, info.name)
        return launch(SplashActivity::class.java, intent.setClassName(app, info.name))
    }

    @Test
    fun firstRunTakesTheLanguageFromTheLocaleShowsItAndOpensMainWhenTheFadeEnds() {
        Locale.setDefault(Locale.GERMANY)
        // HAS_BOUND is true before the launch and must be false after a first run.
        prefs().edit().putBoolean("HAS_BOUND", true).commit()
        val a = launchFromLauncher()
        assertEquals("DE", prefs().getString("CURRENT_LANGUAGE", null))
        assertFalse(prefs().getBoolean("HAS_BOUND", true))
        assertEquals(a.getString(R.string.connecting_de), a.tv_connecting.text.toString())
        assertEquals(a.getString(R.string.openSpo2_de), a.tv_alert.text.toString())
        assertEquals(a.getString(R.string.close_de), a.btn_close.text.toString())
        assertEquals(a.getString(R.string.ispo2_de), a.tv_web_icon.text.toString())

        // Six seconds of looper time are enough for the fade to end.
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(6))
        assertTrue(opened(MainActivity::class.java))
        assertTrue(a.isFinishing)
    }

    @Test
    fun localesMapToTheAppsLanguagesOnlyOnTheFirstRun() {
        // Hong Kong Chinese maps to TW like Taiwan, and France, which has no language of its own
        // here, falls back to EN.
        val expected = mapOf(Locale.TAIWAN to "TW", Locale("zh", "HK") to "TW", Locale.CHINA to "CN", Locale.JAPAN to "JP",
            Locale.KOREA to "KO", Locale("ms", "MY") to "MS", Locale("es", "ES") to "ES", Locale.FRANCE to "EN")
        for ((locale, code) in expected) {
            // Clearing all preferences makes every launch in the loop a first run.
            prefs().edit().clear().commit()
            Locale.setDefault(locale)
            launchFromLauncher()
            assertEquals(locale.toString(), code, prefs().getString("CURRENT_LANGUAGE", null))
        }
        Locale.setDefault(Locale.JAPAN)
        prefs().edit().putString("CURRENT_LANGUAGE", "KO").commit()
        // A saved CURRENT_LANGUAGE must win over the Japanese locale.
        launchFromLauncher()
        assertEquals("KO", prefs().getString("CURRENT_LANGUAGE", null))
    }
}
