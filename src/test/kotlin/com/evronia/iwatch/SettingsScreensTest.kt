/*
 * Robolectric tests of the settings screens for language, G max, upload mode and upload interval.
 * Each screen stores its choice as a string in the preferences that prefs() reads, and its save
 * button opens MainActivity. Spinner choices are made by calling the onItemSelectedListener
 * directly, and a screen relaunched after a preference change must show the stored value. The last
 * two tests repeat the launches for each LANGUAGES code, checking that saved values do not depend
 * on the shown labels and that each screen's texts change per language.
 */
package com.evronia.iwatch

import android.content.Intent
import com.evronia.iwatch.ui.activity.GDataActivity
import com.evronia.iwatch.ui.activity.GmaxActivity
import com.evronia.iwatch.ui.activity.HomeActivity
import com.evronia.iwatch.ui.activity.LangActivity
import com.evronia.iwatch.ui.activity.MainActivity
import com.evronia.iwatch.ui.activity.SplashActivity
import com.evronia.iwatch.ui.activity.UploadActivity
import com.evronia.iwatch.ui.activity.UploadTimeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    @Test
    fun languageChoiceIsSavedAndLeadsBackToMain() {
        val a = launch(LangActivity::class.java)
        // Position 3 saves "JP" on selection alone, before any click, and the save button's label
        // switches to the Japanese string at once.
        a.spinner2.onItemSelectedListener!!.onItemSelected(a.spinner2, null, 3, 3L)
        assertEquals("JP", prefs().getString("CURRENT_LANGUAGE", null))
        assertEquals(a.getString(R.string.save_setting_jp), a.btn_threshold.text.toString())
        a.btn_threshold.performClick()
        assertTrue(opened(MainActivity::class.java))
        assertTrue(a.isFinishing)
        prefs().edit().putString("CURRENT_LANGUAGE", "DE").commit()
        // Positions 3 and 7 match the places of JP and DE in LANGUAGES.
        assertEquals(7, launch(LangActivity::class.java).spinner2.selectedItemPosition)
    }

    @Test
    fun gMaxIsSavedWithoutSpacesWithItsModeAndLeadsBackToMain() {
        val a = launch(GmaxActivity::class.java)
        // With nothing saved, the field starts at 100.
        assertEquals("100", a.txtGmax.text.toString())
        a.txtGmax.setText("1 20")
        a.spinnerG.onItemSelectedListener!!.onItemSelected(a.spinnerG, null, 1, 1L)
        a.btnGmax.performClick()
        // The input "1 20" is saved as "120", with spaces removed, and spinner position 1 is saved
        // as G_AUTO "2".
        assertEquals("120", prefs().getString("G_MAX", null))
        assertEquals("2", prefs().getString("G_AUTO", null))
        assertTrue(opened(MainActivity::class.java))

        // the saved values come back, and a localized "automatic" label still means automatic
        prefs().edit().putString("CURRENT_LANGUAGE", "KO").commit()
        val b = launch(GmaxActivity::class.java)
        assertEquals("120", b.txtGmax.text.toString())
        // The stored G_AUTO "2" is shown again as position 1 under the Korean labels.
        assertEquals(1, b.spinnerG.selectedItemPosition)
        b.spinnerG.onItemSelectedListener!!.onItemSelected(b.spinnerG, null, 0, 0L)
        b.btnGmax.performClick()
        // Position 0 saves "1", so G_AUTO stores the position plus one in either language.
        assertEquals("1", prefs().getString("G_AUTO", null))
    }

    @Test
    fun uploadModeIsSavedAndLeadsBackToMain() {
        val a = launch(UploadActivity::class.java)
        a.btnManualUpload.performClick()
        // Manual upload stores "1" and automatic upload stores "0".
        assertEquals("1", prefs().getString("UPLOAD_MODE", null))
        assertTrue(opened(MainActivity::class.java))
        launch(UploadActivity::class.java).btnAutoUpload.performClick()
        assertEquals("0", prefs().getString("UPLOAD_MODE", null))
    }

    @Test
    fun uploadIntervalIsSavedInSecondsAndLeadsBackToMain() {
        prefs().edit().putString("UPLOAD_TIME", "600").commit()
        val a = launch(UploadTimeActivity::class.java)
        // "600" seconds selects position 2. Positions 0 to 4 map to 60, 300, 600, 1800 and 3600.
        assertEquals(2, a.spUploadTime.selectedItemPosition)
        a.spUploadTime.onItemSelectedListener!!.onItemSelected(a.spUploadTime, null, 4, 4L)
        // The interval is saved as soon as it is selected, before the button is clicked.
        assertEquals("3600", prefs().getString("UPLOAD_TIME", null))
        a.btnUploadTime.performClick()
        assertTrue(opened(MainActivity::class.java))
    }

    @Test
    fun everyIntervalLabelInEveryLanguageSavesItsOwnSeconds() {
        // Every language must give the same seconds for the same five positions, so the stored
        // value cannot come from the translated label.
        for (code in LANGUAGES) {
            prefs().edit().putString("CURRENT_LANGUAGE", code).commit()
            val a = launch(UploadTimeActivity::class.java)
            val saved = (0 until 5).map {
                a.spUploadTime.onItemSelectedListener!!.onItemSelected(a.spUploadTime, null, it, it.toLong())
                prefs().getString("UPLOAD_TIME", null)
            }
            // The language code is the assertion message, so a failure names the language.
            assertEquals(code, listOf("60", "300", "600", "1800", "3600"), saved)
        }
    }

    @Test
    fun everyScreenShowsItsTextsInEachLanguage() {
        val seen = LinkedHashMap<String, MutableSet<String>>()
        prefs().edit().putBoolean("isFirst", false).commit()
        for (code in LANGUAGES) {
            prefs().edit().putString("CURRENT_LANGUAGE", code).commit()
            val splash = launch(SplashActivity::class.java)
            val lang = launch(LangActivity::class.java)
            val gmax = launch(GmaxActivity::class.java)
            val upload = launch(UploadActivity::class.java)
            val time = launch(UploadTimeActivity::class.java)
            val home = launch(HomeActivity::class.java)
            // GDataActivity is given uid and lang extras when it is launched.
            val gdata = launch(GDataActivity::class.java, Intent(app, GDataActivity::class.java).putExtra("uid", "U1").putExtra("lang", "en"))
            val texts = mapOf(
                "connecting" to text(splash, R.id.tv_connecting), "alert" to text(splash, R.id.tv_alert),
                "close" to text(splash, R.id.btn_close), "save" to text(lang, R.id.btn_threshold),
                "mainpage" to text(lang, R.id.btn_main_page), "g" to text(gmax, R.id.tvGmax),
                "gsave" to text(gmax, R.id.btnGmax), "gauto" to gmax.spinnerG.getItemAtPosition(0).toString(),
                "auto" to text(upload, R.id.btnAutoUpload), "interval" to time.spUploadTime.getItemAtPosition(1).toString(),
                "tsave" to text(time, R.id.btnUploadTime), "tmain" to text(time, R.id.btn_main_page),
                "homeshare" to text(home, R.id.btn_share_page), "homemain" to text(home, R.id.btn_main_page),
                "gdatashare" to text(gdata, R.id.btn_share_page), "gdatamain" to text(gdata, R.id.btn_main_page),
            )
            // A blank text fails with its language and key. Each key collects its distinct strings
            // across all languages.
            texts.forEach { (k, v) ->
                assertTrue("$code $k", v.isNotBlank())
                seen.getOrPut(k) { HashSet() }.add(v)
            }
        }
        // each text differs between the languages, but where the code shares one: TW and CN share
        // the G label and the share label, TW and JP the automatic label, and the upload screen
        // has only EN, TW and CN
        val shared = mapOf("g" to 7, "homeshare" to 7, "gdatashare" to 7, "gauto" to 7, "auto" to 3)
        // Each set in seen counts how many different texts a key shows: 8 by default, or the count
        // listed in shared.
        seen.forEach { (k, v) -> assertEquals(k, shared[k] ?: 8, v.size) }
    }

    companion object {
        /**
         * LangActivity's spinner positions follow this order.
         */
        val LANGUAGES = listOf("EN", "TW", "CN", "JP", "KO", "MS", "ES", "DE")
    }
}
