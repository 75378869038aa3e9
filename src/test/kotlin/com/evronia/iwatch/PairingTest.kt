package com.evronia.iwatch

import com.evronia.iwatch.mvp.contract.BleBindContract
import com.evronia.iwatch.mvp.model.bean.BleBindBean
import com.evronia.iwatch.mvp.presenter.BleBindPresenter
import com.evronia.iwatch.ui.activity.MainActivity
import com.evronia.iwatch.ui.activity.SplashActivity
import com.evronia.iwatch.utils.SpUtils
import com.vise.baseble.ViseBle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    @After
    fun dropLinks() = ViseBle.getInstance().clear()

    @Test
    fun splashBindsTheScannedFsrkDeviceAndOpensMain() {
        allowBluetooth()
        val oximeter = Oximeter("FSRK-001", "00:11:22:33:44:55")
        oximeter.advertise()
        val a = launch(SplashActivity::class.java)
        idleUntil { a.isFinishing }
        assertTrue(opened(MainActivity::class.java))
        assertEquals("00:11:22:33:44:55", SpUtils[app, SpUtils.DEVICE_MAC, ""])
        assertEquals(Constants.FINGER_MODE, SpUtils[app, SpUtils.DEVICE_MODE, -1])
        assertEquals(Constants.FINGER_MODE, Constants.MMode)
        assertTrue(prefs().getBoolean("HAS_BOUND", false))
        assertEquals(1, a.rv_device0.adapter!!.itemCount)
    }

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
        Oximeter("FSRK-002", "00:00:00:00:00:02").advertise()
        ViseBle.getInstance().init(app)
        val view = View()
        val presenter = BleBindPresenter()
        presenter.attachView(view)
        presenter.startscan()
        idleUntil { view.errors.size + view.lists.size == 2 }
        Thread.sleep(200)
        idle()
        assertEquals(listOf("NotFound"), view.errors)
        assertEquals(listOf(listOf("FSRK-002")), view.lists)
    }

    @Test(expected = IllegalStateException::class)
    fun scanningNeedsAnAttachedView() {
        BleBindPresenter().startscan()
    }
}
