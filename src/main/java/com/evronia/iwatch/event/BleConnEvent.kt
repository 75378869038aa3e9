/*
 * Event value carrying only whether a BLE connection is up.
 */
package com.evronia.iwatch.event

data class BleConnEvent(val connected: Boolean)
