/*
 * Runs the launch screen: it clears the stored binding flag, picks a UI language from the device
 * locale on first launch, labels the views in that language, and plays a 5-second fade while it
 * prepares Bluetooth. The Bluetooth path goes onCreate → initBleDevice → (permission request →
 * onRequestPermissionsResult) → enableBluetooth → (enable-Bluetooth launcher or location settings
 * → onActivityResult) → scanDevice → presenter scan → setBleList. Two events can lead to
 * MainActivity through redirectTo: the end of the animation, and a non-empty scan result. The
 * methods share the iWatch_CONFIG preferences file and the scannedDevices list, which
 * DeviceAdapter also holds.
 */
package com.evronia.iwatch.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evronia.iwatch.R
import com.evronia.iwatch.adapter.DeviceAdapter
import com.evronia.iwatch.base.BaseActivity
import com.evronia.iwatch.mvp.contract.BleBindContract
import com.evronia.iwatch.mvp.model.bean.BleBindBean
import com.evronia.iwatch.mvp.presenter.BleBindPresenter
import com.vise.baseble.ViseBle
import java.util.Locale
import kotlin.system.exitProcess

/**
 * 功能描述 : 欢迎页
 */
class SplashActivity : BaseActivity(), BleBindContract.View {

    /**
     * These views are bound in onCreate through findViewById, so reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rv_device0: RecyclerView
    lateinit var tv_web_icon: TextView
    lateinit var tv_connecting: TextView
    lateinit var tv_alert: TextView
    lateinit var btn_close: Button
    lateinit var tv_version_name: TextView

    /**
     * Created in onCreate. setBleList replaces both with a freshly opened file and a new editor
     * before it writes HAS_BOUND.
     */
    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    /**
     * These are the preference file name and key strings, read and written through settings. They
     * are vars, but nothing in this class reassigns them.
     */
    private var CONFIG_FILE_NAME = "iWatch_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"//语言
    private var HAS_BOUND = "HAS_BOUND"
    private var VERSION = "VERSION"

    /**
     * This is the request code for the pre-API-31 location permission request, and
     * onRequestPermissionsResult matches it. ACTION_LOCATION_SOURCE_SETTINGS (1) tags the location
     * settings screen for onActivityResult, and PERMISSION_REQUEST_CODE (100) tags the API 31+
     * Bluetooth permission request.
     */
    var LOCATION_REQUEST_CODE = 0
        private set
    var ACTION_LOCATION_SOURCE_SETTINGS = 1
    private val PERMISSION_REQUEST_CODE = 100
    /**
     * This code is never sent to the system. The launcher callback below passes it into
     * onActivityResult by hand, so that path can tell an enable-Bluetooth result apart from one
     * from location settings.
     */
    private var REQUEST_ENABLE_BT = 2

    /**
     * This is created and started in onCreate. Its listener is what ends the splash when no scan
     * result arrives first.
     */
    private var alphaAnimation: AlphaAnimation? = null

