/*
 * Holds the shared string keys and values that name intent extras, activity classes,
 * characteristic identifiers, a config name and view, layout, lamp and massage settings, plus two
 * static helpers. One helper reports whether a given activity class is on top of the foreground
 * task. The other splits a byte into eight 0-or-1 bytes, most significant bit first. Both helpers
 * are stateless and touch no shared fields.
 */
package com.tallerel.maxcoil.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class Constants {
    //extras
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    //activity name
    public static final String MAIN_ACTIVITY = "com.tallerel.maxcoil.activity.MainActivity";
    /**
     * These values are fully qualified class names, the form that isTopActivity compares against.
     */
    public static final String OPTIONS_ACTIVITY = "com.tallerel.maxcoil.activity.OptionsActivity";
    public static final String ABOUT_ACTIVITY = "com.tallerel.maxcoil.activity.AboutActivity";
    public static final String SEARCH_ACTIVITY = "com.tallerel.maxcoil.activity.BluetoothSearchActivity";
    public static final String SELECT_ACTIVITY = "com.tallerel.maxcoil.activity.SelectViewActivity";
    //read,send characteristic
    public static final String UUID_READ_CHARACTERISTIC = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SEND_CHARACTERISTIC = "0000ffe9-0000-1000-8000-00805f9b34fb";
    /**
     * The key strings below are matched by exact text, so renaming one changes which stored or
     * passed value it refers to.
     */
    public static final String CONFIG_FILE_NAME = "innova_config";
    public static final String LAST_CONNECTED_ADDRESS = "last_connected_address";
    public static final String VIEW_SELECTION = "viewSelection";
    public static final String LAYOUT_SELECTION = "layoutSelection";
    public static final String VIEW_SEATING = "seating";
    public static final String VIEW_BEDDING = "bedding";
    public static final String VIEW_BEDDING_2 = "bedding2";
    public static final String VIEW_BEDDING_3 = "bedding3";
    public static final String VIEW_BEDDING_4 = "bedding4";
    public static final String VIEW_OTHERS = "others";
    public static final String LAYOUT_SOFA_MEMORY = "sofaMemory";
    public static final String LAYOUT_SOFA_TWO_BUTTONS = "sofaTwoButtons";
    public static final String LAYOUT_SOFA_SIX_BUTTONS = "sofaSixButtons";
    public static final String LAYOUT_BED_MEMORY = "bedMemory";
    public static final String LAYOUT_BED_FOUR_BUTTONS = "bedFourButtons";
    public static final String LAYOUT_BED_SIX_BUTTONS = "bedSixButtons";
    public static final String LAYOUT_BED_MASSAGE = "bedMassage";
    public static final String LAYOUT_OTHERS_FRIDGE = "othersFridge";
    public static final String LAYOUT_OTHERS_LAMP = "othersLamp";
    public static final String LAYOUT_OTHERS_MUSIC = "othersMusic";
    public static final String LAYOUT_OTHERS_MASSAGE = "othersMassage";
    public static final String IS_ACTUATOR1_ON = "isActuator1On";
    public static final String IS_ACTUATOR2_ON = "isActuator2On";
    public static final String IS_INSTALLATION_ON = "isInstallationOn";
    public static final String LAMP_BRIGHT = "bright";
    public static final String LAMP_COLOR = "color";
    public static final String MAS_WAVE = "wave";
    public static final String MAS_HEAD_INTENSITY = "headIntensity";
    public static final String MAS_FOOT_INTENSITY = "footIntensity";
    public static final String IS_FEED_BACK = "isFeedBack";
    //to check whether the given activity is the current top activity
    public static boolean isTopActivity(Context context, String activityName) {
        // The system ActivityManager supplies the running task list.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        // At most one task is asked for, so the loop body runs once at most; with an empty list
        // the method returns false.
        for (ActivityManager.RunningTaskInfo task : runningTaskInfo) {
            Log.d("Constants", task.topActivity.getClassName());
            // The match needs the full class name; a short name such as "MainActivity" never
            // equals it.
            if (task.topActivity.getClassName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the array from index 7 back to 0, so index 0 ends up holding the most significant bit.
     * For example, b = 5 (binary 00000101) gives {0,0,0,0,0,1,0,1}.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Masking with 1 keeps only the current lowest bit, so every element is 0 or 1.
            array[i] = (byte) (b & 1);
            // The shift is arithmetic and copies the sign bit downward, but only eight shifts
            // happen, so each of the original eight bits reaches bit 0 exactly once. For example,
            // b = -1 gives all ones.
            b = (byte) (b >> 1);
        }
        return array;
    }
}
