package com.evronia.iwatch.mvp.model.bean

import java.io.Serializable

//实时测量数到的一些数据
data class RealTimeDataBean(val pr: Int?, val spo: Int?, val pi: Int?, val rp: Int?):Serializable
