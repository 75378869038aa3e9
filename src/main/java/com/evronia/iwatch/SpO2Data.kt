/*
 * Holds one reading as six strings, shown by both adapters.
 */
package com.evronia.iwatch

class SpO2Data(
    var CreateDate: String,
    var SpO2: String,
    var Pulse: String,
    var I1: String,
    var I2: String,
    var I3: String
)
