/*
 * Hosts the control screens and keeps the state of the Bluetooth link for them. onCreate takes the
 * bed's address from the launching intent, or else from the last address saved in preferences. It
 * then registers for the service's local link broadcasts and binds BluetoothLeService. When the
 * binding arrives, autoConnectedBluetooth asks the service to connect. The broadcasts set
 * mConnected and isInit, which the screens read through the getters, and sendSingleMessage packs
 * each command into four bytes for the service to write.
 */
package com.tallerel.maxcoil.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.tallerel.maxcoil.R;
import com.tallerel.maxcoil.fragment.BedMassageFragment;
import com.tallerel.maxcoil.service.BluetoothLeService;
import com.tallerel.maxcoil.util.App;
import com.tallerel.maxcoil.util.Constants;

/**
 * Hosts the control screens in a pager and owns the Bluetooth link: it binds BluetoothLeService,
 * connects it to the bed's address and sends each command through it.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Passed with the permission request and matched in onRequestPermissionsResult, so only this
     * request's answer retries the connection.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 1;

    /**
     * Public so that screens and tests can reach the pager directly.
     */
    public ViewPager mPager;

    private App app;
    private SharedPreferences pres;
    /**
     * Null until the binding arrives, and null again after a service disconnect or onDestroy;
     * every user checks for null before calling it.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * True between the connected and disconnected broadcasts, even before the send characteristic
     * is found.
     */
    private boolean mConnected;
    /**
     * True only after the ready broadcast, which means the send characteristic was found; a
     * disconnect clears it together with mConnected.
     */
    private boolean isInit;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and its onBind returns its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // This is the first point at which the service exists, so the first connection attempt
            // starts here.
            autoConnectedBluetooth();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                // Saved on each connection so that a later start without an address extra reuses
                // it; commit writes synchronously.
                pres.edit().putString(Constants.LAST_CONNECTED_ADDRESS, app.getConnectedAddress()).commit();
            } else if (BluetoothLeService.ACTION_GATT_READY.equals(action)) {
                isInit = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                isInit = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (App) getApplication();
        pres = getSharedPreferences(Constants.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        // Feedback is off when the setting was never saved.
        app.setFeedBack(pres.getBoolean(Constants.IS_FEED_BACK, false));
        String address = getIntent().getStringExtra(Constants.EXTRAS_DEVICE_ADDRESS);
        // Both the extra and the saved address may be absent; the address then stays null and
        // autoConnectedBluetooth does nothing.
        if (address == null) {
            address = pres.getString(Constants.LAST_CONNECTED_ADDRESS, null);
        }
        app.setConnectedAddress(address);

        mPager = findViewById(R.id.pager);
        // There is always exactly one page. FragmentPagerAdapter calls getItem only when no
        // fragment is already stored for that position.
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new BedMassageFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_READY);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, filter);
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
        // Unbinding lets the service's onUnbind close the GATT link.
        unbindService(mServiceConnection);
        // onServiceDisconnected is not called after unbindService, so the reference is cleared
        // here.
        mBluetoothLeService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The connection is retried only when the first permission was granted; a denial leaves
        // the link down.
        if (requestCode == REQUEST_BLUETOOTH_CONNECT && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            autoConnectedBluetooth();
        }
    }

    public BluetoothLeService getmBluetoothLeService() {
        return mBluetoothLeService;
    }

    public boolean ismConnected() {
        return mConnected;
    }

    public boolean isInit() {
        return isInit;
    }

    //connects again to the kept address when the link is down
    public void autoConnectedBluetooth() {
        String address = app.getConnectedAddress();
        // Nothing to do when a link is already up, the service is not bound yet, or no address is
        // known.
        if (mConnected || mBluetoothLeService == null || address == null) {
            return;
        }
        // From Android 12 on, BLUETOOTH_CONNECT is a runtime permission. Without it the method
        // asks for the permission and returns, and the result callback calls it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
            return;
        }
        // The service's connect closes any earlier GATT before it opens a new one.
        mBluetoothLeService.connect(address);
    }

    //writes the command as its four bytes, most significant first; the service drops it while the link is not ready
    public void sendSingleMessage(long message) {
        // A command sent before the binding arrives is dropped without notice.
        if (mBluetoothLeService == null) {
            return;
        }
        byte[] value = new byte[4];
        for (int i = 0; i < 4; i++) {
            // For example, 0x11000011 shifts by 24, 16, 8 and 0 to give {0x11, 0x00, 0x00, 0x11}.
            // Any bits of the long above the low 32 are cut off by the cast.
            value[i] = (byte) (message >> (8 * (3 - i)));
        }
        // The boolean result is ignored, so a command written while the link is down is simply
        // lost.
        mBluetoothLeService.writeCharacteristic(value);
    }

    /**
     * Vibrates for 50 ms; callers decide whether the feedback setting allows it.
     */
    public void vibrate() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    }
}
