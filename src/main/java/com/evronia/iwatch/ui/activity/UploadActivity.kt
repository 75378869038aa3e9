/*
 * Lets the user choose between automatic and manual upload and records the choice as UPLOAD_MODE
 * in the iWatch_CONFIG preferences, using "0" for automatic and "1" for manual. onCreate binds the
 * buttons and opens the preferences before openOrCreateConfigFile, which reads CURRENT_LANGUAGE to
 * label them. Each upload button commits its mode and then returns to MainActivity, while the main
 * page button returns without changing the mode.
 */
package com.evronia.iwatch.ui.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.evronia.iwatch.R

class UploadActivity : AppCompatActivity() {
    private val CONFIG_FILE_NAME = "iWatch_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private var UPLOAD_MODE = "UPLOAD_MODE"
    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor

    lateinit var btnAutoUpload : Button
    lateinit var btnManualUpload : Button
    lateinit var btn_main_page : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        btnAutoUpload = findViewById(R.id.btnAutoUpload)
        btnManualUpload = findViewById(R.id.btnManualUpload)
        btn_main_page = findViewById(R.id.btn_main_page)

        // Must be assigned before openOrCreateConfigFile, which reads settings and would throw on
        // an uninitialised lateinit property.
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        settingsEditor = settings.edit()
        openOrCreateConfigFile()

        btnAutoUpload.setOnClickListener {
            // commit() writes synchronously, so the new mode is stored before MainActivity is
            // started.
            settingsEditor.putString(UPLOAD_MODE, "0")
            settingsEditor.commit()

            startActivity(Intent(this@UploadActivity,MainActivity::class.java))
            finish() // 結束此頁面
        }

        btnManualUpload.setOnClickListener {
            settingsEditor.putString(UPLOAD_MODE, "1")
            settingsEditor.commit()

            startActivity(Intent(this@UploadActivity,MainActivity::class.java))
            finish() // 結束此頁面
        }

        btn_main_page.setOnClickListener {
            // Uses the same 200 ms delayed exit as the language screen, keeping the yellow
            // feedback visible before finishing.
            btn_main_page.setBackgroundColor(Color.YELLOW)
            btn_main_page.postDelayed({
                startActivity(Intent(this@UploadActivity,MainActivity::class.java))
                finish() // 結束此頁面
            }, 200)

        }

    }

    /**
     * Only EN, TW and CN have their own labels here; any other stored code, such as JP or DE
     * picked on the language screen, falls back to the English text. setTextSize with a bare float
     * uses scaled pixels, so English labels are 14 sp and the Chinese ones 24 sp.
     */
    private fun openOrCreateConfigFile() {
        btnAutoUpload.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        btnManualUpload.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)

        if (settings.getString(CURRENT_LANGUAGE,"EN") == "EN") {
            btnAutoUpload.setText(R.string.autoupload_en)
            btnManualUpload.setText(R.string.manualupload_en)
            btnAutoUpload.setTextSize(14f)
            btnManualUpload.setTextSize(14f)
        }else if (settings.getString(CURRENT_LANGUAGE,"EN") == "TW"){
            btnAutoUpload.setText(R.string.autoupload_tw)
            btnManualUpload.setText(R.string.manualupload_tw)
            btnAutoUpload.setTextSize(24f)
            btnManualUpload.setTextSize(24f)
        }else if (settings.getString(CURRENT_LANGUAGE,"EN") == "CN"){
            btnAutoUpload.setText(R.string.autoupload_cn)
            btnManualUpload.setText(R.string.manualupload_cn)
            btnAutoUpload.setTextSize(24f)
            btnManualUpload.setTextSize(24f)
        }else {
            btnAutoUpload.setText(R.string.autoupload_en)
            btnManualUpload.setText(R.string.manualupload_en)
            btnAutoUpload.setTextSize(14f)
            btnManualUpload.setTextSize(14f)
        }

    }

}
