/*
 * Robolectric tests of MainActivity with the Bed fixture. They check that the pager shows the
 * massage screen, that a full link saves the address and writes commands as bytes in order, and
 * that a saved address waits for the Bluetooth permission before any GATT is opened. Each test has
 * a fresh Bed and reads the same preference file the activity writes.
 */
package com.tallerel.maxcoil.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.tallerel.maxcoil.Bed;
import com.tallerel.maxcoil.R;
import com.tallerel.maxcoil.fragment.BedMassageFragment;
import com.tallerel.maxcoil.util.App;
import com.tallerel.maxcoil.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Bed bed = new Bed();
    private final SharedPreferences pres = Bed.context().getSharedPreferences(Constants.CONFIG_FILE_NAME, Context.MODE_PRIVATE);

    @Test
    public void startShowsTheMassageScreenInThePager() {
        // No address and no saved one, so no connection is attempted and only the screen is
        // checked.
        MainActivity activity = bed.start(null, true);
        assertTrue(activity.getApplication() instanceof App);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof BedMassageFragment);
        assertTrue(activity.mPager.findViewById(R.id.bedStart).isShown());
    }

    @Test
    public void theLinkWritesEachCommandToTheSendCharacteristicMostSignificantByteFirst() {
        MainActivity activity = bed.startLinked();
        assertTrue(activity.ismConnected() && activity.isInit());
        // Saved by the activity's receiver when the connected broadcast arrived.
        assertEquals(Bed.ADDRESS, pres.getString(Constants.LAST_CONNECTED_ADDRESS, null));

        bed.release(R.id.bedStart);
        // The start press writes three commands. The last one is also read as raw bytes from the
        // first GATT, which confirms the most-significant-first order of sendSingleMessage.
        assertEquals(asList("10000021", "10000011", "11000011"), bed.sent);
        assertArrayEquals(new byte[]{0x11, 0, 0, 0x11},
                shadowOf(shadowOf(bed.device).getBluetoothGatts().get(0)).getLatestWrittenBytes());
    }

    @Test
    public void theSavedAddressIsUsedOnceBluetoothIsAllowed() {
        pres.edit().putString(Constants.LAST_CONNECTED_ADDRESS, Bed.ADDRESS).commit();
        // The permission is not granted, so the activity asks for it instead of connecting.
        MainActivity activity = bed.start(null, false);
        assertEquals(Bed.ADDRESS, ((App) activity.getApplication()).getConnectedAddress());
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No GATT exists yet, because autoConnectedBluetooth returned before connect.
        assertTrue(shadowOf(bed.device).getBluetoothGatts().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Granting first and then passing request code 1, which is REQUEST_BLUETOOTH_CONNECT,
        // mimics the user accepting the system dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The retry opened exactly one GATT to the saved address.
        assertEquals(1, shadowOf(bed.device).getBluetoothGatts().size());
    }
}
