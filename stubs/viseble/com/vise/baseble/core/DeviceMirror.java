// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vise.baseble.ViseBle;
import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.common.BleExceptionCode;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The link to one device: connects through BluetoothDevice.connectGatt (with the config's timeout
 * and retries) and runs the bound channels' reads, writes and notifications.
 * Connection results reach the IConnectCallback on the main looper; channel results and
 * notifications are passed on in the thread android.bluetooth calls back on.
 */
public class DeviceMirror {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothLeDevice bluetoothLeDevice;
    /** Bound channels by key, and the latest bound channel and its callback by property type. */
    private final Map<String, BluetoothGattChannel> channels = new ConcurrentHashMap<>();
    private final Map<PropertyType, BluetoothGattChannel> boundChannels = new ConcurrentHashMap<>();
    private final Map<PropertyType, IBleCallback> boundCallbacks = new ConcurrentHashMap<>();
    private final Map<String, IBleCallback> notifyListeners = new ConcurrentHashMap<>();

    private Context context;
    private IConnectCallback connectCallback;
    private BluetoothGatt gatt;
    private boolean connecting;
    private boolean connected;
    private int retriesLeft;

    private final Runnable timeout = this::attemptFailed;
    private final Runnable retry = this::attempt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> connectionStateChanged(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> servicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            report(PropertyType.PROPERTY_WRITE, c, c.getValue(), status);
        }

