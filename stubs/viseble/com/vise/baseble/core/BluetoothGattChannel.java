// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.vise.baseble.common.PropertyType;

import java.util.UUID;

/** One characteristic of a connected gatt, and what is done with it. */
public class BluetoothGattChannel {
    final BluetoothGatt gatt;
    final PropertyType propertyType;
    final UUID serviceUUID;
    final UUID characteristicUUID;
    final UUID descriptorUUID;
    /** Looked up when built; null when the gatt has no such service or characteristic. */
    final BluetoothGattCharacteristic characteristic;

    private BluetoothGattChannel(Builder builder) {
        gatt = builder.gatt;
        propertyType = builder.propertyType;
        serviceUUID = builder.serviceUUID;
        characteristicUUID = builder.characteristicUUID;
        descriptorUUID = builder.descriptorUUID;
        BluetoothGattService service = gatt.getService(serviceUUID);
        characteristic = service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    /** Names the channel: property type, service, characteristic and descriptor. */
    public String getGattInfoKey() {
        return propertyType + "|" + serviceUUID + "|" + characteristicUUID + "|" + descriptorUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    boolean matches(BluetoothGattCharacteristic c) {
        return c.getUuid().equals(characteristicUUID) && c.getService().getUuid().equals(serviceUUID);
    }

    public static class Builder {
        private BluetoothGatt gatt;
        private PropertyType propertyType;
        private UUID serviceUUID;
        private UUID characteristicUUID;
        private UUID descriptorUUID;

        public Builder setBluetoothGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
            return this;
        }

        public Builder setPropertyType(PropertyType propertyType) {
            this.propertyType = propertyType;
            return this;
        }

        public Builder setServiceUUID(UUID serviceUUID) {
            this.serviceUUID = serviceUUID;
            return this;
        }

        public Builder setCharacteristicUUID(UUID characteristicUUID) {
            this.characteristicUUID = characteristicUUID;
            return this;
        }

        /** The descriptor registerNotify writes; null for none. */
        public Builder setDescriptorUUID(UUID descriptorUUID) {
            this.descriptorUUID = descriptorUUID;
            return this;
        }

        public BluetoothGattChannel builder() {
            return new BluetoothGattChannel(this);
        }
    }
}
