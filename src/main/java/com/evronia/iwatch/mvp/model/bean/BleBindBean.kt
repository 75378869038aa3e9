package com.evronia.iwatch.mvp.model.bean

import java.io.Serializable

//绑定使用的一些信息
data class BleBindBean(val name: String?, val mac: String, val type: Int) : Serializable
