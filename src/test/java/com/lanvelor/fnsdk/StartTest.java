package com.lanvelor.fnsdk;

import android.content.Intent;

import com.lanvelor.fnsdk.core.util.permission.FNGrantActivity;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startAsksForPermissionsBeforeInit() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FNGrantActivity.class.getName(), next.getComponent().getClassName());
    }
}
