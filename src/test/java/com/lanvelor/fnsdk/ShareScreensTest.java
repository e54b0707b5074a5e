/*
 * Robolectric tests that drive the SDK through FNSDK.invoke with a tag and a JSON body, then check
 * what reaches the game: callback lines, dialogs, toasts, started intents and written files. Each
 * test starts from the demo activity set up in start, and every call is followed by a settle step
 * so that posted work and callbacks have run before any assertion. Callbacks are flattened into
 * the backs list as "code msg json" strings, with the newest param kept in lastParam, so many
 * assertions are prefix checks on the newest entry. Some cases need an order of calls: the share
 * config is loaded before images are composed, and each picker's intent is read before its result
 * is fed back through FNSDK.onActivityResult.
 */
package com.lanvelor.fnsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSplashManager;
import com.lanvelor.fnsdk.core.share.page.SharePage;
import com.lanvelor.fnsdk.core.share.page.SharePageConfig;
import com.lanvelor.fnsdk.core.util.cutout.AbsFNCutoutAdapter;
import com.lanvelor.fnsdk.core.util.cutout.CutoutUtils;
import com.lanvelor.fnsdk.core.util.permission.FNGrantActivity;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.stub.FNServerLang;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreensTest {

    /**
     * The demo activity returned by Game.start; pickers and permission requests start their
     * intents from it, so the shadow reads them here.
     */
    private DemoActivity activity;
    /**
     * One entry per callback in arrival order, formatted as code, space, msg, space, JSON; an
     * empty msg leaves two spaces, as in "1  {...}".
     */
    private final List<String> backs = new ArrayList<String>();
    /**
     * Param of the most recent callback, which may be null; it is overwritten on every callback,
     * never cleared.
     */
    private FNParam lastParam;

    /** Starts the program as COMMON.md says: DemoActivity, the permission grant, the demo init dialog. */
    @Before
    public void start() {
        SsjjFNLang.setLang(FNServerLang.class);
        activity = Game.start();
        idle();
    }

    private static void idle() {
        Game.settle(200);
    }

    /**
     * Hands the result of FNSDK.invoke back directly, because some tags answer only by return
     * value (a list for getShareToSupportList, a Boolean for adaptCutout) rather than through the
     * callback.
     */
    private Object invoke(String tag, String json) {
        Object ret = FNSDK.invoke(tag, new FNParam(json), new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam param) {
                backs.add(code + " " + msg + " " + (param == null ? "" : param.toJson()));
                lastParam = param;
            }
        });
        // Settling after each call lets callbacks posted to the main looper land in backs before
        // the caller checks lastBack.
        idle();
        return ret;
    }

    /**
     * Returns null when no callback has arrived yet.
     */
    private String lastBack() {
        return backs.isEmpty() ? null : backs.get(backs.size() - 1);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose whole text equals
     * the given string, or null. Partial matches do not count.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Pre-order search: the root itself is returned if it matches, otherwise the first match among
     * its descendants, or null.
     */
    private static <T extends View> T findType(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = findType(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void shareToReachesThePluginAndAnUnsupportedPlatformFails() {
        // The supported list comes back as the invoke return value; weibo is not in it, so sharing
        // to weibo answers -1.
        assertEquals(Arrays.asList("wechat", "wechat_moments"), invoke("getShareToSupportList", "{}"));
        invoke("shareTo", "{\"shareType\":\"text\",\"shareTo\":\"wechat\",\"desc\":\"hi\"}");
        assertTrue(lastBack(), lastBack().startsWith("1 分享成功"));
        invoke("shareTo", "{\"shareType\":\"text\",\"shareTo\":\"weibo\",\"desc\":\"hi\"}");
        assertTrue(lastBack(), lastBack().startsWith("-1 分享失败"));
        // A text share to wechat succeeds, but an image share with a path that does not exist
        // fails with -1.
        invoke("shareTo", "{\"shareType\":\"image\",\"shareTo\":\"wechat\",\"imagePath\":\"/no/such.jpg\"}");
        assertTrue(lastBack(), lastBack().startsWith("-1 分享失败"));
        invoke("shareStat", "{\"shareType\":\"text\",\"status\":\"1\"}");
        assertTrue(lastBack(), lastBack().startsWith("1 succ"));
    }

    @Test
    public void shareToListShowsTheDialogAndTheChosenPlatformShares() {
        invoke("shareToList", "{\"shareType\":\"link\",\"link\":\"http://127.0.0.1/x\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(find(root, "分享到"));
        ListView list = findType(root, ListView.class);
        // Row 1 is built straight from the adapter, and it must carry the wechat_moments label, so
        // the click below shares to that platform.
        View row = list.getAdapter().getView(1, null, list);
        assertNotNull(find(row, "微信朋友圈"));
        row.performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Three callbacks in order: code 2 when the dialog shows, code 5 naming the clicked
        // platform, then code 1 for the share result.
        assertTrue(backs.toString(), backs.get(0).startsWith("2 show dialog succ"));
        assertTrue(backs.toString(), backs.get(1).startsWith("5 click wechat_moments"));
        assertTrue(backs.toString(), lastBack().startsWith("1 分享成功"));
    }

    @Test
    public void pickersStartTheirIntentsAndResultsReachTheGame() throws Exception {
        invoke("pickImageFromLocal", "{}");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // 0x7002 is the request code this test pairs with the gallery pick. The file Uri's path
        // becomes outputPath, and the JSON escapes its slashes, hence "\/sdcard\/a.png".
        FNSDK.onActivityResult(0x7002, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        idle();
        assertEquals("1 成功 {\"outputPath\":\"\\/sdcard\\/a.png\"}", lastBack());

        // without the camera permission the camera picker answers cancelled
        shadowOf(activity).getNextStartedActivityForResult();
        // The photo path is built under external storage, which the shadow reports as mounted from
        // here on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String photo = new File(Environment.getExternalStorageDirectory(), "fn/cam.jpg").getPath();
        invoke("pickImageFromCamera", "{\"outputPath\":\"" + photo + "\"}");
        assertTrue(lastBack(), lastBack().startsWith("-2 用户取消"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        invoke("pickImageFromCamera", "{\"outputPath\":\"" + photo + "\"}");
        // Once CAMERA is granted, the camera intent is started with a content Uri from the app's
        // ".fileprovider" authority, not with the raw file path.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", out.getAuthority());
        // The camera result carries no data; the callback still reports the outputPath given in
        // the request, with JSON-escaped slashes.
        FNSDK.onActivityResult(0x7001, Activity.RESULT_OK, null);
        idle();
        assertTrue(lastBack(), lastBack().contains(photo.replace("/", "\\/")));

        invoke("pickImageFromCrop", "{\"inputPath\":\"" + photo + "\",\"outputPath\":\"" + photo + ".crop.jpg\"}");
        assertEquals("com.android.camera.action.CROP", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        FNSDK.onActivityResult(0x7003, Activity.RESULT_OK, null);
        idle();
        assertTrue(lastBack(), lastBack().contains(".crop.jpg"));
        // An input path under /proc answers cancelled instead of starting the crop intent.
        invoke("pickImageFromCrop", "{\"inputPath\":\"/proc/x.jpg\",\"outputPath\":\"" + photo + ".crop.jpg\"}");
        assertTrue(lastBack(), lastBack().startsWith("-2 用户取消"));

        // a picker the user backs out of answers cancelled
        invoke("pickFileFromLocal", "{\"fileType\":\"text/plain\"}");
        // The requested fileType is passed on as the MIME type of the pick intent.
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        FNSDK.onActivityResult(0x7004, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(lastBack(), lastBack().startsWith("-2 用户取消"));
    }

    @Test
    public void checkPermissionsGrantedAndDeniedReachTheGame() {
        invoke("checkPermissions", "{\"permissions\":\"android.permission.CAMERA\"}");
        // Game.grant answers the started grant activity; true grants the request and yields code
        // 1.
        Game.grant(shadowOf(activity).getNextStartedActivity(), true);
        idle();
        assertTrue(lastBack(), lastBack().startsWith("1 Request permissions success."));

        invoke("checkPermissions", "{\"permissions\":\"android.permission.RECORD_AUDIO\",\"title\":\"录音权限\"}");
        // A denied request shows a dialog titled with the request's title field; pressing cancel
        // finishes the grant activity and reports -1 with the denied permission in the param.
        FNGrantActivity grant = Game.grant(shadowOf(activity).getNextStartedActivity(), false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(find(root, "录音权限"));
        find(root, "取消").performClick();
        idle();
        assertTrue(grant.isFinishing());
        assertTrue(lastBack(), lastBack().startsWith("-1 Request permissions failed."));
        assertEquals("android.permission.RECORD_AUDIO", lastParam.get("permissions"));
    }

    @Test
    public void cutoutTagsAnswerThroughTheChosenAdapter() {
        // Only three callbacks arrive from these four calls, because adaptCutout answers by its
        // return value alone; backs.get(0) belongs to hasCutout.
        invoke("hasCutout", "{}");
        invoke("getStatusBarHeight", "{}");
        invoke("getCutoutSize", "{}");
        assertEquals(Boolean.TRUE, invoke("adaptCutout", "{}"));
        assertEquals(3, backs.size());
        // The status bar height comes back with an empty msg, any whole number as the height, and
        // direction "top".
        assertTrue(backs.get(1), backs.get(1).matches("1  \\{\"statusBarHeight\":\"\\d+\",\"direction\":\"top\"\\}"));
        // With the default adapter on this device, the cutout size is reported as 0 by 0.
        assertTrue(backs.get(2), backs.get(2).startsWith("1  {\"width\":\"0\",\"height\":\"0\""));

        // a maker with no adapter of its own (or a name in another case) gets the default one
        for (String maker : new String[] { "samsung", "oppo", "" }) {
            // Each of these names, the empty one included, yields an adapter that reports a cutout
            // while giving its size as {0, 0}.
            AbsFNCutoutAdapter adapter = CutoutUtils.createCutoutAdapter(maker);
            assertEquals("DefaultCutoutAdapter", adapter.getClass().getSimpleName());
            assertTrue(adapter.hasCutout(activity));
            assertArrayEquals(new int[] { 0, 0 }, adapter.getCutoutSize(activity));
        }
    }

    @Test
    public void splashShowsFromAssetsAndTheSdkHidesIt() {
        SsjjFNSplashManager.showSplash(activity);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ImageView image = findType(splash.getWindow().getDecorView(), ImageView.class);
        assertNotNull(image.getDrawable());
        // FNSDK.onDestroy is what hides the splash dialog that showSplash opened.
        FNSDK.onDestroy();
        assertFalse(splash.isShowing());
        // The fixed logo comes from the drawable resource splash_logo_ssjj.
        SsjjFNSplashManager.showSplashDialogSsjjJust(activity, 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the share page on a small background with these preset texts, saving to savePath. */
    private View openSharePage(String savePath, List<SharePageConfig> presets) throws Exception {
        // Writes a 40x30 PNG into the cache dir and uses it as both background and share image;
        // maxTextCount "1" allows one custom text.
        File bg = new File(activity.getCacheDir(), "bg.png");
        FileOutputStream out = new FileOutputStream(bg);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        SsjjFNParams p = new SsjjFNParams();
        p.put("shareBgPath", bg.getPath());
        p.put("shareImagePath", bg.getPath());
        p.put("maxTextCount", "1");
        p.put("savePath", savePath);
        // This listener records only code and msg, so tests compare backs entries without JSON.
        SharePage.getInstance().mergeTextToImage(activity, p, new SsjjFNListener() {
            @Override
            public void onCallback(int code, String msg, SsjjFNParams result) {
                backs.add(code + " " + msg);
            }
        }, presets);
        idle();
        // Returns the decor view of the newest dialog, which is taken to be the share page that
        // was just opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void sharePageKeepsItsTextLimits() throws Exception {
        SharePageConfig preset = new SharePageConfig();
        preset.text = "预设文案";
        preset.size = 20;
        View page = openSharePage(null, Arrays.asList(preset));
        EditText input = findType(page, EditText.class);
        // The confirm control is the third child of the input's parent.
        View confirm = ((ViewGroup) input.getParent()).getChildAt(2);
        ListView texts = findType(page, ListView.class);

        // Twenty-one characters (two runs of ten plus one) exceed the 20 limit, so confirm is
        // refused with a toast.
        input.setText("一二三四五六七八九十一二三四五六七八九十一");
        confirm.performClick();
        assertEquals("自定义文本长度不可以超过20哟~", ShadowToast.getTextOfLatestToast());

        // unselecting the preset text frees no room for custom texts
        texts.performItemClick(null, 0, 0);
        input.setText("第一条");
        confirm.performClick();
        input.setText("第二条");
        confirm.performClick();
        assertEquals("最多添加自定义文本不能超过1条哟~", ShadowToast.getTextOfLatestToast());
        // Nothing is reported through the listener while texts are only being edited.
        assertTrue(backs.isEmpty());
    }

    @Test
    public void sharePageWithoutPresetsTakesACustomTextAndReportsAFailedSave() throws Exception {
        // bg.png is a file, so a save path inside it cannot be written; the listener still answers
        // code 1, with the failed-save message.
        File notAFolder = new File(activity.getCacheDir(), "bg.png");
        View page = openSharePage(new File(notAFolder, "x.jpg").getPath(), new ArrayList<SharePageConfig>());
        EditText input = findType(page, EditText.class);
        input.setText("第一条");
        ((ViewGroup) input.getParent()).getChildAt(2).performClick();
        find(page, "完成").performClick();
        idle();
        assertEquals(Arrays.asList("1 分享图片保存失败"), backs);
    }

    /**
     * Role fields spliced into the JSON bodies of the config and price requests.
     */
    private static final String ROLE = "\"uid\":\"1001\",\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"3\",\"serverId\":\"s1\",\"serverName\":\"one\"";

    /**
     * Settles up to 100 times, stopping as soon as a new callback lands; if none arrives it
     * returns quietly and the next assertion fails.
     */
    private void invokeAndWait(String tag, String json) {
        int before = backs.size();
        invoke(tag, json);
        for (int i = 0; i < 100 && backs.size() == before; i++) {
            idle();
        }
    }

    @Test
    public void createShareImageComposesTheConfiguredImage() {
        // The share config is loaded first; createShareImage relies on it.
        invokeAndWait("loadShareConfig", "{" + ROLE + "}");
        assertTrue(lastBack(), lastBack().startsWith("1 "));
        String path = new File(activity.getCacheDir(), "share.jpg").getPath();
        invokeAndWait("createShareImage", "{\"action\":\"share\",\"savePath\":\"" + path + "\"}");
        assertEquals(path, lastParam.get("savePath"));
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(path);
        assertEquals(320, image.getWidth());
        // Both sides are compared as doubles, so the 0x030303 tolerance (197379) applies to the
        // packed RGB value as a whole, not to each channel.
        assertEquals(0x3366aa, image.getPixel(300, 170) & 0xffffff, 0x030303);
    }

    @Test
    public void mergeTextToImageOpensTheSharePageAndDoneSavesAJpeg() throws Exception {
        invokeAndWait("loadShareConfig", "{" + ROLE + "}");
        String image = new File(activity.getCacheDir(), "image.jpg").getPath();
        invokeAndWait("createShareImage", "{\"action\":\"share\",\"savePath\":\"" + image + "\"}");
        String page = new File(activity.getCacheDir(), "page.jpg").getPath();
        // The image composed by createShareImage becomes both background and share image of the
        // page.
        invoke("mergeTextToImage", "{\"action\":\"share\",\"shareBgPath\":\"" + image + "\",\"shareImagePath\":\"" + image
                + "\",\"savePath\":\"" + page + "\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(find(root, "分享文案"));
        find(root, "完成").performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(page, lastParam.get("savePath"));
        byte[] head = new byte[2];
        new java.io.FileInputStream(page).read(head);
        // A JPEG begins with the bytes FF D8, so this proves that the done button saved a JPEG at
        // savePath.
        assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8 }, head);
    }

    @Test
    public void sharePriceConfigAndOnOff() {
        String path = new File(activity.getCacheDir(), "price.jpg").getPath();
        // The price config request writes an image file at savePath and reports that path back.
        invokeAndWait("getSharePriceConfig", "{" + ROLE + ",\"action\":\"share\",\"savePath\":\"" + path + "\"}");
        assertTrue(lastBack(), lastBack().startsWith("1 "));
        assertEquals(path, lastParam.get("savePath"));
        assertTrue(new File(path).isFile());
        // After the config, opSharePrice with type "init" answers code 1.
        invokeAndWait("opSharePrice", "{" + ROLE + ",\"type\":\"init\"}");
        assertTrue(lastBack(), lastBack().startsWith("1 "));
    }
}
