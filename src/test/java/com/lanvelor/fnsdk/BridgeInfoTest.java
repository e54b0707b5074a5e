/*
 * Tests reach the SDK in two ways: call wraps Game.call and records each answer with its param as
 * JSON, while the Unity bridges are called statically and their replies are read from
 * UnityPlayer.messages through unity. Some tests idle the main looper before reading those
 * replies. The APK comment tools are checked on files built by hand in the cache directory.
 */
package com.lanvelor.fnsdk;

import android.content.Intent;

import com.lanvelor.fnsdk.core.CommentHandler;
import com.lanvelor.fnsdk.core.FNApkExDatTool;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.update.util.Md5Utils;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.impl.DeviceInfoApi;
import com.lanvelor.fnsdk.unity.sdk.FNChatUnity;
import com.lanvelor.fnsdk.unity.sdk.FNCustomUnity;
import com.lanvelor.fnsdk.unity.sdk.FNSDKUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.lanvelor.fnsdk.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Update panels, device info, config keys, QQ and the Unity bridges, after the program's own start. */
@RunWith(RobolectricTestRunner.class)
public class BridgeInfoTest {

    /** Every answer a game got, as "tag code msg data". */
    final List<String> backs = new ArrayList<>();
    DemoActivity activity;

    @Before
    public void start() {
        activity = Game.start();
        // UnityPlayer.messages is static and outlives each test instance, so it is cleared here;
        // otherwise earlier replies would shift the indexes that unity() results are read by.
        UnityPlayer.messages.clear();
    }

