/*
 * Lets the user choose how often uploads happen from five fixed intervals and stores the choice,
 * in seconds as a string, under UPLOAD_TIME in the iWatch_CONFIG shared preferences. onCreate
 * binds the views, opens the preferences and one editor, sets the button labels by the stored
 * language code, and fills the spinner with interval labels in that language. The stored seconds
 * value picks the starting spinner row, and every selection writes seconds back at once with
 * commit. Both buttons open MainActivity and finish this screen; the main-page button first turns
 * yellow for 200 ms.
 */
package com.evronia.iwatch.ui.activity

import android.content.Context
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
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.evronia.iwatch.R

class UploadTimeActivity : AppCompatActivity() {
    /**
     * Preference file name and keys; CURRENT_LANGUAGE holds a code such as "EN" or "CN" that
     * chooses labels in both onCreate and openOrCreateConfigFile.
     */
    private val CONFIG_FILE_NAME = "iWatch_CONFIG" // 设置文件名
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private var UPLOAD_TIME = "UPLOAD_TIME"

    private lateinit var settings: SharedPreferences//保存配置的地方
    /**
     * One editor is created in onCreate and reused for every commit made by the spinner listener.
     */
    private lateinit var settingsEditor: SharedPreferences.Editor// 编辑器

     lateinit var spUploadTime: Spinner
     lateinit var btnUploadTime: Button
     lateinit var btn_main_page: Button




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uploadtime)
        spUploadTime = findViewById(R.id.spUploadTime)
        btnUploadTime = findViewById(R.id.btnUploadTime)
        btn_main_page = findViewById(R.id.btn_main_page)

        // 获取配置
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        // 打开配置文件编辑器
        settingsEditor = settings.edit()
        // Must run after the findViewById calls and the settings assignment, because it reads
        // both; it only sets the button fonts, texts and sizes.
        openOrCreateConfigFile()
        // English stays in place for any language code that has no branch below. Every array keeps
        // the order 1, 5, 10, 30, 60, so row indexes match the setSelection cases and the digit
        // checks in the listener.
        var uploadTimes = arrayOf("1 minute", "5 minutes", "10 minutes", "30 minutes", "60 minutes")
        if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "EN"
        ) {
            uploadTimes = arrayOf("1 minute", "5 minutes", "10 minutes", "30 minutes", "60 minutes")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "CN"
        ) {
            uploadTimes = arrayOf("1分钟", "5分钟", "10分钟", "30分钟", "60分钟")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "TW"
        ) {
            uploadTimes = arrayOf("1分鐘", "5分鐘", "10分鐘", "30分鐘", "60分鐘")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "JP"
        ) {
            uploadTimes = arrayOf("1分", "5分", "10分", "30分", "60分")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "KO"
        ) {
            uploadTimes = arrayOf("1분", "5분", "10분", "30분", "60분")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "MS"
        ) {
            uploadTimes =
                arrayOf("1 minit", "5 minit", "10 minit", "30 minit", "60 minit")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "ES"
        ) {
            uploadTimes =
                arrayOf("1 minuto", "5 minutos", "10 minutos", "30 minutos", "60 minutos")
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "DE"
        ) {
            uploadTimes =
                arrayOf("1 minuten", "5 minuten", "10 minuten", "30 minuten", "60 minuten")
        }

        val adapter = ArrayAdapter<String>(
            this@UploadTimeActivity,
            R.layout.spinner_item, uploadTimes
        )
        //适配器的下拉列表显示格式
        adapter.setDropDownViewResource(android.R.layout.select_dialog_item)
        //加载适配器
        spUploadTime.adapter = adapter
        // With nothing stored the default "300" gives 300 / 60 = 5, so row 1. An empty string also
        // gives row 1.
        if (settings.getString(UPLOAD_TIME, "300") != "") {
            val defaultValue = settings.getString(UPLOAD_TIME, "300")
            // Integer division maps seconds to minutes, so "90" becomes 1 and selects row 0. A
            // value such as "120" becomes 2, matches no case, and leaves the spinner on its first
            // row.
            when ((defaultValue.toString().toInt() / 60)) {
                1 -> spUploadTime.setSelection(0)
                5 -> spUploadTime.setSelection(1)
                10 -> spUploadTime.setSelection(2)
                30 -> spUploadTime.setSelection(3)
                60 -> spUploadTime.setSelection(4)
            }
        } else {
            spUploadTime.setSelection(1)
        }
        spUploadTime.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Android also calls this once for the row chosen in setup, so opening the screen
            // writes UPLOAD_TIME back even if the user changes nothing.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val defaultState = parent?.getItemAtPosition(position) as String
                // 未匹配时默认 5 分钟
                var defaultValue = 5
                // The minutes are read back from the label's digits, so the order of the tests
                // matters. "5" is tested first, so a new label containing 5, such as 15, would
                // need its own earlier test. "10" also contains "1", so the 10 test needs both
                // digits. For example, "10分钟" fails the 5, 30 and 60 tests and then matches 10.
                if (defaultState.contains("5")) {
                    defaultValue = 5
                } else if (defaultState.contains("30")) {
                    defaultValue = 30
                } else if (defaultState.contains("60")) {
                    defaultValue = 60
                } else if (defaultState.contains("1") && defaultState.contains("10")) {
                    defaultValue = 10
                } else if (defaultState.contains("1") && !defaultState.contains("10")) {
                    defaultValue = 1
                }
                // Converts minutes to seconds, matching the format read at start-up: 10 becomes
                // 600 and is stored as "600".
                defaultValue *= 60
                settingsEditor.putString(UPLOAD_TIME, "" + defaultValue)
                // commit writes to disk synchronously before returning, on the UI thread.
                settingsEditor.commit()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // This button saves nothing itself, because the value was already stored when the row was
        // selected.
        btnUploadTime.setOnClickListener {
            // 跳转
            startActivity(Intent(this@UploadTimeActivity, MainActivity::class.java))
            finish()
        }

        btn_main_page.setOnClickListener {

            btn_main_page.setBackgroundColor(Color.YELLOW)
            // The 200 ms delay lets the yellow background show before this screen opens
            // MainActivity and finishes.
            btn_main_page.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 200)
        }
    }

    /**
     * 按当前语言设置按钮字体与文字
     */
    private fun openOrCreateConfigFile() {
        // Both buttons get the same bold typeface whatever the language.
        btnUploadTime.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        btn_main_page.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        // Each language sets both button texts from its own string resources. The main-page text
        // is 18 dip for English, 20 dip for TW and CN, and 12 dip for the rest. Unknown codes fall
        // to the English else branch.
        if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "EN"
        ) {
            btnUploadTime.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "TW"
        ) {
            btnUploadTime.setText(R.string.save_setting)
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "CN"
        ) {
            btnUploadTime.setText(R.string.save_setting_cn)
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "JP"
        ) {
            btnUploadTime.setText(R.string.save_setting_jp)
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "KO"
        ) {
            btnUploadTime.setText(R.string.save_setting_kr)
            btn_main_page.setText(R.string.mainpage_kr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "MS"
        ) {
            btnUploadTime.setText(R.string.save_setting_ms)
            btn_main_page.setText(R.string.mainpage_ms)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "ES"
        ) {
            btnUploadTime.setText(R.string.save_setting_es)
            btn_main_page.setText(R.string.mainpage_es)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN")
            == "DE"
        ) {
            btnUploadTime.setText(R.string.save_setting_de)
            btn_main_page.setText(R.string.mainpage_de)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        } else {
            btnUploadTime.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
    }

}
