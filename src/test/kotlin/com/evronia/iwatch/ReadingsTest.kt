/*
 * Robolectric tests of how notifications from a connected oximeter become readings. BleHelpUtils
 * subscribes in finger, hand, HE or indicate mode, dispatches each packet on its second byte and
 * posts RealTimeDataBean, RealTimeBean or DriveGainBean events, which MainActivity shows. connect
 * opens a ViseBle link to an Oximeter and returns its DeviceMirror, so each parser test can
 * subscribe and then send raw bytes. After each test, received is closed and ViseBle is cleared,
 * so no listener or link carries over.
 */
package com.evronia.iwatch

import android.bluetooth.BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
import android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
import com.evronia.iwatch.mvp.model.bean.DriveGainBean
import com.evronia.iwatch.mvp.model.bean.RealTimeBean
import com.evronia.iwatch.mvp.model.bean.RealTimeDataBean
import com.evronia.iwatch.service.BleService
import com.evronia.iwatch.ui.activity.MainActivity
import com.evronia.iwatch.utils.BleHelpUtils
import com.evronia.iwatch.utils.SpUtils
import com.vise.baseble.ViseBle
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadingsTest {
    /**
     * Events are collected in arrival order for the whole test, and the asserts index into them.
     */
    private val received = Received()

    @After
    fun dropLinks() {
        received.close()
        ViseBle.getInstance().clear()
    }

    @Test
    fun aNotificationFromTheBoundDeviceShowsOnTheMainScreen() {
        allowBluetooth()
        val oximeter = Oximeter("FSRK-001")
        SpUtils.put(app, SpUtils.DEVICE_MAC, oximeter.device.address)
        val main = launch(MainActivity::class.java)
        // what Android does with the service that MainActivity starts
        Robolectric.buildService(BleService::class.java, shadowOf(app).nextStartedService).create()
        oximeter.acceptConnection()
        // The toolbar icon must switch to ic_toobar_bleconn as soon as the connection is accepted.
        assertEquals(R.drawable.ic_toobar_bleconn, shadowOf(main.iv_toolbar_bleconn.drawable).createdFromResId)
        // The packet is resent on every poll, so a send that happens before the subscription is in
        // place is followed by another.
        idleUntil {
            oximeter.send(oximeter.finger, 0, 2, 97, 75, 18, 6, 0, 0)
            main.tv_spo.text.toString() == "97"
        }
        // Bytes 2 to 5 of the type-2 packet are 97, 75, 18 and 6. SpO2 and pulse take the first
        // two, while 6 shows as PI and 18 as RR, so the last two land in swapped order.
        assertEquals(listOf("97", "75", "6", "18"), listOf(main.tv_spo, main.tv_pr, main.tv_pi, main.tv_rr).map { it.text.toString() })

        // A type-1 packet carries drive and gain in its last two bytes, 40 and 3.
        oximeter.send(oximeter.finger, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 40, 3)
        assertEquals(listOf("40", "3"), listOf(main.tv_drive_ir.text.toString(), main.tv_gain_ir.text.toString()))

        // a sweep holds 200 points, then starts again at x = 0; bytes read unsigned
        repeat(21) { oximeter.send(oximeter.finger, 0, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 200, 0, 0, 0, 0, 0, 1, 44) }
        // 21 packets of 10 samples each give 210 points counted in total.
        assertEquals(210, main.ecgLineChart.currentPoint)
        // datalist holds only the latest packet's ten samples, and the byte 200 stays 200.
        assertEquals(listOf(10, 20, 30, 40, 50, 60, 70, 80, 90, 200), main.ecgLineChart.datalist)
        // 210 points minus one full 200-point sweep leaves the 10 points of the 21st packet.
        assertEquals(10, main.ecgLineChart.mPoint.size)
        assertEquals(RealTimeBean::class.java, received.events.last().javaClass)
        assertEquals(300, (received.events.last() as RealTimeBean).g1819)
    }

    /**
     * Returns the mirror set by onConnectSuccess. The !! fails the test unless acceptConnection
     * triggers that callback before it returns.
     */
    private fun connect(oximeter: Oximeter): DeviceMirror {
        allowBluetooth()
        var mirror: DeviceMirror? = null
        ViseBle.getInstance().init(app)
        ViseBle.getInstance().connectByMac(oximeter.device.address, object : IConnectCallback {
            override fun onConnectSuccess(deviceMirror: DeviceMirror) { mirror = deviceMirror }
            override fun onConnectFailure(exception: BleException) {}
            override fun onDisconnect(isActive: Boolean) {}
        })
        oximeter.acceptConnection()
        return mirror!!
    }

    @Test
    fun fingerPacketsNeedTheirLengths() {
        val oximeter = Oximeter("FSRK-001")
        // The accepted packets show exact lengths per type: 19 bytes for type 0, 8 for type 2 and
        // 15 for type 1. A 9-byte type-2 packet is dropped, so the check is not a minimum.
        BleHelpUtils.bleNotifyFingerMode(connect(oximeter), BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID)
        oximeter.send(oximeter.finger, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0, 0, 1)   // 18 bytes: no heart value
        oximeter.send(oximeter.finger, 0, 2, 98, 72, 16, 5, 0)                                   // 7 bytes
        oximeter.send(oximeter.finger, 0, 2, 98, 72, 16, 5, 0, 0, 0)                             // 9 bytes
        oximeter.send(oximeter.finger, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 40)              // 14 bytes: no gain
        oximeter.send(oximeter.finger, 0, 0x82, 98, 72, 16, 5, 0, 0)                             // type byte over 0x7f
        oximeter.send(oximeter.he, 0, 2, 98, 72, 16, 5, 0, 0)                                    // another service
        // Every packet above is short by one byte, too long, of an unknown type or on another
        // service, and none of them may post an event.
        assertEquals(emptyList<Any>(), received.events)
        oximeter.send(oximeter.finger, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0, 0, 1, 44)
        // 300 = 1 × 256 + 44, the last two bytes read as a big-endian value.
        assertEquals(300, (received.events.single() as RealTimeBean).g1819)
        oximeter.send(oximeter.finger, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0, 0, 1, 200) // bytes read unsigned
        // 456 = 1 × 256 + 200, which only holds if 200 is read unsigned rather than as −56.
        assertEquals(456, (received.events.last() as RealTimeBean).g1819)
    }

    @Test
    fun handPacketsAddTheSeventhByteToThePerfusionIndex() {
        val oximeter = Oximeter(Constants.HANDNAME)
        BleHelpUtils.bleHandMode(connect(oximeter), BleHelpUtils.HAND_SERVICE_UUID, BleHelpUtils.HAND_CHAR_UUID)
        oximeter.send(oximeter.hand, 0, 2, 98, 72, 16, 5, 0, 2)
        oximeter.send(oximeter.hand, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)
        oximeter.send(oximeter.hand, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 40, 3)
        // The first six bytes match the HE packet that yields 16 in the third field. Here the
        // trailing 2 makes it 516, that is 16 + 2 × 250.
        assertEquals(RealTimeDataBean(98, 72, 516, 5), received.events[0])
        // rpdata holds the five bytes that follow the ten wave samples.
        assertArrayEquals(byteArrayOf(11, 12, 13, 14, 15), (received.events[1] as RealTimeBean).rpdata)
        assertEquals(listOf("40", "3"), (received.events[2] as DriveGainBean).let { listOf(it.drive, it.gain) })
    }

    @Test
    fun heModeWritesItsDescriptorAndParsesShortPackets() {
        val oximeter = Oximeter("FSRK-001")
        BleHelpUtils.bleNotifyMode(connect(oximeter), BleHelpUtils.HE_SERVICE_UUID, BleHelpUtils.HE_CHAR_UUID)
        // HE mode must write ENABLE_NOTIFICATION_VALUE as the last bytes on the GATT link.
        assertArrayEquals(ENABLE_NOTIFICATION_VALUE, shadowOf(oximeter.gatt).latestWrittenBytes)
        oximeter.send(oximeter.he, 0, 2, 98, 72, 16, 5)
        oximeter.send(oximeter.he, 0, 2, 98, 72, 16)
        // The 6-byte packet is parsed and the 5-byte one dropped, so HE mode needs six bytes.
        assertEquals(listOf<Any>(RealTimeDataBean(98, 72, 16, 5)), received.events)
    }

    @Test
    fun indicateModeAsksForIndications() {
        val oximeter = Oximeter("FSRK-001")
        BleHelpUtils.bleIndicateMode(connect(oximeter))
        // Indicate mode takes no UUIDs and must write ENABLE_INDICATION_VALUE instead of the
        // notification value.
        assertArrayEquals(ENABLE_INDICATION_VALUE, shadowOf(oximeter.gatt).latestWrittenBytes)
    }
}
