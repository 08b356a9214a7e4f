/*
 * Checks two Constants helpers. getBooleanArray splits a byte into eight 0/1 entries, highest bit
 * first, and isTopActivity compares a class name with the top activity of the running task list
 * that ActivityManager reports.
 */
package com.tallerel.maxcoil.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void getBooleanArrayGivesTheBitsMostSignificantFirst() {
        // 0x05 is 00000101 in binary, so only the sixth and eighth entries are 1.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 1, 0, 1}, Constants.getBooleanArray((byte) 0x05));
        // -128 is 0x80, so only the first entry is set, which shows that the sign bit is read as
        // an ordinary bit.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, Constants.getBooleanArray((byte) -128));
    }

    @Test
    public void isTopActivityReadsTheRunningTask() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, Constants.MAIN_ACTIVITY);
        // The shadow reports this single task as the only running one.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        assertTrue(Constants.isTopActivity(context, Constants.MAIN_ACTIVITY));
        // Any other class name gives false.
        assertFalse(Constants.isTopActivity(context, Constants.OPTIONS_ACTIVITY));
    }
}
