/*
 * Lets the user run a bed massage over the activity's Bluetooth connection. Three buttons send
 * start, timer and stop commands, and three seek bars set wave, head intensity and foot intensity.
 * Seek bar positions are restored from shared preferences when the view is created and saved when
 * the user releases a bar. Every command is an int built from a base value plus a step taken from
 * progress / 10, and is passed to MainActivity.sendSingleMessage. The touch listener cycles the
 * timer through the fragment's masTimeStatus field, and it uses the button size measured in a
 * pre-draw listener to tell when a finger has left a button.
 */
package com.tallerel.maxcoil.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tallerel.maxcoil.R;
import com.tallerel.maxcoil.activity.MainActivity;
import com.tallerel.maxcoil.util.App;
import com.tallerel.maxcoil.util.Constants;

public class BedMassageFragment extends Fragment {
    public static final String TAG = BedMassageFragment.class.getSimpleName();

    private ImageButton bedStart;
    private ImageButton bedTimer;
    private ImageButton bedStop;
    private ImageView img10min;
    private ImageView img20min;
    private ImageView img30min;

    /**
     * Timer presses cycle this value 0→1→2→3→1, and stop sets it back to 0. The value decides
     * which code the next timer press sends and which timer image is swapped.
     */
    private int masTimeStatus;//0:stop; 1:10minutes; 2:20minutes; 3:30minutes

    private ImageView bgImgView;

    private SeekBar waveSeekBar;
    private SeekBar headIntensitySeekBar;
    private SeekBar footIntensitySeekBar;
    private MainActivity mainActivity;

    /**
     * These hold the measured size of bedStart and are refreshed before each frame. The same
     * values bound the drag-out check for all three buttons, and they stay 0 until the first
     * pre-draw.
     */
    private int height = 0;
    private int width = 0;

