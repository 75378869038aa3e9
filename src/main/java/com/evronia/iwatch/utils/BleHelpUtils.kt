/*
 * Sets up BLE channels on a connected DeviceMirror and turns incoming notification packets into
 * EventBus events. Each public method builds a BluetoothGattChannel for one service and
 * characteristic pair, binds it to the mirror, and then subscribes to notifications, writes, reads
 * or subscribes to indications on that bound channel. The three notify methods treat the second
 * packet byte as a type and post a RealTimeBean, DriveGainBean or RealTimeDataBean, so results
 * reach subscribers through EventBus rather than as return values. The object holds only UUID
 * constants, and all per-connection state lives in the DeviceMirror passed in.
 */
package com.evronia.iwatch.utils

import com.evronia.iwatch.mvp.model.bean.DriveGainBean
import com.evronia.iwatch.mvp.model.bean.RealTimeBean
import com.evronia.iwatch.mvp.model.bean.RealTimeDataBean
import com.vise.baseble.callback.IBleCallback
import com.vise.baseble.common.PropertyType
import com.vise.baseble.core.BluetoothGattChannel
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import com.vise.baseble.model.BluetoothLeDevice
import org.greenrobot.eventbus.EventBus
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

object BleHelpUtils {

    /**
     * Standard Bluetooth client characteristic configuration descriptor UUID. Every channel built
     * here passes it as the descriptor except the finger and hand notify channels, which pass
     * null.
     */
    val CCID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val HE_SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    /**
     * Holds the same value as FINGER_CHAR_UUID, so the characteristic checks in bleNotifyMode and
     * bleNotifyFingerMode accept exactly the same notifications.
     */
    val HE_CHAR_UUID: UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
    //手环服务uuid
    val HAND_SERVICE_UUID: UUID = UUID.fromString("cdeacb80-5235-4c07-8846-93a37ee6b86d")
    //手环char uuid
    val HAND_CHAR_UUID: UUID = UUID.fromString("cdeacb81-5235-4c07-8846-93a37ee6b86d")
    //手环计时uuid
    val HAND_TIME_UUID: UUID = UUID.fromString("cdeacb82-5235-4c07-8846-93a37ee6b86d")
    //阈值服务uuid
    val THRESHOLD_SERVICE_UUID: UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb")
    //阈值char uuid
    val THRESHOLD_CHAR_UUID: UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb")

    /**
     * Same value as FINGER_THRESHOLD_SERVICE_UUID, so both names address one service.
     */
    val FINGER_SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    val FINGER_CHAR_UUID: UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
    val FINGER_THRESHOLD_SERVICE_UUID: UUID =
        UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    val FINGER_THRESHOLD_CHAR_UUID: UUID =
        UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
    private val TAG = "BleHelpUtils"