        // API 33+ calls this form only; older versions call the one below.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            report(PropertyType.PROPERTY_READ, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            report(PropertyType.PROPERTY_READ, c, c.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean indication = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            report(indication ? PropertyType.PROPERTY_INDICATE : PropertyType.PROPERTY_NOTIFY,
                    d.getCharacteristic(), d.getValue(), status);
        }

        // API 33+ calls this form only; older versions call the one below. Neither calls the
        // other here, so each notification is passed on once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            notifyChanged(c, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            notifyChanged(c, c.getValue());
        }
    };

    public DeviceMirror(BluetoothLeDevice bluetoothLeDevice) {
        this.bluetoothLeDevice = bluetoothLeDevice;
    }

    public BluetoothLeDevice getBluetoothLeDevice() {
        return bluetoothLeDevice;
    }

    /** The gatt of the latest connect attempt. */
    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    /** Called by ViseBle.connectByMac. */
    public void connect(Context context, IConnectCallback connectCallback) {
        this.context = context;
        this.connectCallback = connectCallback;
        retriesLeft = ViseBle.config().getConnectRetryCount();
        attempt();
    }

    private void attempt() {
        connecting = true;
        gatt = bluetoothLeDevice.getDevice().connectGatt(context, false, gattCallback);
        handler.postDelayed(timeout, ViseBle.config().getConnectTimeout());
    }

    private void attemptFailed() {
        handler.removeCallbacks(timeout);
        connecting = false;
        gatt.disconnect();
        gatt.close();
        if (retriesLeft > 0) {
            retriesLeft--;
            handler.postDelayed(retry, ViseBle.config().getConnectRetryInterval());
        } else {
            connectCallback.onConnectFailure(new BleException(BleExceptionCode.CONNECT_ERR));
        }
    }

    private void connectionStateChanged(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            return;
        }
        if (connecting) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    attemptFailed();
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                attemptFailed();
            }
        } else if (connected && newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            g.close();
            connectCallback.onDisconnect(false);
        }
    }

    private void servicesDiscovered(BluetoothGatt g, int status) {
        if (g != gatt || !connecting) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            attemptFailed();
            return;
        }
        handler.removeCallbacks(timeout);
        connecting = false;
        connected = true;
        connectCallback.onConnectSuccess(this);
    }

    /** Called by ViseBle.disconnect: ends the link; a connected one reports onDisconnect(true). */
    public void disconnect() {
        boolean wasConnected = connected;
        close();
        if (wasConnected) {
            handler.post(() -> connectCallback.onDisconnect(true));
        }
    }

    /** Called by ViseBle.clear: ends the link or pending attempt without reporting anything. */
    public void close() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(retry);
        connecting = false;
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        clear();
    }

    /**
     * Makes the channel the one used by registerNotify / writeData / readData for its property
     * type; its callback gets those results. Fails at once if the gatt has no such characteristic.
     */
    public void bindChannel(IBleCallback bleCallback, BluetoothGattChannel channel) {
        if (channel.characteristic == null) {
            bleCallback.onFailure(new BleException(BleExceptionCode.GATT_ERR));
            return;
        }
        channels.put(channel.getGattInfoKey(), channel);
        boundChannels.put(channel.propertyType, channel);
        boundCallbacks.put(channel.propertyType, bleCallback);
    }

    /**
     * Turns on notifications (or indications) of the bound notify (or indicate) channel, and
     * writes the enable value to its descriptor when the channel names one.
     */
    public void registerNotify(boolean isIndication) {
        PropertyType type = isIndication ? PropertyType.PROPERTY_INDICATE : PropertyType.PROPERTY_NOTIFY;
        BluetoothGattChannel channel = boundChannels.get(type);
        if (channel == null) {
            return;
        }
        boolean ok = channel.gatt.setCharacteristicNotification(channel.characteristic, true);
        if (ok && channel.descriptorUUID != null) {
            BluetoothGattDescriptor descriptor = channel.characteristic.getDescriptor(channel.descriptorUUID);
            ok = descriptor != null;
            if (ok) {
                descriptor.setValue(isIndication
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = channel.gatt.writeDescriptor(descriptor);
            }
        }
        if (!ok) {
            boundCallbacks.get(type).onFailure(new BleException(BleExceptionCode.GATT_ERR));
        }
    }

    /** Each change of the characteristic of the bound channel with this key reaches the listener. */
    public void setNotifyListener(String key, IBleCallback bleCallback) {
        notifyListeners.put(key, bleCallback);
    }

    /** Writes to the bound write channel's characteristic. */
    public void writeData(byte[] data) {
        BluetoothGattChannel channel = boundChannels.get(PropertyType.PROPERTY_WRITE);
        if (channel == null) {
            return;
        }
        channel.characteristic.setValue(data);
        if (!channel.gatt.writeCharacteristic(channel.characteristic)) {
            boundCallbacks.get(PropertyType.PROPERTY_WRITE).onFailure(new BleException(BleExceptionCode.GATT_ERR));
        }
    }

    /** Reads the bound read channel's characteristic. */
    public void readData() {
        BluetoothGattChannel channel = boundChannels.get(PropertyType.PROPERTY_READ);
        if (channel == null) {
            return;
        }
        if (!channel.gatt.readCharacteristic(channel.characteristic)) {
            boundCallbacks.get(PropertyType.PROPERTY_READ).onFailure(new BleException(BleExceptionCode.GATT_ERR));
        }
    }

    /** Forgets all bound channels and notify listeners. */
    public void clear() {
        channels.clear();
        boundChannels.clear();
        boundCallbacks.clear();
        notifyListeners.clear();
    }

    private void report(PropertyType type, BluetoothGattCharacteristic c, byte[] value, int status) {
        BluetoothGattChannel channel = boundChannels.get(type);
        IBleCallback callback = boundCallbacks.get(type);
        if (channel == null || callback == null || !channel.matches(c)) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(value, channel, bluetoothLeDevice);
        } else {
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR));
        }
    }

    private void notifyChanged(BluetoothGattCharacteristic c, byte[] value) {
        for (Map.Entry<String, IBleCallback> entry : notifyListeners.entrySet()) {
            BluetoothGattChannel channel = channels.get(entry.getKey());
            if (channel != null && channel.matches(c)) {
                entry.getValue().onSuccess(value, channel, bluetoothLeDevice);
            }
        }
    }
}
