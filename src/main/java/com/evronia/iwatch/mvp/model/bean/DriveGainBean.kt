package com.evronia.iwatch.mvp.model.bean

import java.io.Serializable

/**
 * 驱动 增益
 */
data class DriveGainBean(val drive: String, val gain: String, val ppgdata: ByteArray):Serializable
