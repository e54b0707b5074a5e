/*
 * Robolectric tests of the demo's start-up: the permission grant activity comes first, then an
 * init dialog whose buttons make init succeed or fail, and the results are read from what
 * UnityPlayer.messages received. startToInitDialog clears those messages, builds the activity,
 * routes callbacks to Unity, grants the request and returns the dialog; click then settles the
 * looper so callbacks arrive. unity filters the messages by the "_api_" field. The last test walks
 * the activity lifecycle and checks that the demo adapter logged each call.
 */
package com.lanvelor.fnsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanvelor.fnsdk.core.util.permission.FNGrantActivity;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.unity.sdk.FNSDKUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set by startToInitDialog and kept so that the lifecycle test can drive the same activity.
     */
    private ActivityController<DemoActivity> demo;

    @Test
    public void startAsksForPermissionsBeforeInit() {
        // Without granting anything, the first activity started is FNGrantActivity, so init waits
        // for the permission answer.
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FNGrantActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Starts DemoActivity with Unity listening, grants the permission request and returns the demo's init dialog. */
    private AlertDialog startToInitDialog() {
        // The list is cleared under its own lock, the lock also taken when it is read.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        demo = Robolectric.buildActivity(DemoActivity.class).setup();
        // Routes SDK callbacks to Unity before the looper runs, so the init result is delivered as
        // a Unity message.
        FNSDKUnity.setCallbackDefault("OnBack", "Game");
        ShadowLooper.idleMainLooper();
        Game.grant(shadowOf(demo.get()).getNextStartedActivity(), true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The demo's countdown may already have replaced "初始化接口 init();" with its seconds.
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("初始化接口 "));
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settles for 200 ms after the click so that the posted init callback reaches Unity.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
    }

    /** What Unity received for one api, in order. */
    private List<String> unity(String api) {
        List<String> got = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                // m[2] is the message body; only bodies whose "_api_" field equals the given api
                // are kept.
                if (m[2].contains("\"_api_\":\"" + api + "\"")) got.add(m[2]);
            }
        }
        return got;
    }

    @Test
    public void initSucceedsWithCode1() {
        click(startToInitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, unity("init").size());
        assertTrue(unity("init").get(0).contains("\"code\":1,\"msg\":\"succ\""));
    }

    @Test
    public void initFailsWithCodeMinus1() {
        click(startToInitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, unity("init").size());
        assertTrue(unity("init").get(0).contains("\"code\":-1"));
    }

    @Test
    public void initWithoutActivityFails() {
        // With currentActivity cleared, init fails at once: the callback has run before the
        // assertions, with no looper idling.
        ReflectionHelpers.setStaticField(FNSDK.class, "currentActivity", null);
        final List<Object> back = new ArrayList<Object>();
        FNSDKUnity.init(new FNParam(), new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam param) {
                back.add(code);
                back.add(msg);
            }
        });
        assertEquals(-1, back.get(0));
        assertTrue(((String) back.get(1)).startsWith("参数缺少activity"));
    }

    @Test
    public void initStateReachesUnityAskedBeforeAndAfterInitEnded() {
        AlertDialog dialog = startToInitDialog();
        // Asked before init ends, the state message arrives only after the click; a second ask
        // after init answers with code 1.
        FNSDKUnity.invoke("setCallbackInitState", "{}");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, unity("setCallbackInitState").size());
        FNSDKUnity.invoke("setCallbackInitState", "{}");
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
        assertEquals(2, unity("setCallbackInitState").size());
        assertTrue(unity("setCallbackInitState").get(1).contains("\"code\":1,\"msg\":\"succ\""));
    }

    @Test
    public void lifecycleReachesTheAdapter() {
        click(startToInitDialog(), DialogInterface.BUTTON_POSITIVE);
        // Each lifecycle step must appear in the "fnsdk" log as "[demo]: " plus the call name,
        // onActivityResult included.
        demo.pause().stop().restart().resume().newIntent(new Intent());
        shadowOf(demo.get()).callOnActivityResult(1, 0, null);
        demo.pause().stop().destroy();
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fnsdk")) log.append(item.msg).append('\n');
        for (String call : new String[] { "onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent", "onActivityResult", "onDestroy" }) {
            assertTrue(call, log.toString().contains("fnsdk: [demo]: " + call + "\n"));
        }
    }
}
