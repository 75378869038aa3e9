/*
 * Main screen showing the live readings and link state posted on the EventBus, and two record
 * lists fetched for the saved user code. start registers for events, starts BleService and calls
 * loadLists. loadLists fetches both lists over Retrofit, and fill parses each JSON answer with
 * Gson into the lists the adapters show. Editing the user code saves it and reloads. Row clicks,
 * buttons and menu items open other screens, passing the user code and language as extras.
 */
package com.evronia.iwatch.ui.activity

import android.content.Intent
import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evronia.iwatch.EcgLineChart
import com.evronia.iwatch.GData
import com.evronia.iwatch.GMessageAdapter
import com.evronia.iwatch.MessageAdapter
import com.evronia.iwatch.MessageAdapter1
import com.evronia.iwatch.R
import com.evronia.iwatch.SpO2Data
import com.evronia.iwatch.SpO2Service
import com.evronia.iwatch.base.BaseActivity
import com.evronia.iwatch.event.BleConnEvent
import com.evronia.iwatch.mvp.model.bean.DriveGainBean
import com.evronia.iwatch.mvp.model.bean.RealTimeBean
import com.evronia.iwatch.mvp.model.bean.RealTimeDataBean
import com.evronia.iwatch.service.BleService
import com.evronia.iwatch.utils.SpUtils
import com.google.gson.Gson
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * 主页：实时数据、历史列表与设置菜单
 */
class MainActivity : BaseActivity() {

    /**
     * Public so MainActivityTest and AppRun can read them; all are set in initView.
     */
    lateinit var iv_toolbar_bleconn: ImageView
    lateinit var tv_spo: TextView
    lateinit var tv_pr: TextView
    lateinit var tv_pi: TextView
    lateinit var tv_rr: TextView
    lateinit var tv_drive_ir: TextView
    lateinit var tv_gain_ir: TextView
    lateinit var txtIdNo: EditText
    lateinit var messageList: ListView
    lateinit var gList: ListView
    lateinit var tv_his_data: TextView
    lateinit var btn_gdata: Button
    lateinit var ecgLineChart: EcgLineChart

