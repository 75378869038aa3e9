/*
 * Robolectric tests of device pairing, where the splash screen and BleBindPresenter scan for
 * advertising oximeters and store the chosen device's address and finger mode in preferences. Each
 * test advertises Oximeter devices, drives an activity or the presenter, and then checks the saved
 * preferences, the activity that was started and what the view received. dropLinks runs after
 * every test. It clears ViseBle's state and resets RxJavaPlugins, because one test installs a
 * global error handler and IO scheduler hook that would otherwise carry into later tests.
 */
package com.evronia.iwatch

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.evronia.iwatch.mvp.contract.BleBindContract
import com.evronia.iwatch.mvp.model.bean.BleBindBean
import com.evronia.iwatch.mvp.presenter.BleBindPresenter
import com.evronia.iwatch.ui.activity.MainActivity
import com.evronia.iwatch.ui.activity.SplashActivity
import com.evronia.iwatch.utils.SpUtils
import com.vise.baseble.ViseBle
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    @After
    fun dropLinks() {
        ViseBle.getInstance().clear()
        // RxJavaPlugins hooks are process-wide, so without this reset the trampoline IO scheduler
        // and the error collector from theSplashLetsGoOfTheScanOnceItHasMovedOn would stay active
        // for every test that follows.
        RxJavaPlugins.reset()
    }

    @Test
    fun splashBindsTheScannedFsrkDeviceAndOpensMain() {
        allowBluetooth()
        val oximeter = Oximeter("FSRK-001", "00:11:22:33:44:55")
        oximeter.advertise()
        val a = launch(SplashActivity::class.java)
        // The splash finishing itself marks the end of the bind, so every check below reads what
        // it had stored by then.
        idleUntil { a.isFinishing }
        assertTrue(opened(MainActivity::class.java))
        assertEquals("00:11:22:33:44:55", SpUtils[app, SpUtils.DEVICE_MAC, ""])
        assertEquals(Constants.FINGER_MODE, SpUtils[app, SpUtils.DEVICE_MODE, -1])
        // Both the stored DEVICE_MODE and the global Constants.mMode must be FINGER_MODE after a
        // bind.
        assertEquals(Constants.FINGER_MODE, Constants.mMode)
        assertTrue(prefs().getBoolean("HAS_BOUND", false))
        // Exactly one device was advertised, so rv_device0 must hold exactly one row.
        assertEquals(1, a.rv_device0.adapter!!.itemCount)
    }

    @Test
    fun withBluetoothOffTheSplashAsksToTurnItOnThenScansAndBinds() {
        allowBluetooth()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // With the adapter off, the splash has to take the enable-request path before it can scan.
        shadowOf(adapter).setEnabled(false)
        Oximeter("FSRK-001", "00:11:22:33:44:55").advertise()
        // the user answers the system's request while the fade still runs
        val a = Robolectric.buildActivity(SplashActivity::class.java).create().start().resume().get()
        // The test answers the ACTION_REQUEST_ENABLE request only after switching the adapter on,
        // so the bind that follows shows that the splash scans once that result arrives.
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.action)
        shadowOf(adapter).setEnabled(true)
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null)
        idleUntil { a.isFinishing }
        assertEquals("00:11:22:33:44:55", SpUtils[app, SpUtils.DEVICE_MAC, ""])
    }

    @Test
    fun theSplashLetsGoOfTheScanOnceItHasMovedOn() {
        allowBluetooth()
        val errors = ArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // The trampoline scheduler runs IO work on the calling thread, so the work behind each
        // scan result finishes inside onScanResult, and any error reaches errors before the
        // asserts run.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // the fade ends before any device is found
        shadowOf(controller.get().mainLooper).idleFor(Duration.ofSeconds(6))
        assertTrue(opened(MainActivity::class.java))
        // what the scan finds afterwards opens nothing more and breaks nothing
        val scanner = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        for (o in listOf(Oximeter("Thermometer", "00:00:00:00:00:01"), Oximeter("FSRK-002", "00:00:00:00:00:02"))) {
            // The scan callback is called directly. single() also asserts that exactly one scan
            // callback is still registered after Main has opened.
            scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(o.device, null, -50, 0L))
        }
        idle()
        // Neither the non-FSRK name nor the late FSRK result may start another activity.
        assertNull(nextStarted())
        assertEquals(emptyList<Throwable>(), errors)
        controller.pause().stop().destroy()
        // Destroying the splash must unregister its scan callback.
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    /**
     * Each setBleList call is recorded as one list of names, and each showError call as its
     * message. The !! make a null list or a null name fail the test.
     */
    private class View : BleBindContract.View {
        val errors = ArrayList<String>()
        val lists = ArrayList<List<String>>()
        override fun setBleList(itemlist: ArrayList<BleBindBean>?) { lists.add(itemlist!!.map { it.name!! }) }
        override fun showError(errorMsg: String, errorCode: Int) { errors.add(errorMsg) }
    }

    @Test
    fun onlyNewFsrkAddressesAreListedOthersAreNotFound() {
        allowBluetooth()
        Oximeter("Thermometer", "00:00:00:00:00:01").advertise()
        Oximeter("FSRK-002", "00:00:00:00:00:02").advertise()
        // The same address is advertised twice, so the single expected list also shows that
        // duplicates are listed once.
        Oximeter("FSRK-002", "00:00:00:00:00:02").advertise()
        ViseBle.getInstance().init(app)
        val view = View()
        val presenter = BleBindPresenter()
        presenter.attachView(view)
        presenter.startscan()
        // The wait ends after two callbacks in total: the expected outcome is one error and one
        // list.
        idleUntil { view.errors.size + view.lists.size == 2 }
        // The sleep and the extra idle give a late third callback time to arrive, so the
        // exact-equality asserts also catch extra errors or lists.
        Thread.sleep(200)
        idle()
        assertEquals(listOf("NotFound"), view.errors)
        assertEquals(listOf(listOf("FSRK-002")), view.lists)
    }

    @Test(expected = IllegalStateException::class)
    fun scanningNeedsAnAttachedView() {
        // startscan without a prior attachView must throw IllegalStateException.
        BleBindPresenter().startscan()
    }
}
