/*
 * Lets the user set a G maximum value and choose automatic or manual adjustment, storing both as
 * strings in the private "iWatch_CONFIG" preferences. onCreate binds the views, localizes the
 * labels through openOrCreateConfigFile, fills the text field from G_MAX and the spinner from
 * G_AUTO, and then installs the listeners. The spinner listener only changes the in-memory auto
 * flag. Nothing is persisted until the save button writes G_MAX and G_AUTO and returns to
 * MainActivity. The code stored under CURRENT_LANGUAGE picks both the spinner entries and the
 * label texts.
 */
package com.evronia.iwatch.ui.activity

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evronia.iwatch.R

class GmaxActivity : AppCompatActivity() {
    private val CONFIG_FILE_NAME = "iWatch_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private var G_MAX = "G_MAX"
    private var G_AUTO = "G_AUTO"

    lateinit var btn_main_page: Button
    lateinit var btnGmax: Button
    lateinit var spinnerG: Spinner
    lateinit var txtGmax: EditText
    lateinit var tvGmax: TextView

    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    /**
     * Mode flag saved as G_AUTO: "1" means automatic and "2" means manual. It starts at "1" and is
     * rewritten by the spinner listener whenever a selection is reported.
     */
    var auto = "1"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gmax)
        btn_main_page = findViewById(R.id.btn_main_page)
        btnGmax = findViewById(R.id.btnGmax)
        spinnerG = findViewById(R.id.spinnerG)
        txtGmax = findViewById(R.id.txtGmax)
        tvGmax = findViewById(R.id.tvGmax)

        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
        settingsEditor = settings.edit()
        // Must run after the findViewById calls, because it sets text and typeface on btnGmax,
        // btn_main_page and tvGmax, which are lateinit and would throw if unbound.
        openOrCreateConfigFile()
        // "100" is shown first. A stored G_MAX replaces it unless the stored string is empty; for
        // example, a stored "" leaves "100" in the field.
        txtGmax.setText("100")
        if (settings.getString(G_MAX, "100") != "") {
            val g = settings.getString(G_MAX, "100").toString()
            txtGmax.setText(g)
        }
        // Starts with the English entries, so any language code not matched below also gets
        // English.
        var items: Array<String> = arrayOf("Automatic Adjustment", "Manual Adjustment")
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            items = arrayOf("Automatic Adjustment", "Manual Adjustment")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            items = arrayOf("自动调整", "手动调整")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            items = arrayOf("自動調整", "手動調整")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            items = arrayOf("自動調整", "手動調整")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            items = arrayOf("자동 조정", "수동 조정")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            items = arrayOf("Pelarasan Automatik", "Pelarasan Manual")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            items = arrayOf("Ajuste automático", "Ajuste manual")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            items = arrayOf("Automatische Anpassung", "Manuelle Anpassung")
        }

        // The entry order matters: index 0 is automatic and index 1 is manual, which the
        // setSelection calls and the listener's keyword test both rely on.
        val adapter = ArrayAdapter(this, R.layout.spinner_item1, items)

        adapter.setDropDownViewResource(R.layout.spinner_item_selected)
        spinnerG.adapter = adapter
        // A stored "2" selects manual (index 1). Any other value, including "1" or an empty
        // string, selects automatic (index 0).
        if (settings.getString(G_AUTO, "1") != "") {
            if (settings.getString(G_AUTO, "1").toString() == "2") {
                spinnerG.setSelection(1)
            } else {
                spinnerG.setSelection(0)
            }
        } else {
            spinnerG.setSelection(0)
        }

        // The listener is attached after setSelection, so the initial selection reaches it only
        // when the spinner reports it later; until then auto keeps its default "1".
        spinnerG.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The cast holds because the adapter is built from an Array<String>.
                val item = parent?.getItemAtPosition(position) as String
                // Any localized "automatic" entry selects automatic mode
                val auto_c =
                    item.contains("自动") || item.contains("Automatic") || item.contains("自動") ||
                        item.contains("자동") || item.contains("Automatik") ||
                        item.contains("automático") || item.contains("Automatische")
                // None of the manual entries contains these keywords, so they fall through to "2";
                // for example, "Pelarasan Automatik" matches "Automatik" and gives "1", while
                // "Ajuste manual" gives "2".
                if (auto_c) {
                    auto = "1"
                } else {
                    auto = "2"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        btnGmax.setOnClickListener {
            // Spaces are stripped from the field itself, so the stored value matches what is
            // shown; for example, " 1 20" becomes "120". No other check is made on the text.
            if (txtGmax.text.toString().contains(" ")) {
                txtGmax.setText(txtGmax.text.toString().replace(" ", ""))
            }
            // commit writes synchronously, so both values are on disk before MainActivity is
            // started and reads them.
            settingsEditor.putString(G_MAX, txtGmax.text.toString())
            settingsEditor.commit()

            settingsEditor.putString(G_AUTO, auto)
            settingsEditor.commit()
            // A new MainActivity is started and this screen is finished, so pressing back does not
            // return here.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        btn_main_page.setOnClickListener {
            // MainPage
            btn_main_page.setBackgroundColor(Color.YELLOW)
            btn_main_page.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 200)
        }
    }

    /**
     * Sets a bold typeface on both buttons and picks the label and button strings by language
     * code. Unknown codes fall back to the English resources. The main-page text size is 18dp for
     * English, 20dp for TW and CN, and 12dp for every other matched language.
     */
    private fun openOrCreateConfigFile() {
        btnGmax.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        btn_main_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            tvGmax.setText(R.string.lbl_g_en)
            btnGmax.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            // TW and CN share the lbl_g label but use separate save and main-page strings.
            tvGmax.setText(R.string.lbl_g)
            btnGmax.setText(R.string.save_setting)
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            tvGmax.setText(R.string.lbl_g)
            btnGmax.setText(R.string.save_setting_cn)
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            tvGmax.setText(R.string.lbl_g_jp)
            btnGmax.setText(R.string.save_setting_jp)
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            tvGmax.setText(R.string.lbl_g_kr)
            btnGmax.setText(R.string.save_setting_kr)
            btn_main_page.setText(R.string.mainpage_kr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            tvGmax.setText(R.string.lbl_g_ms)
            btnGmax.setText(R.string.save_setting_ms)
            btn_main_page.setText(R.string.mainpage_ms)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            tvGmax.setText(R.string.lbl_g_es)
            btnGmax.setText(R.string.save_setting_es)
            btn_main_page.setText(R.string.mainpage_es)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            tvGmax.setText(R.string.lbl_g_de)
            btnGmax.setText(R.string.save_setting_de)
            btn_main_page.setText(R.string.mainpage_de)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)

        } else {
            tvGmax.setText(R.string.lbl_g_en)
            btnGmax.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        }
    }
}