    /**
     * This is the same file SpUtils uses. settings reads the language and SPO2_URL, while SpUtils
     * reads the user code.
     */
    private lateinit var settings: SharedPreferences
    private val CONFIG_FILE_NAME = "iWatch_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    /**
     * fill refills these in place, and each adapter is given these same list objects.
     */
    private val spo2List = ArrayList<SpO2Data>()
    private val gDataList = ArrayList<GData>()

    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        iv_toolbar_bleconn = findViewById(R.id.iv_toolbar_bleconn)
        tv_spo = findViewById(R.id.tv_spo)
        tv_pr = findViewById(R.id.tv_pr)
        tv_pi = findViewById(R.id.tv_pi)
        tv_rr = findViewById(R.id.tv_rr)
        tv_drive_ir = findViewById(R.id.tv_drive_ir)
        tv_gain_ir = findViewById(R.id.tv_gain_ir)
        txtIdNo = findViewById(R.id.txtIdNo)
        messageList = findViewById(R.id.messageList)
        gList = findViewById(R.id.gList)
        tv_his_data = findViewById(R.id.tv_his_data)
        btn_gdata = findViewById(R.id.btn_gdata)
        ecgLineChart = EcgLineChart(findViewById(R.id.lcHR))
        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)

        // Empty when no user code has been saved.
        txtIdNo.setText(userCode())
        //输入完成：保存用户代码并重新载入列表
        txtIdNo.setOnEditorActionListener { v, actionId, event ->
            SpUtils.put(this, SpUtils.USER_CODE, txtIdNo.text.toString())
            // Reloads after the save above, so userCode() already returns the typed code. Any
            // editor action triggers this, because actionId and event are ignored.
            loadLists()
            // Returning false leaves the action unconsumed, so the widget's default handling still
            // runs.
            false
        }
        //点选一笔：该笔标红，并打开其波形页
        messageList.setOnItemClickListener { parent, view, position, id ->
            val adapter = MessageAdapter(this, R.layout.message_item, spo2List)
            // A fresh MessageAdapter over spo2List paints the clicked row red, whereas the
            // MessageAdapter1 set after loading keeps the first row red.
            adapter.setSelectedPosition(position)
            messageList.adapter = adapter
            // Sends his 0 with uid0 and dt, the CreateDate of the clicked row; for example,
            // position 1 in MainActivityTest gives 2026/12/01 08:30:00.
            startActivity(homeIntent("0").putExtra("uid0", userCode()).putExtra("dt", spo2List[position].CreateDate))
        }
        tv_his_data.setOnClickListener { startActivity(homeIntent("1")) }
        btn_gdata.setOnClickListener {
            startActivity(Intent(this, GDataActivity::class.java).putExtra("uid", userCode()).putExtra("lang", lang()))
        }
    }

    override fun start() {
        // Registers before the service starts, so events it posts from then on reach the handlers
        // below.
        useEventBus(true)
        startService(Intent(this, BleService::class.java))
        loadLists()
    }

    private fun userCode(): String {
        return SpUtils[this, SpUtils.USER_CODE, ""] as String
    }

    /**
     * CURRENT_LANGUAGE in the form the web pages take: en, tw, cn, ja, ko, ms, es, de.
     */
    private fun lang(): String {
        // The default EN gives en and JP gives ja; any other stored code is lowercased, e.g. TW
        // becomes tw.
        val code = settings.getString(CURRENT_LANGUAGE, "EN")!!
        return if (code == "JP") "ja" else code.lowercase()
    }

    private fun homeIntent(his: String): Intent {
        return Intent(this, HomeActivity::class.java).putExtra("uid", userCode()).putExtra("lang", lang()).putExtra("his", his)
    }

    private fun loadLists() {
        // A new client is built per load, so a changed SPO2_URL applies on the next reload. No
        // converter is added, so the calls return raw ResponseBody, which fill parses itself.
        val service = Retrofit.Builder()
            .baseUrl(settings.getString("SPO2_URL", "https://spo2-api.example")!!)
            .build()
            .create(SpO2Service::class.java)
        fill(service.GetDataByIdno(userCode()), Array<SpO2Data>::class.java, spo2List) {
            messageList.adapter = MessageAdapter1(this, R.layout.message_item, spo2List)
        }
        fill(service.GetGDataByIdno(userCode()), Array<GData>::class.java, gDataList) {
            gList.adapter = GMessageAdapter(this, R.layout.gmessage_item, gDataList)
        }
    }

    /**
     * Refills list from the JSON array that the call answers, then shows it. A failed call leaves
     * the list as it was.
     */
    private fun <T> fill(call: Call<ResponseBody?>, type: Class<Array<T>>, list: ArrayList<T>, show: () -> Unit) {
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // A non-success status carries no body, so the list stays as it was.
                val body = response.body() ?: return
                // The body is read and parsed in the callback; only the list update and show() go
                // to the UI thread.
                val rows = Gson().fromJson(body.string(), type)
                runOnUiThread {
                    // Clear and addAll run in one UI-thread step, so no drawing happens between
                    // them.
                    list.clear()
                    list.addAll(rows)
                    show()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each known item opens its settings screen with no extras; any other id goes to the
        // superclass.
        val screen = when (item.itemId) {
            R.id.action_lang -> LangActivity::class.java
            R.id.action_gmax -> GmaxActivity::class.java
            R.id.action_upload -> UploadActivity::class.java
            R.id.action_uploadtime -> UploadTimeActivity::class.java
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, screen))
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleConn(event: BleConnEvent) {
        iv_toolbar_bleconn.setImageResource(if (event.connected) R.drawable.ic_toobar_bleconn else R.drawable.ic_toobar_disconn)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRealTime(bean: RealTimeBean) {
        // Masks each value to its low eight bits, so -1 plots as 255.
        ecgLineChart.addPoints(bean.ppgdata.map { it.toInt() and 0xFF })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRealTimeData(bean: RealTimeDataBean) {
        // bean.rp feeds the RR field. For example, RealTimeDataBean(70, 99, 4, 12) shows SpO2 99,
        // PR 70, PI 4 and RR 12.
        tv_spo.text = bean.spo.toString()
        tv_pr.text = bean.pr.toString()
        tv_pi.text = bean.pi.toString()
        tv_rr.text = bean.rp.toString()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDriveGain(bean: DriveGainBean) {
        tv_drive_ir.text = bean.drive
        tv_gain_ir.text = bean.gain
    }
}
