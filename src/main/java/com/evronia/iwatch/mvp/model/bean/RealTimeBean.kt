package com.evronia.iwatch.mvp.model.bean

import java.io.Serializable

//实时测试时候的数据参数
// 用于实时曲线的数据
data class RealTimeBean(val ppgdata: ByteArray, val rpdata: ByteArray, val g1819: Int):Serializable