    /**
     * As a property initializer, this registration runs during construction, before the activity
     * starts, as registerForActivityResult requires. The callback sends the enable-Bluetooth
     * result through the same GPS-check-then-scan branching used for location settings.
     */
    private val enableBluetoothLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onActivityResult(REQUEST_ENABLE_BT, result.resultCode, result.data)
    }

    /**
     * onCreate also calls setContentView with this same layout directly.
     */
    override fun layoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {/*不必去写 */
    }

    override fun start() {
    }

    /**
     * Errors reported to this view by the presenter are dropped, so a failed scan shows nothing.
     * The splash still leaves when the animation ends.
     */
    override fun showError(errorMsg: String, errorCode: Int) {/*不必去写 */
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Binding has to come first, because the typeface and language blocks below write to these
        // fields.
        rv_device0 = findViewById(R.id.rv_device0)
        tv_web_icon = findViewById(R.id.tv_web_icon)
        tv_connecting = findViewById(R.id.tv_connecting)
        tv_alert = findViewById(R.id.tv_alert)
        btn_close = findViewById(R.id.btn_close)
        tv_version_name = findViewById(R.id.tv_version_name)

        // A bold face of the named family is requested for each of the five labels.
        tv_web_icon.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        tv_connecting.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        tv_alert.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        btn_close.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)
        tv_version_name.typeface = Typeface.create("DFKai-SB", Typeface.BOLD)

        // The file is opened in private mode. The one editor made here is reused by every commit
        // in onCreate.
        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
        settingsEditor = settings.edit()

        //清除绑定信息
        if (settings.getBoolean(HAS_BOUND, false)) {
            // Binding is reset on every launch. Only setBleList sets it back to true, and only
            // after a scan finds at least one device.
            settingsEditor.putBoolean(HAS_BOUND, false)
            settingsEditor.commit()
        }

        //首次进入
        if (settings.getBoolean("isFirst", true)) {
            //语言设置
            when (Locale.getDefault().language) {
                "zh" -> when (Locale.getDefault().country) {
                    "TW", "HK", "MO" -> settingsEditor.putString(CURRENT_LANGUAGE, "TW")
                    else -> settingsEditor.putString(CURRENT_LANGUAGE, "CN")
                }
                "ja" -> settingsEditor.putString(CURRENT_LANGUAGE, "JP")
                "ko" -> settingsEditor.putString(CURRENT_LANGUAGE, "KO")
                "ms" -> settingsEditor.putString(CURRENT_LANGUAGE, "MS")
                "es" -> settingsEditor.putString(CURRENT_LANGUAGE, "ES")
                "de" -> settingsEditor.putString(CURRENT_LANGUAGE, "DE")
                else -> settingsEditor.putString(CURRENT_LANGUAGE, "EN")
            }
            // isFirst is committed together with the language, so the locale mapping runs only
            // once. A later change of device locale does not update CURRENT_LANGUAGE. For example,
            // zh_HK stores TW, zh_SG stores CN, and fr_FR falls to EN.
            settingsEditor.putBoolean("isFirst", false)
            settingsEditor.commit()
        }

        //清除2版本
        if (settings.getString(VERSION, "1").equals("2")) {
            // Only a stored "2" is rewritten to "1". A missing key reads as "1" and nothing is
            // written, and any other value is left as it is.
            settingsEditor.putString(VERSION, "1")
            settingsEditor.commit()
        }

        //语言设置
        if (settings.getString(CURRENT_LANGUAGE, "EN").equals("EN")) {
            // The stored code selects one string set and font sizes. A missing key reads as EN,
            // and any code not matched below falls to the final else, which repeats the EN setup.
            tv_web_icon.setText(R.string.ispo2_en)
            tv_connecting.setText(R.string.connecting_en)
            tv_alert.setText(R.string.openSpo2_en)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_en)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f) /* 设置TextView文字大小，单位是DIP */
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("TW")) {
            tv_web_icon.setText(R.string.ispo2_tw)
            tv_connecting.setText(R.string.connecting)
            tv_alert.setText(R.string.openSpo2)
            // Alert sizes come out as 30dip for TW and CN, 18 for JP and 20 for the rest. The
            // close button is 28dip everywhere except EN and the fallback, which use 20.
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("CN")) {
            tv_web_icon.setText(R.string.ispo2_cn)
            tv_connecting.setText(R.string.connecting_cn)
            tv_alert.setText(R.string.openSpo2_cn)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close_cn)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("JP")) {
            tv_web_icon.setText(R.string.ispo2_jp)
            tv_connecting.setText(R.string.connecting_jp)
            tv_alert.setText(R.string.openSpo2_jp)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close_jp)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("KO")) {
            tv_web_icon.setText(R.string.ispo2_kr)
            tv_connecting.setText(R.string.connecting_kr)
            tv_alert.setText(R.string.openSpo2_kr)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close_kr)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("MS")) {
            tv_web_icon.setText(R.string.ispo2_ms)
            tv_connecting.setText(R.string.connecting_ms)
            tv_alert.setText(R.string.openSpo2_ms)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close_ms)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("ES")) {
            tv_web_icon.setText(R.string.ispo2_es)
            tv_connecting.setText(R.string.connecting_es)
            tv_alert.setText(R.string.openSpo2_es)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close_es)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else if (settings.getString(CURRENT_LANGUAGE, "EN").equals("DE")) {
            tv_web_icon.setText(R.string.ispo2_de)
            tv_connecting.setText(R.string.connecting_de)
            tv_alert.setText(R.string.openSpo2_de)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f) /*设置TextView文字大小，单位是DIP*/
            btn_close.setText(R.string.close_de)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f) /*设置TextView文字大小，单位是DIP*/
        } else {
            tv_web_icon.setText(R.string.ispo2_en)
            tv_connecting.setText(R.string.connecting_en)
            tv_alert.setText(R.string.openSpo2_en)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_en)
            btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f) /*设置TextView文字大小，单位是DIP*/
        }

        //不使用事件总线
        useEventBus(false)

        //创建开机动画
        alphaAnimation = AlphaAnimation(0.3f, 1.0f)
        // The alpha goes from 0.3 to 1.0 over 5000 ms. That sets how long the splash waits for a
        // scan result before it leaves on its own.
        alphaAnimation!!.duration = 5000
        alphaAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(arg0: Animation) {
                // This runs whatever happened with permissions, Bluetooth or scanning. A user who
                // denies everything still reaches MainActivity once the fade ends.
                redirectTo()
            }
        })

        //关闭按键：回到桌面并退出进程
        btn_close.setOnClickListener(View.OnClickListener {
            // The home screen is started first so it is what the user sees, then exitProcess kills
            // the process. onDestroy, with its stopscan, is not reached on this path.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            exitProcess(0)
        })

        //启用蓝牙设备
        initBleDevice()

        //开机动画
        if (alphaAnimation != null) {
            // The animation is started last, after the Bluetooth chain has been kicked off. Its
            // end is the fallback way out to MainActivity.
            tv_web_icon.startAnimation(alphaAnimation)
        }
    }

    //权限申请回调
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denied permission returns without scanning, and the splash still moves on when the
        // animation ends. An empty grantResults, as when the request is interrupted, does not scan
        // either.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 处理 API 31+ 上的权限请求结果
            // 如果权限被授予，执行启用蓝牙的操作
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return  // 如果任何一个权限被拒绝，中止操作
                }
            }
            if (grantResults.isNotEmpty()) enableBluetooth()
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            // 处理 API 31 以下的权限请求结果
            // 如果权限被授予，执行启用蓝牙的操作
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return  // 如果任何一个权限被拒绝，中止操作
                }
            }
            if (grantResults.isNotEmpty()) enableBluetooth()
        }
    }

    /**
     * ViseBle is disconnected before init, so a new scan starts from a reset state. The adapter is
     * built over scannedDevices, which setBleList later refills in place.
     */
    fun scanDevice(){
        //蓝牙设备扫描开始前，需要先根据需求初始化ViseBluetooth
        ViseBle.getInstance().disconnect()
        ViseBle.getInstance().init(applicationContext)

        //设置蓝牙设备列表显示
        rv_device0.layoutManager = LinearLayoutManager(this)
        rv_device0.adapter = DeviceAdapter(this, scannedDevices)
        // A view cache size of 0 makes rows rebind from scannedDevices instead of reusing cached
        // views.
        rv_device0.setItemViewCacheSize(0)

        //调用开始扫描函数
        mPresenter.startscan()
    }

    // 使用 LocationManager 检查 GPS 是否已开启
    fun checkGPSIsOpen() : Boolean{
        // Only the GPS provider is checked, so location that is on through the network provider
        // alone still counts as off here.
        return (getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * The dialog text follows the same stored language code as the labels, and unknown codes fall
     * to the English branch. Allow opens location settings tagged ACTION_LOCATION_SOURCE_SETTINGS.
     * onActivityResult then checks GPS again and shows this dialog again while it is still off.
     * Reject finishes the splash.
     */
    fun showRequestGpsDialog(){
        val builder = AlertDialog.Builder(this)
        // Non-cancelable, so back and outside taps do nothing. Only the two buttons close it.
        builder.setCancelable(false)
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            builder.setTitle("Notice")
            builder.setMessage("Android Bluetooth scan, need to turn on positioning, otherwise the surrounding devices cannot be scanned")
            builder.setPositiveButton("Allow") { dialog, which ->
                dialog.dismiss()
                // The settings screen's result code is not used. onActivityResult reads the GPS
                // state directly after the screen returns.
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("Reject") { dialog, which ->
                dialog.dismiss()
                // This finishes the splash without starting MainActivity.
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            builder.setTitle("注意")
            builder.setMessage("Android藍牙掃描，需要開啟定位，否則無法掃描到周圍設備")
            builder.setPositiveButton("允許") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("拒絕") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            builder.setTitle("注意")
            builder.setMessage("Android蓝牙扫描，需要开启定位，否则无法扫描到周围设备")
            builder.setPositiveButton("允许") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("拒绝") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            builder.setTitle("に知らせる")
            builder.setMessage("Android Bluetoothスキャンは、アンカーをオンにする必要があります。そうしないと、周辺デバイスをスキャンできません")
            builder.setPositiveButton("許可する") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("拒否") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            builder.setTitle("알림")
            builder.setMessage("Android Bluetooth 스캔, 위치 설정을 켜야 합니다. 그렇지 않으면 주변 장치를 스캔할 수 없습니다")
            builder.setPositiveButton("허용") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("거부") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            builder.setTitle("Notis")
            builder.setMessage("Imbasan Bluetooth Android, perlu menghidupkan kedudukan, jika tidak, peranti sekeliling tidak boleh diimbas")
            builder.setPositiveButton("Benarkan") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("Tolak") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            builder.setTitle("Atención")
            builder.setMessage("Android Bluetooth scan, need to turn on positioning, otherwise the surrounding devices cannot be scanned")
            builder.setPositiveButton("Permitir") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("Rechazar") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            builder.setTitle("Hinweis")
            builder.setMessage("Android Bluetooth-Scan, müssen Positionierung einschalten, sonst können die umliegenden Geräte nicht gescannt werden")
            builder.setPositiveButton("Erlauben") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("Ablehnen") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else {
            builder.setTitle("Notice")
            builder.setMessage("Android Bluetooth scan, need to turn on positioning, otherwise the surrounding devices cannot be scanned")
            builder.setPositiveButton("Allow") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ACTION_LOCATION_SOURCE_SETTINGS
                )
            }
            builder.setNegativeButton("Reject") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        }
        // create() builds the dialog from whichever language branch ran, and show() displays it.
        builder.create().show()
    }

    /**
     * Both branches apply the same rule. On API 30 (R) and lower, GPS must be on before a scan; on
     * API 31+ the scan starts right away. For example, an API 30 device with GPS off gets the
     * dialog, and an API 33 device scans directly. An enable-Bluetooth result other than RESULT_OK
     * matches neither branch, so nothing further happens here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == ACTION_LOCATION_SOURCE_SETTINGS){
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()){   // 使用 LocationManager 检查 GPS 是否已开启
                showRequestGpsDialog()
            }else{
                scanDevice()
            }
        }else if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK){
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()){   // 使用 LocationManager 检查 GPS 是否已开启
                showRequestGpsDialog()
            }else{
                scanDevice()
            }
        }
        // The result is passed on to the base class after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 处理启用蓝牙的逻辑
    fun enableBluetooth() {
        // The !! throws if the system has no BluetoothManager service.
        var bluetoothManager = getSystemService(BluetoothManager::class.java)!!    //获取系统的蓝牙服务
        var bluetoothAdapter = bluetoothManager.adapter    //获取蓝牙适配器
        if(bluetoothAdapter == null){
            // This falls back to the deprecated default adapter when the manager returns none. If
            // both are null, the method does nothing and the chain stops there.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        if (bluetoothAdapter != null) {
            // When Bluetooth is already on, the system prompt is skipped and the flow goes
            // straight to the GPS check and scan. Otherwise the launcher asks the user to turn it
            // on, and the launcher callback at the top continues the flow.
            if(bluetoothAdapter.isEnabled()){
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()){   // 使用 LocationManager 检查 GPS 是否已开启
                    showRequestGpsDialog()
                }else{
                    scanDevice()
                }
            }else{
                try {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Any SecurityException from launching the prompt is swallowed and no scan
                    // starts. The splash then leaves only through the animation.
                    enableBluetoothLauncher.launch(enableBtIntent)
                }catch (e: SecurityException){
                    return
                }

            }
        }
    }

    /**
     * On API 31+, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must already be granted; otherwise
     * both are requested under PERMISSION_REQUEST_CODE. Below 31, only fine location is checked,
     * but coarse and fine are requested together under LOCATION_REQUEST_CODE. When permission is
     * already held, enableBluetooth runs at once; otherwise onRequestPermissionsResult continues
     * the flow.
     */
    fun initBleDevice(){
        // Build.VERSION_CODES.S is API 31, where the new Bluetooth permissions took over from
        // location for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 蓝牙权限在 API 31+ 上使用新权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            ) {
                // 已经获得了所需的权限
                // 执行启用蓝牙的操作
                enableBluetooth()
            } else {
                // 请求蓝牙权限
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    PERMISSION_REQUEST_CODE
                )
            }
        } else {
            // 蓝牙权限在 API 31 以下使用旧权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 请求定位权限（用于蓝牙扫描）
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    LOCATION_REQUEST_CODE
                )
            } else {
                // 已经获得了所需的权限
                // 执行启用蓝牙的操作
                enableBluetooth()
            }
        }
    }

    /**
     * This is reached both from the end of the animation and from a non-empty scan result. finish
     * removes the splash from the back stack, and later scan results no longer reach it.
     */
    fun redirectTo() {
        mPresenter.detachView()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    //----------------蓝牙搜索回调----------------------------------------

    private val mPresenter by lazy {
        // The presenter is created on first access, which happens in the init block below during
        // construction.
        BleBindPresenter()
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the mPresenter
     * declaration; placed above it, the lazy delegate would still be null. The presenter gets this
     * view before onCreate has bound any widgets.
     */
    init {
        mPresenter.attachView(this)
    }

    /**
     * The scan is stopped before detaching. On the redirect path, detachView has already run once
     * in redirectTo.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPresenter.stopscan()
        mPresenter.detachView()
    }

    // 用于保存扫描到的蓝牙设备
    private var scannedDevices = ArrayList<BleBindBean>()
    /**
     * The list object itself is kept and refilled rather than replaced. DeviceAdapter was given
     * this same scannedDevices reference in scanDevice, so the notifyDataSetChanged call at the
     * end shows the new contents. A null itemlist throws at the !! below.
     */
    override fun setBleList(itemlist: ArrayList<BleBindBean>?) {
        // The list is cleared first so that each result fully replaces the last one instead of
        // adding to it.
        scannedDevices.clear()
        scannedDevices.addAll(itemlist!!)
        if(scannedDevices.size!=0){
            // The device at index 0 is passed to binddevice. HAS_BOUND is set to true after this
            // call without checking its outcome in this method.
            mPresenter.binddevice(0, this)

            // 将 HAS_BOUND 值改为 true
            settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
            settingsEditor = settings.edit()
            settingsEditor.putBoolean(HAS_BOUND, true)
            settingsEditor.commit()

            // Leaving here means the animation's own redirect is no longer needed to reach
            // MainActivity.
            redirectTo()
        }else{
            //蓝牙设备扫描开始前，需要先根据需求初始化ViseBluetooth
            ViseBle.getInstance().disconnect()
            // An empty result repeats the scanDevice steps: reset ViseBle, rebuild the adapter
            // over the now-empty list, and scan again. This loops until a device appears or the
            // animation ends.
            ViseBle.getInstance().init(applicationContext)

            //设置蓝牙设备列表显示
            rv_device0.layoutManager = LinearLayoutManager(this)
            // A new adapter is built over the same scannedDevices list object, so the notify call
            // below applies to whichever adapter is current.
            rv_device0.adapter = DeviceAdapter(this, scannedDevices)
            rv_device0.setItemViewCacheSize(0)

            //调用开始扫描函数
            mPresenter.startscan()
        }
        (rv_device0.adapter as DeviceAdapter).notifyDataSetChanged()
    }
}
