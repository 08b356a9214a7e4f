/*
 * Test fixture that plays the bed and drives MainActivity. The constructor installs a connection
 * interceptor on the shadowed device, so each GATT opened to ADDRESS can discover the send
 * characteristic, and every value set on it lands in sent. start binds a real BluetoothLeService
 * instance to the launched activity, and connect replays a state change from the bed. touch,
 * release and image let tests press views and read the drawable shown. Each step ends with idle so
 * that queued broadcasts and callbacks arrive before a test asserts.
 */
package com.tallerel.maxcoil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tallerel.maxcoil.activity.MainActivity;
import com.tallerel.maxcoil.service.BluetoothLeService;
import com.tallerel.maxcoil.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The bed for the tests, played by Robolectric's Bluetooth shadows: each GATT link to it offers a
 * service with the send characteristic, which records every command written to it as hex.
 */
public class Bed {
    /**
     * The address tests pass to start, so the activity connects to the shadowed device below.
     */
    public static final String ADDRESS = "00:11:22:33:AA:BB";

    /**
     * One entry per write, for example bytes {0x11, 0, 0, 0x11} become "11000011".
     */
    public final List<String> sent = new ArrayList<>();
    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    /**
     * Set by start; touch, release and image read it, so start must run first.
     */
    public MainActivity activity;

    public Bed() {
        final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_SEND_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                StringBuilder hex = new StringBuilder();
                for (byte b : value) {
                    // A negative byte still gives two digits, such as "f0", because %x formats a
                    // Byte as an unsigned value.
                    hex.append(String.format("%02x", b));
                }
                sent.add(hex.toString());
                // The value is recorded before it is stored, so sent shows what the service set
                // even if the GATT write then fails.
                return super.setValue(value);
            }
        });
        // Runs for every new GATT, which makes the service visible to the discovery the service
        // starts after connecting.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    //starts the app as the launcher would; the host binds it to a running BluetoothLeService
    public MainActivity start(String address, boolean allowBluetooth) {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        if (allowBluetooth) {
            // Without this grant the activity asks for the permission instead of connecting.
            host.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // The service is created directly, and the host hands out its LocalBinder to any
        // bindService call naming this component.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        host.setComponentNameAndServiceForBindService(
                new ComponentName(context(), BluetoothLeService.class), service.onBind(null));
        Intent intent = new Intent(context(), MainActivity.class).putExtra(Constants.EXTRAS_DEVICE_ADDRESS, address);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Delivers the queued service connection, which starts the connection attempt to the
        // address.
        idle();
        return activity;
    }

    //the bed answers the link, after which the service finds the send characteristic
    public void connect(int state) {
        // Reports the state to the device's GATT callbacks; with STATE_CONNECTED the service
        // starts discovery and then finds the characteristic.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
        idle();
    }

    public MainActivity startLinked() {
        start(ADDRESS, true);
        connect(BluetoothProfile.STATE_CONNECTED);
        return activity;
    }

    public void touch(int id, int action, float x) {
        // Down time and event time are 0, y is 1, and x decides whether the touch falls inside the
        // view.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    public void release(int id) {
        touch(id, MotionEvent.ACTION_UP, 1);
    }

    public int image(int id) {
        // Gives the resource id the drawable was created from, so tests can compare it with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static void idle() {
        // Robolectric queues main-looper work instead of running it, so this runs everything
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
