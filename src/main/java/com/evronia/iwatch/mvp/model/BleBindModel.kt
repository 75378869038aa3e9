/*
 * Runs a ViseBle scan and reports through two optional function listeners. getDeviceList builds a
 * new ScanCallback that sends each found device to onScanListListener and the pauseScan flag to
 * onScanStateListListener: false while devices arrive, true after a timeout or finish. The same
 * flag is returned by ispause. stopScan stops and drops the callback only while it is still
 * scanning.
 */
package com.evronia.iwatch.mvp.model

import com.vise.baseble.ViseBle
import com.vise.baseble.callback.scan.IScanCallback
import com.vise.baseble.callback.scan.ScanCallback
import com.vise.baseble.model.BluetoothLeDevice
import com.vise.baseble.model.BluetoothLeDeviceStore

class BleBindModel {
    /**
     * 停止搜索标志 true-停止搜索
     */
    private var pauseScan: Boolean = false
    private var sc: ScanCallback? = null

    private val TAG = "BleBindModel"
    fun ispause(): Boolean {
        return pauseScan
    }

    //扫描回调接口
    lateinit var onScanListListener: (BluetoothLeDevice) -> Unit

    //扫描状态回调结构
    lateinit var onScanStateListListener: (Boolean) -> Unit

    fun getDeviceList() {
        sc = ScanCallback(object : IScanCallback {
            override fun onDeviceFound(bluetoothLeDevice: BluetoothLeDevice) {
                pauseScan = false
                // The listeners are lateinit, so each call is guarded; a listener that was never
                // set is simply skipped.
                if (::onScanListListener.isInitialized) onScanListListener(bluetoothLeDevice)
                if (::onScanStateListListener.isInitialized)
                    onScanStateListListener(pauseScan)

            }

            override fun onScanTimeout() {
                pauseScan = true
                if (::onScanStateListListener.isInitialized)
                    onScanStateListListener(pauseScan)
            }

            override fun onScanFinish(bluetoothLeDeviceStore: BluetoothLeDeviceStore?) {
                pauseScan = true
                if (::onScanStateListListener.isInitialized)
                    onScanStateListListener(pauseScan)
            }
        })
        ViseBle.getInstance().startScan(sc)
    }

    fun stopScan() {
        if (sc != null) {
            // When the scan has already ended, sc stays set and is not cleared here.
            if (sc!!.isScanning) {
                ViseBle.getInstance().stopScan(sc)
                sc = null
            }

        }

    }
}