    /**
     * On every touch this is read to decide whether a press should vibrate.
     */
    App app;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_massage, container, false);

        bedStart = view.findViewById(R.id.bedStart);
        bedTimer = view.findViewById(R.id.bedTimer);
        bedStop = view.findViewById(R.id.bedStop);

        img10min = view.findViewById(R.id.img10min);
        img20min = view.findViewById(R.id.img20min);
        img30min = view.findViewById(R.id.img30min);
        bgImgView = view.findViewById(R.id.bgImgView);
        bgImgView.setImageResource(R.drawable.bg_img_view);

        waveSeekBar = view.findViewById(R.id.waveSeekBar);
        headIntensitySeekBar = view.findViewById(R.id.headIntensitySeekBar);
        footIntensitySeekBar = view.findViewById(R.id.footIntensitySeekBar);

        mainActivity = (MainActivity) getActivity();
        SharedPreferences pres = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);

        int progress = pres.getInt(Constants.MAS_WAVE, 10);
        // The seek bar listeners are attached only later, in onActivityCreated, so restoring
        // progress here sends no command.
        waveSeekBar.setProgress(progress);

        progress = pres.getInt(Constants.MAS_HEAD_INTENSITY, 10);
        headIntensitySeekBar.setProgress(progress);

        progress = pres.getInt(Constants.MAS_FOOT_INTENSITY, 10);
        footIntensitySeekBar.setProgress(progress);


        app = (App) getActivity().getApplication();

        ViewTreeObserver vto = bedStart.getViewTreeObserver();
        // Returning true lets drawing go ahead. The listener is never removed, so it runs before
        // every frame.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = bedStart.getMeasuredHeight();
                width = bedStart.getMeasuredWidth();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The listeners are attached here because they need the views that onCreateView looked up.
        super.onActivityCreated(savedInstanceState);

        ButtonListener listener = new ButtonListener();
        bedStart.setOnTouchListener(listener);
        bedTimer.setOnTouchListener(listener);
        bedStop.setOnTouchListener(listener);

        SeekBarChangeListener seekBarChangeListener = new SeekBarChangeListener();
        waveSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        headIntensitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        footIntensitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isFeedBack = app.isFeedBack();
            // While the service is discovering devices, every touch is consumed and nothing else
            // happens.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying) {
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each press first asks the activity to connect.
                mainActivity.autoConnectedBluetooth();
            }

            // When the device is not connected or not initialised, DOWN and MOVE are consumed
            // here. UP still reaches the switch, so a release still restores the image and still
            // calls sendSingleMessage.
            if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
            }

            // All three buttons follow one pattern. DOWN shows the _off image and vibrates if
            // feedback is on. MOVE stops the pager from taking the gesture and restores the image
            // once the finger leaves the width×height box. UP performs the action and restores the
            // image.
            switch (v.getId()) {
                case R.id.bedStart:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The step is progress / 10, added to the base code minus 1. For example,
                        // wave progress 30 gives step 3, so 0x10000021 + 3 - 1 = 0x10000023.
                        int progress = waveSeekBar.getProgress() / 10;
                        // With progress below 10 the step is 0, so the code falls below the base,
                        // for example 0x10000021 + 0 - 1 = 0x10000020.
                        mainActivity.sendSingleMessage(0x10000021 + progress - 1);
                        progress = headIntensitySeekBar.getProgress() / 10;
                        // Head and foot use the same step rule, with bases 0x10000011 and
                        // 0x11000011.
                        mainActivity.sendSingleMessage(0x10000011 + progress - 1);
                        progress = footIntensitySeekBar.getProgress() / 10;
                        mainActivity.sendSingleMessage(0x11000011 + progress - 1);
                        bedStart.setImageResource(R.drawable.btn_start_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        bedStart.setImageResource(R.drawable.btn_start_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // The event coordinates are relative to the touched button. For example,
                        // with width 120 and height 80, a touch at x = 130 or y = -5 counts as
                        // outside.
                        if ((event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0)) {
                            bedStart.setImageResource(R.drawable.btn_start_on);
                        }
                    }
                    break;
                case R.id.bedTimer:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Trace of the cycle: 0→1 sends 0x10000030, 1→2 sends 0x10000031, 2→3
                        // sends 0x10000032, and 3 wraps to 1, resetting the 30-minute image and
                        // sending 0x10000030 again.
                        switch (masTimeStatus) {
                            case 0:
                                masTimeStatus = 1;
                                img10min.setImageResource(R.drawable.img_10min_off);
                                mainActivity.sendSingleMessage(0x10000030);
                                break;
                            case 1:
                                masTimeStatus = 2;
                                img10min.setImageResource(R.drawable.img_10min_on);
                                img20min.setImageResource(R.drawable.img_20min_off);
                                mainActivity.sendSingleMessage(0x10000031);
                                break;
                            case 2:
                                masTimeStatus = 3;
                                img20min.setImageResource(R.drawable.img_20min_on);
                                img30min.setImageResource(R.drawable.img_30min_off);
                                mainActivity.sendSingleMessage(0x10000032);
                                break;
                            case 3:
                                masTimeStatus = 1;
                                img30min.setImageResource(R.drawable.img_30min_on);
                                img10min.setImageResource(R.drawable.img_10min_off);
                                mainActivity.sendSingleMessage(0x10000030);
                                break;
                        }
                        bedTimer.setImageResource(R.drawable.btn_timer_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        bedTimer.setImageResource(R.drawable.btn_timer_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if ((event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0)) {
                            bedTimer.setImageResource(R.drawable.btn_timer_on);
                        }
                    }
                    break;
                case R.id.bedStop:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Stop sends two codes, then resets all three timer images. Setting
                        // masTimeStatus to 0 makes the next timer press start the cycle at state
                        // 1.
                        mainActivity.sendSingleMessage(0x10000010);
                        mainActivity.sendSingleMessage(0x11000010);
                        img10min.setImageResource(R.drawable.img_10min_on);
                        img20min.setImageResource(R.drawable.img_20min_on);
                        img30min.setImageResource(R.drawable.img_30min_on);
                        masTimeStatus = 0;
                        bedStop.setImageResource(R.drawable.btn_stop_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        bedStop.setImageResource(R.drawable.btn_stop_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if ((event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0)) {
                            bedStop.setImageResource(R.drawable.btn_stop_on);
                        }
                    }
                    break;
            }
            // Consuming every event keeps MOVE and UP coming to this button for the rest of the
            // gesture.
            return true;
        }
    }

    /**
     * The three listeners share one rule: an exact multiple of 10 is sent while dragging, and an
     * in-between value is sent at touch start and at release.
     */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so any progress change after the listener is attached can
            // send a command.
            int num = progress / 10;
            switch (seekBar.getId()) {
                case R.id.waveSeekBar:
                    // Only multiples of 10 send a code. Dragging from 25 to 47 sends steps 3 and
                    // 4, for progress 30 and 40, and nothing for the values between them.
                    if (progress % 10 == 0) {
                        mainActivity.sendSingleMessage(0x10000021 + num - 1);
                    }
                    break;
                case R.id.headIntensitySeekBar:
                    if (progress % 10 == 0) {
                        mainActivity.sendSingleMessage(0x10000011 + num - 1);
                    }
                    break;
                case R.id.footIntensitySeekBar:
                    if (progress % 10 == 0) {
                        mainActivity.sendSingleMessage(0x11000011 + num - 1);
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // A progress value that is not a multiple of 10 has its floored step sent when the
            // drag begins. For example, 37 gives step 3, so the wave code is 0x10000023. At an
            // exact multiple nothing is sent here.
            if (seekBar.getProgress() % 10 == 0) {
                return;
            }
            int num = seekBar.getProgress() / 10;

            switch (seekBar.getId()) {
                case R.id.waveSeekBar:
                    mainActivity.sendSingleMessage(0x10000021 + num - 1);
                    break;
                case R.id.headIntensitySeekBar:
                    mainActivity.sendSingleMessage(0x10000011 + num - 1);
                    break;
                case R.id.footIntensitySeekBar:
                    mainActivity.sendSingleMessage(0x11000011 + num - 1);
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, a value that is not a multiple of 10 has its floored step sent, because
            // onProgressChanged skipped it. The raw progress, not the step, is saved, so the bar
            // is restored to its exact position.
            int progress = seekBar.getProgress();
            int num = progress / 10;
            SharedPreferences pres = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();

            switch (seekBar.getId()) {
                case R.id.waveSeekBar:
                    if (progress % 10 != 0) {
                        mainActivity.sendSingleMessage(0x10000021 + num - 1);
                    }
                    editor.putInt(Constants.MAS_WAVE, progress);
                    break;
                case R.id.headIntensitySeekBar:
                    if (progress % 10 != 0) {
                        mainActivity.sendSingleMessage(0x10000011 + num - 1);
                    }
                    editor.putInt(Constants.MAS_HEAD_INTENSITY, progress);
                    break;
                case R.id.footIntensitySeekBar:
                    if (progress % 10 != 0) {
                        mainActivity.sendSingleMessage(0x11000011 + num - 1);
                    }
                    editor.putInt(Constants.MAS_FOOT_INTENSITY, progress);
                    break;
            }
            // commit writes synchronously on the calling thread and returns whether it succeeded,
            // and that result is ignored here.
            editor.commit();
        }
    }
}
