/*
 * Pairs the two sides of BLE binding: the presenter starts and stops scanning and binds a device
 * chosen by list position, while the view receives the device list or an error message with its
 * code.
 */
package com.evronia.iwatch.mvp.contract

import android.content.Context

import com.hazz.kotlinmvp.base.IBaseView
import com.hazz.kotlinmvp.base.IPresenter
import com.evronia.iwatch.mvp.model.bean.BleBindBean

import java.util.ArrayList

interface BleBindContract {
    interface View : IBaseView {

        //当前列表
        fun setBleList(itemlist: ArrayList<BleBindBean>?)

        fun showError(errorMsg: String, errorCode: Int)//显示错误信息

    }

    interface Presenter : IPresenter<View> {
        //开始扫描
        fun startscan()

        //停止扫描
        fun stopscan()

        //设备配对
        fun binddevice(position:Int,context: Context)

    }
}
