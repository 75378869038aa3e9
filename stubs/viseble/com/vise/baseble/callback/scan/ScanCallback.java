// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.callback.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;

/**
 * One scan on the adapter's BluetoothLeScanner. Results reach the IScanCallback on the main
 * looper.
 */
public class ScanCallback {
    private final IScanCallback scanCallback;
    private final BluetoothLeDeviceStore store = new BluetoothLeDeviceStore();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private boolean scanning;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothLeDevice device = new BluetoothLeDevice(result.getDevice());
            handler.post(() -> {
                store.addDevice(device);
                scanCallback.onDeviceFound(device);
            });
        }
    };

    private final Runnable timeout = this::timedOut;

    public ScanCallback(IScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Called by ViseBle.startScan. A positive scanTimeout (ms) ends the scan with onScanTimeout. */
    public void start(BluetoothLeScanner scanner, int scanTimeout) {
        this.scanner = scanner;
        scanning = true;
        if (scanTimeout > 0) {
            handler.postDelayed(timeout, scanTimeout);
        }
        scanner.startScan(leCallback);
    }

    /** Called by ViseBle.stopScan; ends with onScanFinish and the devices found. */
    public void stop() {
        handler.removeCallbacks(timeout);
        scanning = false;
        scanner.stopScan(leCallback);
        handler.post(() -> scanCallback.onScanFinish(store));
    }

    private void timedOut() {
        scanning = false;
        scanner.stopScan(leCallback);
        scanCallback.onScanTimeout();
    }
}
