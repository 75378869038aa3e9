/*
 * Helpers shared by the Robolectric tests and AppRun: shortcuts for the application, its
 * preferences, launching activities and running the main looper. startServer points SPO2_URL and
 * MAIL_URL at a local SpO2MailServer. Oximeter answers the app's latest connectGatt with four
 * services, and send feeds the app's GATT callback a notification. Received records each event of
 * four types posted on the default EventBus until close().
 */
package com.evronia.iwatch

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.TextView
import com.evronia.iwatch.event.BleConnEvent
import com.evronia.iwatch.mvp.model.bean.DriveGainBean
import com.evronia.iwatch.mvp.model.bean.RealTimeBean
import com.evronia.iwatch.mvp.model.bean.RealTimeDataBean
import com.evronia.iwatch.utils.BleHelpUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.SpO2MailServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The same file SpUtils and MainActivity use.
 */
fun prefs(): SharedPreferences = app.getSharedPreferences("iWatch_CONFIG", Context.MODE_PRIVATE)

fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
    Robolectric.buildActivity(cls, intent).setup().get()

/** The screen that the app last asked Android to open, or null. */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

/**
 * Consumes the next started intent, so each call checks a new one; it also returns false when none
 * is queued.
 */
fun opened(cls: Class<*>): Boolean = nextStarted()?.component?.className == cls.name

fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until cond holds, for answers that arrive on another thread. */
fun idleUntil(cond: () -> Boolean) {
    // Gives up after 10 seconds, polling every 10 ms and running queued main-looper work between
    // checks.
    val end = System.currentTimeMillis() + 10000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}

/** Starts the servers' stand-in from stubs/ and points the app's settings at it. */
fun startServer(): SpO2MailServer {
    // Port 0 lets the system pick a free port. The record file path is relative to the working
    // directory, and the outbox is a new temporary file.
    val server = SpO2MailServer.start(0, Path.of("stubs/server/stubserver/records.tsv"), Files.createTempFile("outbox", ".log"))
    val url = "http://localhost:${server.port()}/"
    // commit() writes at once, so an activity launched next reads these URLs.
    prefs().edit().putString("SPO2_URL", url).putString("MAIL_URL", url).commit()
    return server
}

fun SpO2MailServer.mails(): List<String> = Files.readAllLines(outbox())

/** Grants what SplashActivity asks for and turns Bluetooth on, as the user would. */
fun allowBluetooth() {
    shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
}

/**
 * The pulse oximeter's part, played on Robolectric's Bluetooth shadows: it advertises, accepts a
 * connection with its services (finger data, hand data, HE data with its 2902 descriptor,
 * threshold) and sends notifications.
 */
class Oximeter(name: String = "FSRK-001", mac: String = "00:11:22:33:44:55") {
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * The name set here is what picks hand or finger mode in DeviceLinkTest.
     */
    val device: BluetoothDevice = adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }
    val finger = characteristic(BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID, PROPERTY_NOTIFY)
    val hand = characteristic(BleHelpUtils.HAND_SERVICE_UUID, BleHelpUtils.HAND_CHAR_UUID, PROPERTY_NOTIFY)
    val he = characteristic(BleHelpUtils.HE_SERVICE_UUID, BleHelpUtils.HE_CHAR_UUID, PROPERTY_NOTIFY or PROPERTY_INDICATE)
        .apply { addDescriptor(BluetoothGattDescriptor(BleHelpUtils.CCID, PERMISSION_WRITE)) }
    val threshold = characteristic(BleHelpUtils.THRESHOLD_SERVICE_UUID, BleHelpUtils.THRESHOLD_CHAR_UUID, PROPERTY_WRITE or PROPERTY_READ)
    lateinit var gatt: BluetoothGatt

    /**
     * Each characteristic gets its own primary service, so c.service is set when acceptConnection
     * serves it.
     */
    private fun characteristic(service: UUID, uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, 0).also { BluetoothGattService(service, SERVICE_TYPE_PRIMARY).addCharacteristic(it) }

    fun advertise() = shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))

    /** Answers the app's latest connectGatt: serves the services and reports the link up. */
    fun acceptConnection() {
        // Runs the app's pending work first, so its connectGatt has been made.
        idle()
        // last() takes the newest connection, e.g. the retry after a failed one.
        gatt = shadowOf(device).bluetoothGatts.last()
        for (c in listOf(finger, hand, he, threshold)) {
            shadowOf(gatt).addDiscoverableService(c.service)
            shadowOf(gatt).allowCharacteristicNotification(c)
        }
        // The link goes up only after the services and notification permissions are in place.
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED)
        idle()
    }

    /**
     * Each Int keeps its low eight bits, so 200 is sent as the byte -56. The call goes straight to
     * the app's GATT callback, as a notification from the device would.
     */
    fun send(c: BluetoothGattCharacteristic, vararg bytes: Int) =
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c, ByteArray(bytes.size) { bytes[it].toByte() })
}

/** What the app posts on its EventBus. */
class Received {
    /**
     * A CopyOnWriteArrayList, because events can arrive on other threads while a test reads them.
     */
    val events = CopyOnWriteArrayList<Any>()

    init {
        // Registered on construction; close() must follow, or the default bus keeps it across
        // tests.
        EventBus.getDefault().register(this)
    }

    /**
     * No thread mode is given, so each handler runs on the thread that posted.
     */
    @Subscribe fun on(e: BleConnEvent) { events.add(e) }
    @Subscribe fun on(e: RealTimeBean) { events.add(e) }
    @Subscribe fun on(e: RealTimeDataBean) { events.add(e) }
    @Subscribe fun on(e: DriveGainBean) { events.add(e) }

    fun close() = EventBus.getDefault().unregister(this)
}
