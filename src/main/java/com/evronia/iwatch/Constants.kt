/*
 * Holds process-wide mode codes, device name strings, connection state and SPO/PR/RP/PI limits;
 * every var is shared mutable state any caller can overwrite.
 */
package com.evronia.iwatch

class Constants private constructor() {
    companion object {
        val WATCH_MODE = 0 //手表
        val FINGER_MODE = 1//脉氧指夹
        val HAND_MODE = 2 //手持血氧

        val FINGERNAME = "FSRK-"//脉氧指夹测量名称
        val HANDNAME = "Oximeter PRO"//手持血氧
        /**
         * -1 matches none of the mode codes 0, 1 and 2, so it means no mode chosen yet.
         */
        var mMode = -1 //连接模式
        var isbleconn = false //连接状态
        /**
         * 血氧和心率阈值
         */
        val DEFAULT_MAX_SPO = 127
        val DEFAULT_MAX_PR = 250
        val DEFAULT_MAX_RP = 80
        val DEFAULT_MAX_PI = 30
        var THRESHOLD_MAX_SPO = 100 //血氧下限
        var THRESHOLD_MAX_PR = 250 //心率上限
        var THRESHOLD_MAX_RP = 40  //呼吸下限
        var THRESHOLD_MAX_PI = 30 //血流指数下限
    }
}
