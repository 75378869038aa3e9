// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.model;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
    private final BluetoothDevice device;

    public BluetoothLeDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The device's name as android.bluetooth knows it (needs BLUETOOTH_CONNECT on API 31+). */
    public String getName() {
        return device.getName();
    }
}
