/*
 * Drives the device-binding screen: it scans for BLE devices through BleBindModel, keeps a
 * deduplicated list of matching devices, pushes that list to the attached view, and saves the
 * chosen device. startscan must run before binddevice, because binddevice indexes into the list
 * that the scan callback fills. The address set and the bean list are shared by every scan result
 * for the lifetime of the presenter.
 */
package com.evronia.iwatch.mvp.presenter

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.evronia.iwatch.Constants
import com.evronia.iwatch.base.BasePresenter
import com.evronia.iwatch.mvp.contract.BleBindContract
import com.evronia.iwatch.mvp.model.BleBindModel
import com.evronia.iwatch.mvp.model.bean.BleBindBean
import com.evronia.iwatch.utils.SpUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.LinkedHashSet

class BleBindPresenter : BasePresenter<BleBindContract.View>(), BleBindContract.Presenter {

    private var TAG = BleBindPresenter::class.java.simpleName
    private var count: Int = 0;
    /**
     * Holds the addresses already handled. add returns false on a repeat sighting, so each address
     * is processed once.
     */
    private var deviceSet: MutableSet<String>? = LinkedHashSet();
    private var devices: ArrayList<BleBindBean>? = ArrayList();
    private val bleModel: BleBindModel by lazy { BleBindModel() }
    override fun stopscan() {
        bleModel.stopScan()
    }

    override fun binddevice(position: Int, context: Context) {

        if (devices != null ) {
            bleModel.stopScan()
            // position indexes the same list that was passed to setBleList, so the view's row
            // order has to match devices.
            SpUtils.put(context, SpUtils.DEVICE_MAC, devices!![position].mac)
            // The length check guards substring(0..4), which takes the first five characters; for
            // example, a name of ABCDEF compares ABCDE. Any other name, including one shorter than
            // five characters, selects watch mode.
            if (devices!![position].name!!.length>=5&&devices!![position].name!!.substring(0..4) == Constants.FINGERNAME) {
                Constants.mMode =Constants.FINGER_MODE
                SpUtils.put(context, SpUtils.DEVICE_MODE ,Constants.FINGER_MODE)
            }else {
                Constants.mMode =Constants.WATCH_MODE
                SpUtils.put(context, SpUtils.DEVICE_MODE ,Constants.WATCH_MODE)
            }
        }
    }

    override fun startscan() {
        checkViewAttached()
        bleModel.getDeviceList()
        // Each scan result is re-emitted on the io scheduler and handled on the main thread, so
        // the list and the view are touched from one thread.
        bleModel.onScanListListener = { device ->
            Observable.create<BluetoothDevice>({ emitter ->
                if (device != null) {
                    emitter.onNext(device.device);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { t ->
                        try {
                            val name =t?.name
                            val address =t?.address
                            if (deviceSet!!.add(address!!)) {
                                // Only names containing FSRK are listed, and the whole accumulated
                                // list is resent to the view each time. Any other new address
                                // reports NotFound.
                                if (name!=null&&name.contains("FSRK")) {
                                    if (devices != null) {
                                        devices!!.add(BleBindBean(name, address, 0))
                                    }
                                    if (devices != null && mRootView != null) {
                                        mRootView!!.setBleList(devices)
                                    }
                                } else {//找到但不是
                                    mRootView?.showError("NotFound", 0)
                                }
                            }
                        } catch (e: SecurityException) {

                        }
                    }
        }
        bleModel.onScanStateListListener = { it }
    }
}
