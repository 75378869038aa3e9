/*
 * Keeps a BLE connection to the device MAC saved in SpUtils: onCreate starts connectByMac when a
 * MAC exists, and each connection state change is written to Constants.isbleconn and posted on
 * EventBus. A successful connection stores the DeviceMirror, picks the mode from the device name,
 * and after a delay enables notifications on that mode's service and characteristic. Clients bind
 * through BleBinder to call the threshold read and write methods, which act only once a mirror has
 * been stored.
 */
package com.evronia.iwatch.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.evronia.iwatch.Constants
import com.evronia.iwatch.event.BleConnEvent
import com.evronia.iwatch.utils.BleHelpUtils
import com.evronia.iwatch.utils.SpUtils
import com.vise.baseble.ViseBle
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.common.BleExceptionCode
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.Arrays
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

class BleService : Service() {
    val TAG = BleService::class.java.simpleName
    /**
     * Set on a successful connection and read by the threshold methods, which do nothing while it
     * is null.
     */
    private var mdeviceMirror: DeviceMirror? = null


    //获取到Mirror开始处理一些事
    private fun towork(device: DeviceMirror?) {
        if (device != null) {
            mdeviceMirror=device
            sendBleConn(true)
            // A name whose first five characters equal FINGERNAME selects finger mode, and an
            // exact HANDNAME match selects hand mode. Every other name also falls back to finger
            // mode, so this path never sets watch mode.
            if (device.bluetoothLeDevice.name.length>=5&&device.bluetoothLeDevice.name.substring(0..4) == Constants.FINGERNAME) {
                Constants.mMode =Constants.FINGER_MODE
            }else if(device.bluetoothLeDevice.name==Constants.HANDNAME)
            {
                Constants.mMode =Constants.HAND_MODE

            }else{
                Constants.mMode =Constants.FINGER_MODE
            }
            // Notification setup runs on the io scheduler 300 ms after the connection callback,
            // and picks its service and characteristic from the mode just set.
            Observable.timer(300,TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe {
                        if (device != null) {
                            if (Constants.mMode == Constants.FINGER_MODE) {
                                BleHelpUtils.bleNotifyFingerMode(device, BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID)
                            } else if (Constants.mMode == Constants.HAND_MODE) {
                                BleHelpUtils.bleHandMode(device, BleHelpUtils.HAND_SERVICE_UUID, BleHelpUtils.HAND_CHAR_UUID)
                            }else
                            {//其他手表默认为指环
                                BleHelpUtils.bleNotifyFingerMode(device, BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID)
                            }
                        }
                    }
        }
    }

    private fun sendBleConn(connected: Boolean){
        // The shared flag is updated before posting, so subscribers that read Constants.isbleconn
        // see the new state.
        Constants.isbleconn=connected
        EventBus.getDefault().post(  BleConnEvent(connected))
    }

    var mac: String = ""
    var usercode: String = ""

    override fun onBind(intent: Intent): IBinder {
        return BleBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // A missing key falls back to the empty string, which skips connecting.
        mac = SpUtils[this, SpUtils.DEVICE_MAC, ""] as String
        usercode = SpUtils[this, SpUtils.USER_CODE, ""] as String
        if (mac.length == 0) {
            // no saved device, nothing to connect
        }else{
            toconnet()
        }

    }

    private fun  toconnet(){
        ViseBle.getInstance().clear()

        ViseBle.getInstance().connectByMac(mac, object : IConnectCallback {
            override fun onConnectFailure(exception: BleException?) {
                Log.d(TAG, "blefailure"+BleExceptionCode.CONNECT_ERR+"   "+exception?.code)
                // Codes are compared as strings. A null exception becomes null and so never
                // matches, which leaves the service unconnected with no retry. On a match, it
                // reports disconnected and calls toconnet again at once, with no delay or attempt
                // limit.
                if(exception?.code.toString()==BleExceptionCode.CONNECT_ERR.toString()){
                    if (mac.length == 0) {
                        // no saved device, or the service is gone: stop retrying
                    }else{
                        Log.d(TAG, "-------")
                        sendBleConn(false)
                        toconnet()
                    }
                }
            }

            override fun onConnectSuccess(bluetoothLeDeviceStore: DeviceMirror) {
                Log.d(TAG, "onConnectSuccess")
                towork(bluetoothLeDeviceStore)


            }

            override fun onDisconnect(isActive: Boolean) {
                sendBleConn(false)
                Log.d(TAG,"bleconnfalse")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG,"serviceDestory")
        mac = ""
        ViseBle.getInstance().disconnect()
    }
    fun writetreshold(){
        if (mdeviceMirror != null) {
            // Six fixed bytes are followed by a checksum byte: the low 8 bits of the sum of the
            // first six taken as signed values, so -1+1+80+50+100-56 = 174. The infix and applies
            // after the additions.
            val bytes = byteArrayOf(0xff.toByte(),1,80,50,100,200.toByte(),
            (0xff.toByte() + 1 + 80+50+100+200.toByte() and 0xff).toByte()
            )
            Log.d(TAG, Arrays.toString(bytes))
            BleHelpUtils.bleWriteData(mdeviceMirror!!, bytes, BleHelpUtils.THRESHOLD_SERVICE_UUID, BleHelpUtils.THRESHOLD_CHAR_UUID)
        }
    }

    fun readtreshold() {
        if (mdeviceMirror != null) {
            BleHelpUtils.bleReadData(mdeviceMirror!!, BleHelpUtils.THRESHOLD_SERVICE_UUID, BleHelpUtils.THRESHOLD_CHAR_UUID)
        }
    }
    /**
     * Returned from onBind so that a bound client can call getService and reach readtreshold and
     * writetreshold on this instance.
     */
    inner class BleBinder : Binder() {
        fun getService(): BleService {
            return this@BleService
        }

    }

}
