/*
 * Lets the user pick the interface language from a spinner and stores the chosen code under
 * CURRENT_LANGUAGE in the private iWatch_CONFIG preferences. onCreate binds the views first, then
 * calls openOrCreateConfigFile. That method opens the preferences, fills the spinner from
 * R.array.lang_list, restores the stored choice with matching button labels and sizes, and then
 * installs the selection listener. Each selection is committed at once, so both buttons only
 * return to MainActivity.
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

class LangActivity : AppCompatActivity() {
    /**
     * UploadActivity opens the same preference file by name and reads the same CURRENT_LANGUAGE
     * key to label its own buttons.
     */
    private val CONFIG_FILE_NAME = "iWatch_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    lateinit var btn_threshold : Button
    lateinit var btn_main_page : Button
    lateinit var spinner2 : Spinner
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lang)
        btn_threshold = findViewById(R.id.btn_threshold)
        btn_main_page = findViewById(R.id.btn_main_page)
        spinner2 = findViewById(R.id.spinner2)
        // Must run after the three findViewById calls, because it writes to the lateinit buttons
        // and spinner and would throw if they were not yet assigned.
        openOrCreateConfigFile()



        // Nothing is saved here, because the language was already committed when the spinner
        // selection changed. This only returns to MainActivity and removes this screen from the
        // back stack.
        btn_threshold.setOnClickListener {
            startActivity(Intent(this@LangActivity,MainActivity::class.java))
            finish() // 結束此頁面

        }

        btn_main_page.setOnClickListener {
            // The yellow background gives visible feedback, and posting the navigation 200 ms
            // later keeps it on screen briefly before the activity finishes.
            btn_main_page.setBackgroundColor(Color.YELLOW)
            btn_main_page.postDelayed({
                startActivity(Intent(this@LangActivity,MainActivity::class.java))
                finish() // 結束此頁面
            }, 200)

        }

    }

    /**
     * Maps the stored code to a spinner position and to button labels. The code order here and in
     * onItemSelected is EN, TW, CN, JP, KO, MS, ES, DE at positions 0 to 7, and it must match the
     * entries of R.array.lang_list, or the spinner will show one language while another is saved.
     */
    private fun openOrCreateConfigFile() {
        btn_threshold.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        btn_main_page.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        settingsEditor = settings.edit()
        val LANGUAGE: Array<String> = resources.getStringArray(R.array.lang_list)
        val LanguageadapterSpinner = ArrayAdapter(this, R.layout.custom_spinner_item, LANGUAGE)
        LanguageadapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner2.adapter = LanguageadapterSpinner


        // A missing key reads as EN, and only this branch writes the code back, so a first launch
        // leaves EN persisted. For example, a stored JP selects position 3 and sets the main page
        // label to 12 dp, while TW and CN use 20 dp and EN uses 18 dp.
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            settingsEditor.putString(CURRENT_LANGUAGE, "EN")
            settingsEditor.commit()
            spinner2.setSelection(0)
            btn_threshold.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            spinner2.setSelection(1)
            btn_threshold.setText(R.string.save_setting)
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            spinner2.setSelection(2)
            btn_threshold.setText(R.string.save_setting_cn)
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            spinner2.setSelection(3)
            btn_threshold.setText(R.string.save_setting_jp)
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            spinner2.setSelection(4)
            btn_threshold.setText(R.string.save_setting_kr)
            btn_main_page.setText(R.string.mainpage_kr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            spinner2.setSelection(5)
            btn_threshold.setText(R.string.save_setting_ms)
            btn_main_page.setText(R.string.mainpage_ms)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            spinner2.setSelection(6)
            btn_threshold.setText(R.string.save_setting_es)
            btn_main_page.setText(R.string.mainpage_es)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            spinner2.setSelection(7)
            btn_threshold.setText(R.string.save_setting_de)
            btn_main_page.setText(R.string.mainpage_de)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        }else {
            // Any unrecognised stored code shows English at position 0 but leaves the stored value
            // unchanged until the user picks an item.
            spinner2.setSelection(0)
            btn_threshold.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }

        // Each handled position commits its code synchronously, so the value is on disk before
        // either button starts MainActivity. Only btn_threshold is relabelled here; the main page
        // label keeps the text chosen when the screen opened.
        spinner2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "EN")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_en)
                    }

                    1 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "TW")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting)
                    }

                    2 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "CN")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_cn)
                    }
                    3 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "JP")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_jp)
                    }
                    4 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "KO")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_kr)
                    }
                    5 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "MS")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_ms)
                    }
                    6 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "ES")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_es)
                    }
                    7 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "DE")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_de)
                    }

                    else -> {
                        // Positions outside 0 to 7 fall back to storing EN with the English save
                        // label.
                        settingsEditor.putString(CURRENT_LANGUAGE, "EN")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_en)
                    }
                }
            }


            // Nothing is written when the selection clears, so the last committed code stays in
            // effect.
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

    }

}
