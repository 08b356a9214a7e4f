package com.tallerel.maxcoil.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.tallerel.maxcoil.util.Constants;

import java.util.UUID;

/**
 * Holds the GATT link to the bed. It connects to an address, discovers the device's services,
 * keeps the send characteristic and writes commands to it. Link changes go out as local
 * broadcasts: connected, ready (send characteristic found) and disconnected.
 */
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.tallerel.maxcoil.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_READY = "com.tallerel.maxcoil.ACTION_GATT_READY";
    public static final String ACTION_GATT_DISCONNECTED = "com.tallerel.maxcoil.ACTION_GATT_DISCONNECTED";

    //true from the connection until the device's services are discovered
    public boolean isDiscoverying;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mSendCharacteristic;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Set before the call: the answer may come before discoverServices returns.
                isDiscoverying = true;
                if (!gatt.discoverServices()) {
                    isDiscoverying = false;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isDiscoverying = false;
                mSendCharacteristic = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            isDiscoverying = false;
            UUID sendUuid = UUID.fromString(Constants.UUID_SEND_CHARACTERISTIC);
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(sendUuid);
                if (characteristic != null) {
                    mSendCharacteristic = characteristic;
                    broadcastUpdate(ACTION_GATT_READY);
                    return;
                }
            }
        }
    };

    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    //connects to the device at the given address, dropping any earlier link
    public void connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            return;
        }
        close();
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mSendCharacteristic = null;
    }

    //writes the bytes to the send characteristic; false while it is not found
    public boolean writeCharacteristic(byte[] value) {
        if (mBluetoothGatt == null || mSendCharacteristic == null) {
            return false;
        }
        mSendCharacteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(mSendCharacteristic);
    }
}
