/*
 * Tests BleService against the Oximeter on Robolectric's Bluetooth shadows. Tests save the
 * oximeter's address as DEVICE_MAC and create the service, then check recorded events, the mode in
 * Constants and the bytes written to the device. After each test the recorder is closed and
 * ViseBle's singleton is cleared.
 */
package com.evronia.iwatch

import android.bluetooth.BluetoothGatt.GATT_FAILURE
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.content.Intent
import com.evronia.iwatch.event.BleConnEvent
import com.evronia.iwatch.mvp.model.bean.RealTimeDataBean
import com.evronia.iwatch.service.BleService
import com.evronia.iwatch.utils.SpUtils
import com.vise.baseble.ViseBle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceLinkTest {
    private val received = Received()

    @After
    fun dropLinks() {
        received.close()
        ViseBle.getInstance().clear()
    }

    private fun startService(oximeter: Oximeter): BleService {
        allowBluetooth()
        SpUtils.put(app, SpUtils.DEVICE_MAC, oximeter.device.address)
        // onCreate connects to the saved address; no activity is needed.
        return Robolectric.buildService(BleService::class.java).create().get()
    }

    /** Sends a reading on c until the app's notification set-up (300 ms after the link) hears it. */
    private fun awaitSubscribed(oximeter: Oximeter, c: BluetoothGattCharacteristic = oximeter.finger) = idleUntil {
        // Resent on every poll, since readings sent before the set-up are not heard.
        oximeter.send(c, 0, 2, 98, 72, 16, 5, 0, 0)
        received.events.any { it is RealTimeDataBean }
    }

    @Test
    fun serviceConnectsTheSavedDeviceReportsItAndWritesTheThresholdThroughItsBinder() {
        val oximeter = Oximeter("FSRK-001")
        val service = startService(oximeter)
        val binder = service.onBind(Intent(app, BleService::class.java)) as BleService.BleBinder
        // Called before the link is up, this writes nothing, as the null below shows.
        binder.getService().writetreshold()
        oximeter.acceptConnection()
        assertNull(shadowOf(oximeter.gatt).latestWrittenBytes)
        // So far there is exactly one connect event and nothing from the threshold call.
        assertEquals(listOf(BleConnEvent(true)), received.events)
        assertTrue(Constants.isbleconn)
        assertEquals(Constants.FINGER_MODE, Constants.mMode)
        awaitSubscribed(oximeter)
        // In finger mode these bytes become RealTimeDataBean(72, 98, 5, 16).
        assertEquals(RealTimeDataBean(72, 98, 5, 16), received.events.last())

        binder.getService().writetreshold()
        // Once linked, the same call writes this seven-byte packet.
        assertArrayEquals(byteArrayOf(0xff.toByte(), 1, 80, 50, 100, 200.toByte(), 0xAE.toByte()), shadowOf(oximeter.gatt).latestWrittenBytes)

        shadowOf(oximeter.device).simulateGattConnectionChange(GATT_SUCCESS, STATE_DISCONNECTED)
        idle()
        assertEquals(BleConnEvent(false), received.events.last())
    }

    @Test
    fun aFailedConnectionIsReportedAndTriedAgain() {
        // With ViseBle's own retry count at 0, the test expects one failure event and then a
        // second connection attempt.
        ViseBle.config().setConnectRetryCount(0)
        val oximeter = Oximeter("FSRK-001")
        startService(oximeter)
        idle()
        shadowOf(oximeter.device).simulateGattConnectionChange(GATT_FAILURE, STATE_DISCONNECTED)
        idle()
        assertEquals(listOf(BleConnEvent(false)), received.events)
        // Two GATT objects: the failed attempt and the new one that acceptConnection answers.
        assertEquals(2, shadowOf(oximeter.device).bluetoothGatts.size)
        oximeter.acceptConnection()
        assertEquals(BleConnEvent(true), received.events.last())
    }

    @Test
    fun theDeviceNamePicksHandOrFingerMode() {
        // A device named Constants.HANDNAME switches to hand mode.
        val hand = Oximeter(Constants.HANDNAME, "00:00:00:00:00:0A")
        startService(hand)
        hand.acceptConnection()
        assertEquals(Constants.HAND_MODE, Constants.mMode)
        awaitSubscribed(hand, hand.hand)
        // Hand mode reads the same bytes into a different field order than finger mode's
        // RealTimeDataBean(72, 98, 5, 16).
        assertEquals(RealTimeDataBean(98, 72, 16, 5), received.events.last())
        // Drops the first link and its events before the second device.
        ViseBle.getInstance().clear()
        received.events.clear()

        // Any other name, such as Ring, stays in finger mode.
        val other = Oximeter("Ring", "00:00:00:00:00:0B")
        startService(other)
        other.acceptConnection()
        assertEquals(Constants.FINGER_MODE, Constants.mMode)
        awaitSubscribed(other)
        assertEquals(RealTimeDataBean(72, 98, 5, 16), received.events.last())
    }

    @Test
    fun withoutASavedDeviceTheServiceStaysIdle() {
        val oximeter = Oximeter("FSRK-001")
        allowBluetooth()
        Robolectric.buildService(BleService::class.java).create()
        idle()
        // No DEVICE_MAC is saved, so no connectGatt is made.
        assertTrue(shadowOf(oximeter.device).bluetoothGatts.isEmpty())
    }
}
