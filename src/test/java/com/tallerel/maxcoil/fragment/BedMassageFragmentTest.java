/*
 * Drives the massage screen through Bed and judges each control by the hex commands recorded on
 * the send characteristic. The tests cover restored levels, start, the timer cycle, stop, the seek
 * bars, press feedback, and presses while discovery runs or the link is down. Levels are seeded
 * into the preferences the screen reads before startLinked, so the screen loads them when it is
 * created. Each test builds its own Bed, so sent starts empty.
 */
package com.tallerel.maxcoil.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.tallerel.maxcoil.Bed;
import com.tallerel.maxcoil.R;
import com.tallerel.maxcoil.activity.MainActivity;
import com.tallerel.maxcoil.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BedMassageFragmentTest {
    private final Bed bed = new Bed();
    private final SharedPreferences pres = Bed.context().getSharedPreferences(Constants.CONFIG_FILE_NAME, Context.MODE_PRIVATE);

    private void saveLevels(int wave, int head, int foot) {
        pres.edit().putInt(Constants.MAS_WAVE, wave).putInt(Constants.MAS_HEAD_INTENSITY, head)
                .putInt(Constants.MAS_FOOT_INTENSITY, foot).commit();
    }

    private SeekBar bar(int id) {
        // Looked up through the activity, so startLinked must have run first.
        return bed.activity.findViewById(id);
    }

    @Test
    public void restoringTheSavedLevelsSendsNothing() {
        saveLevels(30, 50, 70);
        bed.startLinked();
        // The screen builds its view again with the link ready, as when the pager brings it back.
        FragmentManager fm = bed.activity.getSupportFragmentManager();
        Fragment page = fm.getFragments().get(0);
        // Detaching and attaching destroys and rebuilds the fragment's view while keeping its
        // instance; commitNow applies each step at once.
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();

        assertEquals(30, bar(R.id.waveSeekBar).getProgress());
        assertEquals(50, bar(R.id.headIntensitySeekBar).getProgress());
        assertEquals(70, bar(R.id.footIntensitySeekBar).getProgress());
        // Putting the restored progress back must not count as a user change that writes a
        // command.
        assertEquals(Collections.emptyList(), bed.sent);
    }

    @Test
    public void startSendsTheStepOfEachBar() {
        saveLevels(30, 50, 70);
        bed.startLinked();
        bed.release(R.id.bedStart);
        // Compared with the default run in MainActivityTest ("10000021", "10000011", "11000011"),
        // only the last byte changes with the saved levels.
        assertEquals(asList("10000023", "10000015", "11000017"), bed.sent);
    }

    @Test
    public void timerCyclesTenTwentyThirtyAndMarksTheMinute() {
        bed.startLinked();
        // Each row shows the three images after one more timer press; the fourth row repeats the
        // first, so the cycle wraps after three presses.
        int[][] marks = {
                {R.drawable.img_10min_off, R.drawable.img_20min_on, R.drawable.img_30min_on},
                {R.drawable.img_10min_on, R.drawable.img_20min_off, R.drawable.img_30min_on},
                {R.drawable.img_10min_on, R.drawable.img_20min_on, R.drawable.img_30min_off},
                {R.drawable.img_10min_off, R.drawable.img_20min_on, R.drawable.img_30min_on}};
        for (int[] mark : marks) {
            bed.release(R.id.bedTimer);
            assertEquals(mark[0], bed.image(R.id.img10min));
            assertEquals(mark[1], bed.image(R.id.img20min));
            assertEquals(mark[2], bed.image(R.id.img30min));
        }
        // One command per press, and the fourth repeats the first.
        assertEquals(asList("10000030", "10000031", "10000032", "10000030"), bed.sent);
    }

    @Test
    public void stopSendsBothStopsAndClearsTheTimer() {
        bed.startLinked();
        bed.release(R.id.bedTimer);
        bed.release(R.id.bedTimer);
        // Drops the timer writes so that only the stop writes are compared.
        bed.sent.clear();

        bed.release(R.id.bedStop);
        assertEquals(asList("10000010", "11000010"), bed.sent);
        // The 20-minute image is back to its unmarked state after stop, although the second timer
        // press had marked it.
        assertEquals(R.drawable.img_20min_on, bed.image(R.id.img20min));
        bed.release(R.id.bedTimer);
        // Index 2 follows the two stop writes; the next timer press starts the cycle from its
        // first command again.
        assertEquals("10000030", bed.sent.get(2));
    }

    @Test
    public void seekBarsSendAtMultiplesOfTenAndTheStepBetweenAtTheEndsOfADrag() {
        bed.startLinked();
        SeekBar head = bar(R.id.headIntensitySeekBar);
        // Taken from the shadow so that the start and end of a drag can be called directly.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(head).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(head);
        head.setProgress(40);
        head.setProgress(47);
        listener.onStopTrackingTouch(head);
        listener.onStartTrackingTouch(head);
        bar(R.id.footIntensitySeekBar).setProgress(60);
        bar(R.id.waveSeekBar).setProgress(20);

        // Writes are expected only at these moments, not for every progress change: three for the
        // head bar, then one for foot at 60 and one for wave at 20.
        assertEquals(asList("10000014", "10000014", "10000014", "11000016", "10000022"), bed.sent);
        // 47 is saved even though no write used it; 10 is only the default for a missing key.
        assertEquals(47, pres.getInt(Constants.MAS_HEAD_INTENSITY, 10));
    }

    @Test
    public void aPressShowsItsImageVibratesAndKeepsTheDragFromThePager() {
        pres.edit().putBoolean(Constants.IS_FEED_BACK, true).commit();
        MainActivity activity = bed.startLinked();
        // The down press shows the pressed image and vibrates because feedback was switched on.
        bed.touch(R.id.bedStart, MotionEvent.ACTION_DOWN, 1);
        assertEquals(R.drawable.btn_start_off, bed.image(R.id.bedStart));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Moving to x = -5 leaves the view, so the released image returns and nothing is sent.
        bed.touch(R.id.bedStart, MotionEvent.ACTION_MOVE, -5);
        assertEquals(R.drawable.btn_start_on, bed.image(R.id.bedStart));
        // Read by reflection because ViewGroup has no public getter for this flag.
        int flags = ReflectionHelpers.getField(activity.mPager, "mGroupFlags");
        assertNotEquals(0, flags & 0x80000); // FLAG_DISALLOW_INTERCEPT
        assertEquals(Collections.emptyList(), bed.sent);
    }

    @Test
    public void whileDiscoveringOrUnlinkedOnlyTheReleaseIsHandled() {
        pres.edit().putBoolean(Constants.IS_FEED_BACK, true).commit();
        MainActivity activity = bed.startLinked();
        // Set directly to mimic a discovery still in progress while the link is otherwise ready.
        activity.getmBluetoothLeService().isDiscoverying = true;
        bed.release(R.id.bedTimer);
        // The release during discovery leaves the 10-minute image unchanged.
        assertEquals(R.drawable.img_10min_on, bed.image(R.id.img10min));

        activity.getmBluetoothLeService().isDiscoverying = false;
        // The disconnect broadcast clears mConnected and isInit, and the service drops its send
        // characteristic.
        bed.connect(BluetoothProfile.STATE_DISCONNECTED);
        bed.touch(R.id.bedTimer, MotionEvent.ACTION_DOWN, 1);
        // While unlinked the down press shows no pressed image and does not vibrate.
        assertEquals(R.drawable.btn_timer_on, bed.image(R.id.bedTimer));
        assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The press asked for the link again.
        assertEquals(2, shadowOf(bed.device).getBluetoothGatts().size());
        bed.release(R.id.bedTimer);
        // The release still moves the timer mark, yet nothing is recorded: the service refuses the
        // write before it sets any value, because its characteristic was cleared.
        assertEquals(R.drawable.img_10min_off, bed.image(R.id.img10min));
        assertEquals(Collections.emptyList(), bed.sent);
    }
}