    /**
     * Subscribes to notifications on the given characteristic and decodes only packets from
     * HE_CHAR_UUID. The channel is bound first because registerNotify and setNotifyListener take
     * no channel argument and act on the one just bound.
     */
    fun bleNotifyMode(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PropertyType.PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(CCID)
            .builder()
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(
                data: ByteArray,
                bluetoothGattChannel: BluetoothGattChannel,
                bluetoothLeDevice: BluetoothLeDevice
            ) {
            }

            override fun onFailure(exception: BleException) {
                // A failed bind clears the mirror. Failures reported later to the notify listener
                // are ignored.
                deviceMirror.clear()
            }
        }, bluetoothGattChannel)
        // false matches the PROPERTY_NOTIFY channel; bleIndicateMode passes true for its
        // PROPERTY_INDICATE channel.
        deviceMirror.registerNotify(false);
        // The listener is registered under the bound channel's gatt info key.
        deviceMirror.setNotifyListener(
            bluetoothGattChannel.getGattInfoKey(), object : IBleCallback {
                override fun onSuccess(
                    data: ByteArray,
                    bluetoothGattChannel: BluetoothGattChannel,
                    bluetoothLeDevice: BluetoothLeDevice
                ) {
                    // Packets from any other characteristic are dropped. The size > 2 guard only
                    // makes sure the type byte and one payload byte exist, so each case checks its
                    // own length before reading.
                    if (bluetoothGattChannel.characteristicUUID.equals(HE_CHAR_UUID)){
                        if (data.size > 2 ){
                            // data[1] selects the packet type
                            when(data[1].toInt()){
                                // data[1] is sign-extended, so type bytes 0x80 and above match
                                // no case and are dropped.
                                4 -> {
                                }
                                // Type 0: bytes 2–11 become the first RealTimeBean array and bytes
                                // 12–16 the second, with 0 as the third argument. A 17-byte packet
                                // is the shortest accepted; a 16-byte one posts nothing.
                                0 -> {
                                    if (data.size >= 17) {
                                        EventBus.getDefault().post(
                                            RealTimeBean(data.copyOfRange(2, 12), data.copyOfRange(12, 17),0)
                                        )
                                    }
                                }
                                // Type 1: bytes 13 and 14 are passed as signed decimal strings, so
                                // 0xC8 becomes "-56", and bytes 2–12 (11 bytes) go along as the
                                // raw array. Fifteen bytes are needed because index 14 is read.
                                1 -> {
                                    if (data.size >= 15) {
                                        EventBus.getDefault().post(
                                            DriveGainBean(data[13].toString(),
                                                data[14].toString(), data.copyOfRange(2, 13))
                                        )
                                    }
                                }
                                // Type 2: bytes 2, 3, 4 and 5 are read unsigned in that order, so
                                // 0xFF gives 255 rather than -1. Any bytes past index 5 are
                                // ignored.
                                2 -> {
                                    if (data.size >= 6) {
                                        EventBus.getDefault().post(
                                            RealTimeDataBean(
                                                data[2].toInt().and(0xFF), data[3].toInt().and(0xFF),
                                                data[4].toInt().and(0xFF),
                                                data[5].toInt().and(0xFF)
                                            )
                                        )
                                    }
                                }
                            }

                        }
                    }
                }
                override fun onFailure(exception: BleException) {
                }
            })
    }

    /**
     * Same bind, register and listen sequence as bleNotifyMode, but with no descriptor UUID and
     * with FINGER_CHAR_UUID as the accepted characteristic. The whole decode sits inside a catch
     * that discards any exception, so a packet that cannot be decoded posts nothing and nothing
     * propagates to the library callback.
     */
    fun bleNotifyFingerMode(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PropertyType.PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(
                data: ByteArray,
                bluetoothGattChannel: BluetoothGattChannel,
                bluetoothLeDevice: BluetoothLeDevice
            ) {
            }

            override fun onFailure(exception: BleException) {
                deviceMirror.clear()
            }
        }, bluetoothGattChannel)
        deviceMirror.registerNotify(false)
        deviceMirror.setNotifyListener(
            bluetoothGattChannel.getGattInfoKey(), object : IBleCallback {
                override fun onSuccess(
                    data: ByteArray,
                    bluetoothGattChannel: BluetoothGattChannel,
                    bluetoothLeDevice: BluetoothLeDevice
                ) {
                    try {
                        if (bluetoothGattChannel.characteristicUUID.equals(FINGER_CHAR_UUID)){
                            if (data.size > 2 ){
                                // As in bleNotifyMode, the signed type byte picks the case, and
                                // type 4 is accepted but posts nothing.
                                when(data[1].toInt()){
                                    4 -> {
                                    }
                                    0 -> {
                                        // There is no length check here; a packet shorter than 19
                                        // bytes throws and is swallowed by the catch, so nothing
                                        // is posted. Both bytes are read unsigned. Example:
                                        // data[17]=1, data[18]=44 gives 1*256+44 = 300.
                                        val heartRate = data[17].toInt().and(0xFF) * 256 + data[18].toInt().and(0xFF)
                                        EventBus.getDefault().post(
                                            RealTimeBean(data.copyOfRange(2, 12), byteArrayOf(0,0,0,0,0),heartRate)
                                        )
                                    }
                                    // Type 1 posts the same values as in bleNotifyMode: signed
                                    // decimal strings from bytes 13 and 14, plus bytes 2–12.
                                    1 -> {
                                        if (data.size > 13) {
                                            EventBus.getDefault().post(
                                                DriveGainBean(data[13].toString(), data[14].toString(), data.copyOfRange(2, 13))
                                            )
                                        }
                                    }
                                    2 -> {
                                        // Type 2 is posted only for packets of exactly 8 bytes,
                                        // and each byte pair is swapped relative to bleNotifyMode.
                                        // Example: bytes 2..5 = 10, 20, 30, 40 yield 20, 10, 40,
                                        // 30.
                                        if (data.size == 8){
                                            EventBus.getDefault().post(
                                                RealTimeDataBean(
                                                    data[3].toInt().and(0xFF), data[2].toInt().and(0xFF),
                                                    (data[5].toInt().and(0xFF) ),data[4].toInt().and(0xFF)
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }catch (e:Exception){

                    }
                }
                override fun onFailure(exception: BleException) {
                }
            })
    }

    //手环
    fun bleHandMode(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        // Hand variant of bleNotifyMode. It uses no descriptor UUID, accepts HAND_CHAR_UUID, and
        // folds byte 7 into the third value of type 2 packets.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PropertyType.PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(
                data: ByteArray,
                bluetoothGattChannel: BluetoothGattChannel,
                bluetoothLeDevice: BluetoothLeDevice
            ) {
            }

            override fun onFailure(exception: BleException) {
                deviceMirror.clear()
            }
        }, bluetoothGattChannel)
        deviceMirror.registerNotify(false);
        deviceMirror.setNotifyListener(
            bluetoothGattChannel.getGattInfoKey(), object : IBleCallback {
                override fun onSuccess(
                    data: ByteArray,
                    bluetoothGattChannel: BluetoothGattChannel,
                    bluetoothLeDevice: BluetoothLeDevice
                ) {
                    // Types 0 and 1 are decoded exactly as in bleNotifyMode.
                    if (bluetoothGattChannel.characteristicUUID.equals(HAND_CHAR_UUID)){
                        if (data.size > 2 ){
                            when(data[1].toInt()){
                                4 -> {
                                }
                                0 -> {
                                    if (data.size >= 17) {
                                        EventBus.getDefault().post(
                                            RealTimeBean(data.copyOfRange(2, 12), data.copyOfRange(12, 17),0)
                                        )
                                    }
                                }
                                1 -> {
                                    if (data.size >= 15) {
                                        EventBus.getDefault().post(
                                            DriveGainBean(data[13].toString(), data[14].toString(), data.copyOfRange(2, 13))
                                        )
                                    }
                                }
                                2 -> {
                                    // Eight bytes are needed because byte 7 is read. The third
                                    // value is byte 4 unsigned plus byte 7 times 250, and byte 7
                                    // is taken signed. Example: byte 4 = 16 and byte 7 = 2 give 16
                                    // + 500 = 516, while byte 7 = 0xFF gives 16 − 250 = −234.
                                    if (data.size >= 8) {
                                        EventBus.getDefault().post(
                                            RealTimeDataBean(
                                                data[2].toInt().and(0xFF), data[3].toInt().and(0xFF),
                                                data[4].toInt().and(0xFF) + (data[7]* 250) ,
                                                data[5].toInt().and(0xFF)
                                            )
                                        )
                                    }
                                }
                            }

                        }
                    }
                }
                override fun onFailure(exception: BleException) {
                }
            })
    }

    // Splits data into packets of at most 20 bytes
    private fun splitPacketFor20Byte(data: ByteArray?): Queue<ByteArray?>? {
        // A null input yields an empty queue, so the function never returns null. The do-while
        // runs at least once, so an empty array yields a queue holding one empty array. Example:
        // 45 bytes give chunks of 20, 20 and 5, queued in that order.
        val buffers: Queue<ByteArray?> =
            LinkedList<ByteArray?>()
        if (data != null) {
            var index = 0
            do {
                // sub copies the whole remainder of data. It is kept only when it already fits in
                // 20 bytes; otherwise a 20-byte slice is copied straight from data at index.
                var sub = ByteArray(data.size - index)
                System.arraycopy(data, index, sub, 0, data.size - index)
                if (sub.size <= 20) {
                    val tag = ByteArray(sub.size)
                    System.arraycopy(sub, 0, tag, 0, sub.size)
                    index += sub.size
                    sub = tag
                } else {
                    val tag = ByteArray(20)
                    System.arraycopy(data, index, tag, 0, 20)
                    index += 20
                    sub = tag
                }
                // Each chunk is queued in order, and index advances by the chunk length, so the
                // loop ends once every byte has been queued.
                buffers.offer(sub)
            } while (index < data.size)
        }
        return buffers
    }

    //写数据
    fun bleWriteData(deviceMirror: DeviceMirror, data: ByteArray, seruuid: UUID, charuuid: UUID) {
        // Builds a write channel, binds it, then writes. writeData takes no channel, so it writes
        // to the channel bound just before. The bind callbacks ignore both success and failure,
        // and data is passed whole rather than split into 20-byte chunks.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PropertyType.PROPERTY_WRITE)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(CCID)
            .builder()
        //与设备关联
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(
                data: ByteArray,
                bluetoothGattChannel: BluetoothGattChannel,
                bluetoothLeDevice: BluetoothLeDevice
            ) {
            }

            override fun onFailure(exception: BleException) {
            }
        }, bluetoothGattChannel)
        deviceMirror.writeData(data);
    }

    //读取数据
    fun bleReadData(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        // Read counterpart of bleWriteData: readData acts on the read channel bound just before.
        // The bound callback's onSuccess is empty, so any data passed to it is dropped.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PropertyType.PROPERTY_READ)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(CCID)
            .builder()
        //与设备关联
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(
                data: ByteArray,
                bluetoothGattChannel: BluetoothGattChannel,
                bluetoothLeDevice: BluetoothLeDevice
            ) {
            }

            override fun onFailure(exception: BleException) {
            }
        }, bluetoothGattChannel)
        deviceMirror.readData();
    }

    //指示数据
    fun bleIndicateMode(deviceMirror: DeviceMirror) {
        // Subscribes to indications on the fixed HE_SERVICE_UUID and HE_CHAR_UUID pair instead of
        // UUIDs from the caller. registerNotify(true) pairs with the PROPERTY_INDICATE channel,
        // and the listener discards every packet and every failure.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PropertyType.PROPERTY_INDICATE)
            .setServiceUUID(HE_SERVICE_UUID)
            .setCharacteristicUUID(HE_CHAR_UUID)
            .setDescriptorUUID(CCID)
            .builder()
        //与设备关联
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(
                data: ByteArray,
                bluetoothGattChannel: BluetoothGattChannel,
                bluetoothLeDevice: BluetoothLeDevice
            ) {
            }

            override fun onFailure(exception: BleException) {
            }
        }, bluetoothGattChannel)
        deviceMirror.registerNotify(true);
        deviceMirror.setNotifyListener(
            bluetoothGattChannel.getGattInfoKey(), object : IBleCallback {
                override fun onSuccess(
                    data: ByteArray,
                    bluetoothGattChannel: BluetoothGattChannel,
                    bluetoothLeDevice: BluetoothLeDevice
                ) {
                }

                override fun onFailure(exception: BleException) {
                }
            })
    }
}
