// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.scan.ScanCallback;
import com.vise.baseble.common.BleConfig;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.List;

/** Entry point: one config, one instance holding the adapter and the device mirrors it made. */
public class ViseBle {
    private static final BleConfig CONFIG = new BleConfig();
    private static final ViseBle INSTANCE = new ViseBle();

    private final List<DeviceMirror> mirrors = new ArrayList<>();
    private Context context;
    private BluetoothAdapter adapter;

    public static BleConfig config() {
        return CONFIG;
    }

    public static ViseBle getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan(ScanCallback scanCallback) {
        scanCallback.start(adapter.getBluetoothLeScanner(), CONFIG.getScanTimeout());
    }

    public void stopScan(ScanCallback scanCallback) {
        scanCallback.stop();
    }

    public void connectByMac(String mac, IConnectCallback connectCallback) {
        DeviceMirror mirror = new DeviceMirror(new BluetoothLeDevice(adapter.getRemoteDevice(mac)));
        mirrors.add(mirror);
        mirror.connect(context, connectCallback);
    }

    /** Drops every link and pending attempt; a connected one reports onDisconnect(true). */
    public void disconnect() {
        for (DeviceMirror mirror : mirrors) {
            mirror.disconnect();
        }
        mirrors.clear();
    }

    /** Closes every link and pending attempt without reporting anything. */
    public void clear() {
        for (DeviceMirror mirror : mirrors) {
            mirror.close();
        }
        mirrors.clear();
    }
}
