package com.lanvelor.fnsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.lanvelor.fnsdk.core.util.permission.FNGrantActivity;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tests' shared part of the game: the program's own start, dialogs, calls and waits. */
public final class Game {

    /** Starts DemoActivity, grants its permission request and answers the demo init dialog 初始化成功. */
    public static DemoActivity start() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        grant(shadowOf(activity).getNextStartedActivity(), true);
        click("初始化成功");
        return activity;
    }

    /** Plays the system's part for FNGrantActivity: answers its request granted or denied. */
    static FNGrantActivity grant(Intent intent, boolean granted) {
        FNGrantActivity asking = Robolectric.buildActivity(FNGrantActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, -1);
        }
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
        return asking;
    }

    /** Clicks a button or a list row of the newest dialog. */
    public static void click(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text, dialog.isShowing());
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int b : buttons) {
            if (dialog.getButton(b) != null && text.contentEquals(dialog.getButton(b).getText())) {
                dialog.getButton(b).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        ListView list = dialog.getListView();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no " + text);
    }

    public static String title() {
        return String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    /** FNSDK.invoke with the test's back, then the main looper's queued work. */
    static Object call(String tag, String json, FNBack back) {
        Object ret = FNSDK.invoke(tag, new FNParam(json), back);
        ShadowLooper.idleMainLooper();
        return ret;
    }

    /** Runs the main looper while background work and the server answer. */
    public static void settle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        ShadowLooper.idleMainLooper();
    }
}