    /**
     * Returns the API's synchronous result, such as the getDeviceInfo JSON text, while the
     * callback records tag, code, msg and the param as JSON.
     */
    Object call(final String tag, String json) {
        return Game.call(tag, json, new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam param) {
                backs.add(tag + " " + code + " " + msg + (param == null ? "" : " " + param.toJson()));
            }
        });
    }

    /** Messages Unity got, as "gameObject.method msg". */
    List<String> unity() {
        List<String> out = new ArrayList<>();
        // Each stored message is a three-string array: game object, method, message.
        for (String[] m : UnityPlayer.messages) out.add(m[0] + "." + m[1] + " " + m[2]);
        return out;
    }

    @Test
    public void updatePanelsShowOncePerCallAndOnlyCheckUpdateKeepsItsCode() {
        // Counts the dialogs already shown at start, so the later check sees only the two update
        // panels.
        int shown = ShadowDialog.getShownDialogs().size();
        call("checkUpdate", "{}");
        assertEquals("更新接口 checkUpdate;", title());
        click("onNotNewVersion 无新版本");
        // A plain call placed between the two updates shows that its data carries no _keep_
        // marker.
        call("getStatusBarHeight", "{}");
        call("checkAndUpdateVersion", "{}");
        assertEquals("更新接口 checkAndUpdateVersion();", title());
        click("onCancelForceUpdate 取消强制更新");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        // Only checkUpdate's answer keeps _keep_ true in its data; cancelling the force update
        // answers 8.
        assertEquals("checkUpdate 1  {\"_keep_\":\"true\"}", backs.get(0));
        assertTrue(backs.get(1), backs.get(1).startsWith("getStatusBarHeight 1  {"));
        assertFalse(backs.get(1).contains("_keep_"));
        assertEquals("checkAndUpdateVersion 8 cancel force update", backs.get(2));
    }

    @Test
    public void patchMatchingHashesTheApkWithoutItsChannelComment() throws Exception {
        // the comment-length field (bytes 8190-8191) ends the first 8192-byte read
        byte[] apk = new byte[8292];
        apk[8190] = 100;
        File signed = new File(activity.getCacheDir(), "signed.apk");
        Files.write(signed.toPath(), apk);
        File clean = new File(activity.getCacheDir(), "clean.apk");
        // Tracing cleanComment: len 8292 and commentLen 100 put the cut at 8292 - 100 - 2 = 8190;
        // the first read returns 8192 bytes, so it writes 8192 - (8192 - 8190) = 8190 bytes, then
        // two zero length bytes, and stops with an 8192-byte copy.
        CommentHandler.cleanComment(signed, clean, 100);
        // Every other byte is zero, so the expected copy is the first 8192 bytes with the length
        // field cleared.
        byte[] expected = Arrays.copyOf(apk, 8192);
        expected[8190] = 0;
        assertArrayEquals(expected, Files.readAllBytes(clean.toPath()));
        // The two-argument md5 is expected to hash the signed file as the cleaned copy looks:
        // without its 100-byte comment and with a zero length field.
        assertEquals(Md5Utils.md5(clean), Md5Utils.md5(signed, 100));
    }

    @Test
    public void installFromTheApplicationContextOpensTheInstaller() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1});
        int toasts = ShadowToast.shownToastCount();
        // The installer is opened from an application context rather than an activity.
        SsjjFNUtility.install(activity.getApplicationContext(), apk.getPath());
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // No toast appeared during the install call.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void channelDataInTheApkCommentReadsBack() throws Exception {
        File apk = new File(activity.getCacheDir(), "channel.apk");
        // A one-entry archive gives a real EOCD record for the comment tools to find.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("a.txt"));
        zip.write(1);
        zip.close();
        FNApkExDatTool.writeFNApkExDat(apk, "{\"channel\":\"渠道\"}");
        // The data read back equals the written JSON, non-ASCII characters included.
        assertEquals("{\"channel\":\"渠道\"}", FNApkExDatTool.getFNApkExDat(apk.getPath()).data);
    }

    @Test
    public void deviceAndPlatformInfo() {
        call("toast", "{\"content\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // getDeviceInfo returns its result as JSON text, parsed here into an FNParam.
        FNParam device = new FNParam((String) call("getDeviceInfo", "{}"));
        assertEquals("3.1.6.7", device.get("sdkVersion"));
        assertEquals(activity.getPackageName(), device.get("packageName"));
        assertEquals("demo", new FNParam((String) call("getPlatformInfo", "{}")).get("fnptag"));
        String root = (String) call("getStorageRoot", "{}");
        assertTrue(root, new java.io.File(root).exists());
        // Index 3 relies on the three earlier calls each recording exactly one answer;
        // JSONObject.quote escapes the path as the answer's JSON does.
        assertEquals("getStorageRoot 1 succ {\"_result_\":" + org.json.JSONObject.quote(root) + "}", backs.get(3));
    }

    @Test
    public void setConfigReachesEnvConfig() {
        call("setConfig", "{\"fn_png_decode\":\"1\"}");
        assertEquals("1", com.lanvelor.fnsdk.core.EnvConfig.getConfig("fn_png_decode"));
        assertTrue(backs.get(0), backs.get(0).startsWith("setConfig 1 "));
    }

    @Test
    public void configKeysWithoutServerConfigAreEmpty() {
        // Without server config getCfgKey returns null whether or not isCache is set,
        // isCfgKeyForce returns the text false, and the answers carry no param.
        assertNull(call("getCfgKey", "{\"pluginId\":\"noSuchPlugin\",\"key\":\"k\"}"));
        assertNull(call("getCfgKey", "{\"pluginId\":\"noSuchPlugin\",\"key\":\"k\",\"isCache\":\"true\"}"));
        assertEquals("false", call("isCfgKeyForce", "{\"pluginId\":\"noSuchPlugin\"}"));
        assertEquals("[getCfgKey 1 succ, getCfgKey 1 succ, isCfgKeyForce 1 succ]", backs.toString());
    }

    @Test
    public void qqCallsStartTheirIntents() {
        call("openQQGroupNative", "{\"groupNumber\":\"123\"}");
        assertEquals("mqqwpa://im/chat?chat_type=group&uin=123&version=1", shadowOf(activity).getNextStartedActivity().getDataString());
        call("openQQContacterNative", "{\"qqNumber\":\"456\"}");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=456&version=1", shadowOf(activity).getNextStartedActivity().getDataString());
        call("joinQQGroupNative", "{\"key\":\"k1\"}");
        // The join key arrives percent-encoded inside another URL, so only the encoded &k=k1 tail
        // is checked.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3Dk1"));
        call("openQQGroupNative", "{}");
        // A missing groupNumber answers -1 with a message naming the key, recorded after the three
        // earlier answers.
        assertEquals("openQQGroupNative -1 param.put(\"groupNumber\", \"[值]\") 的值为空", backs.get(3));
    }

    @Test
    public void unityBridgeRepliesWithIdAndKeepsCheckUpdate() {
        // Replies go to method OnBack on game object SDK, as the SDK.OnBack prefix of each message
        // shows.
        FNSDKUnity.setCallbackDefault("OnBack", "SDK");
        assertTrue(FNSDKUnity.isSupport("getCfgKey"));
        FNSDKUnity.invoke("getPlatformInfo", "{\"_id_\":\"7\"}");
        FNSDKUnity.invoke("checkUpdate", "{\"_id_\":\"8\"}");
        // Runs pending main-thread tasks before the panel is clicked and the replies are read.
        ShadowLooper.idleMainLooper();
        click("弹出强更页面（非必接）");
        List<String> got = unity();
        // Each reply carries code, msg and data and echoes the API name as _api_ and the caller's
        // _id_; the regex accepts any platform data after fngid.
        assertTrue(got.get(0), got.get(0).matches("SDK\\.OnBack \\{\"code\":1,\"msg\":\"succ\",\"data\":\\{\"fngid\".*\\},\"_api_\":\"getPlatformInfo\",\"_id_\":\"7\"\\}"));
        // The update reply after the click has code 4 and carries _keep_ both inside data and at
        // the top level.
        assertEquals("SDK.OnBack {\"code\":4,\"msg\":\"\",\"data\":{\"_keep_\":\"true\"},\"_api_\":\"checkUpdate\",\"_id_\":\"8\",\"_keep_\":\"true\"}", got.get(1));
    }

    @Test
    public void customBridgeRegistersItsApiClassEntries() {
        FNCustomUnity.setCallbackDefault("OnBack", "Custom");
        FNParam init = new FNParam();
        init.put("apiclass1", DeviceInfoApi.class.getName());
        // The apiclass1 entry names DeviceInfoApi, whose tags the custom bridge then supports;
        // login is not among them.
        FNCustomUnity.init(init, null);
        assertTrue(FNCustomUnity.isSupport("getPlatformInfo"));
        // invoke returns the synchronous result text, and the reply also reaches Unity.
        assertTrue(FNCustomUnity.invoke("getPlatformInfo", "{\"_id_\":\"1\"}").contains("\"fnptag\":\"demo\""));
        FNCustomUnity.invoke("login", "{\"_id_\":\"2\"}");
        List<String> got = unity();
        assertTrue(got.get(0), got.get(0).startsWith("Custom.OnBack {\"code\":1,\"msg\":\"succ\",\"data\":{\"fngid\""));
        // An unsupported tag answers -1 with the bridge's own message, its data still holding the
        // _id_.
        assertEquals("Custom.OnBack {\"code\":-1,\"msg\":\"FNCustom不支持: login\",\"data\":{\"_id_\":\"2\"},\"_api_\":\"login\",\"_id_\":\"2\"}", got.get(1));
    }

    @Test
    public void chatBridgeGoesThroughChatKit() {
        FNChatUnity.setCallbackDefault("OnBack", "Chat");
        FNChatUnity.invoke("init", "{\"_id_\":\"1\"}");
        // Idling between the two calls puts the init reply before the echo reply in unity().
        ShadowLooper.idleMainLooper();
        FNChatUnity.invoke("echo", "{\"_id_\":\"2\",\"a\":\"b\"}");
        // echo answers with the request's own fields, minus _id_, as its data.
        assertEquals("[Chat.OnBack {\"code\":1,\"msg\":\"init succ\",\"data\":{},\"_api_\":\"init\",\"_id_\":\"1\"}, "
                + "Chat.OnBack {\"code\":1,\"msg\":\"echo\",\"data\":{\"a\":\"b\"},\"_api_\":\"echo\",\"_id_\":\"2\"}]", unity().toString());
    }
}
