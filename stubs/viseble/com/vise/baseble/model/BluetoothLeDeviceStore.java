// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The devices one scan found, one per address, in the order first seen. */
public class BluetoothLeDeviceStore {
    private final Map<String, BluetoothLeDevice> devices = new LinkedHashMap<>();

    public void addDevice(BluetoothLeDevice bluetoothLeDevice) {
        devices.put(bluetoothLeDevice.getDevice().getAddress(), bluetoothLeDevice);
    }
}
