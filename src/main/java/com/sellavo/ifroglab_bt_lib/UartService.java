/*
 * Runs a bound Android service that links to one Bluetooth LE device and exchanges bytes through a
 * UART-style GATT service, reporting each event as a broadcast intent. A client binds, takes the
 * service from LocalBinder and calls connect, which stores the shared mBluetoothGatt handle;
 * disconnect and writeRXCharacteristic depend on that call having come first. A connection starts
 * service discovery, discovery turns on notifications for the TX characteristic, and each
 * notification is rebroadcast with its bytes. Writes and discovery both look up characteristics
 * through getUartCharacteristic, which broadcasts DEVICE_DOES_NOT_SUPPORT_UART when the UART
 * service or the characteristic is absent.
 */
package com.sellavo.ifroglab_bt_lib;

import android.app.Service;
import android.bluetooth.*;
import android.content.Intent;
import android.os.*;
import java.util.UUID;

public class UartService extends Service {
    /**
     * Receivers tell data broadcasts from the rest by EXTRA_DATA, which carries the raw bytes of a
     * TX notification.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED",
            ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED",
            ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED",
            ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE",
            EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA",
            DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * RX is the characteristic this service writes to and TX the one it listens on; CCCD is the
     * descriptor written to switch TX notifications on.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only by connect, so a second connect replaces the earlier handle for disconnects, writes
     * and lookups.
     */
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts only once connected, and its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            // Looks TX up through the stored handle; a missing service or characteristic stops
            // here after the unsupported broadcast.
            BluetoothGattCharacteristic tx = getUartCharacteristic(TX_CHAR_UUID);
            if (tx != null) {
                // Notifications need both the local flag and the descriptor write to the device;
                // the flag alone does not make the device send.
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic tx) {
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, tx.getValue()));
        }
    };

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Returns false only when connectGatt yields no handle; the link itself completes later in
     * onConnectionStateChange.
     */
    public boolean connect(String address) {
        BluetoothDevice device = getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    /**
     * Returns null after broadcasting DEVICE_DOES_NOT_SUPPORT_UART when discovery has not found
     * the UART service or it lacks the requested characteristic, e.g. for any write made before
     * discovery.
     */
    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        BluetoothGattService uart = mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = uart == null ? null : uart.getCharacteristic(uuid);
        if (characteristic == null) {
            sendBroadcast(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
        }
        return characteristic;
    }

    /**
     * A missing RX characteristic skips the write, and the caller learns of it only through the
     * broadcast.
     */
    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rx = getUartCharacteristic(RX_CHAR_UUID);
        if (rx != null) {
            rx.setValue(value);
            mBluetoothGatt.writeCharacteristic(rx);
        }
    }
}
