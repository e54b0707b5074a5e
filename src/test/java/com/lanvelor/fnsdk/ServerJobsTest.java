/*
 * Runs each SDK job that talks to a server end to end and checks both sides of it. Each test first
 * starts DemoActivity through start(), then drives jobs with FNSDK.invoke. Every answer lands in
 * the shared backs list through an FNBack and is claimed with await(), which keeps running the
 * main looper so callbacks posted from background threads get delivered. The test then compares
 * the answer with what FNServer recorded (last, requests, reply, headers, file) or with the latest
 * dialog, toast or fnsdk log line. FNServer's static closed, faults and djKey, and SsjjFNUtility's
 * request header, outlive a test, so reset() restores most of them afterwards.
 */
package com.lanvelor.fnsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.lanvelor.fnsdk.core.FNGuestManager;
import com.lanvelor.fnsdk.core.SsjjFNCfg2;
import com.lanvelor.fnsdk.core.SsjjFNTempManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.stub.FNServer;
import com.lanvelor.fnsdk.stub.FNServerLang;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static com.lanvelor.fnsdk.Game.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the game's servers, run from the start against the local stand-in (FNServer). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * A JSON fragment without braces, so callers wrap it as "{" + ROLE + "}" or add more fields
     * after a comma, as with giftCode or fCode.
     */
    static final String ROLE = "\"uid\":\"u1\",\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"3\",\"serverId\":\"s1\",\"serverName\":\"S1\"";
    /** Each answer the game got, as "tag code msg param". */
    final List<String> backs = new ArrayList<>();
    /**
     * Only guestLoginThenBind passes this on (to FNGuestManager and SsjjFNTempManager); the other
     * tests just keep it.
     */
    Activity activity;

    /** DemoActivity with the game's setLang, permissions granted, the demo init answered. */
    static DemoActivity start() {
        // The language class is set before Game.start builds the activity, so the Chinese dialog,
        // toast and answer texts that the tests compare come from FNServerLang.
        SsjjFNLang.setLang(FNServerLang.class);
        return Game.start();
    }

    /**
     * Runs after every test. It undoes closed switches and forced faults, starts the server again
     * after FNServer.stop() in serverErrorsReachTheGame, and drops the X-Game header that
     * uploadCheckAndReportImage set.
     */
    @After
    public void reset() {
        FNServer.closed.clear();
        FNServer.faults.clear();
        FNServer.start();
        SsjjFNUtility.clearRequestHeader();
    }

    Object call(final String tag, FNParam param) {
        return FNSDK.invoke(tag, param, new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam p) {
                synchronized (backs) { backs.add(tag + " " + code + " " + msg + " " + p); }
            }
        });
    }

    /**
     * Shorthand for the common case where the parameters are plain JSON text with no objects put
     * in.
     */
    Object call(String tag, String json) {
        return call(tag, new FNParam(json));
    }

    /** Waits for the next answer to tag and takes it. */
    String await(String tag) {
        // Polls for up to 15000 ms. Each pass removes the first entry that starts with tag plus a
        // space, so "tlog" never claims a "tlogSetEnable ..." entry. When the same tag is answered
        // twice, as with the two tlog calls, successive awaits take the answers in the order they
        // arrived. Between passes, settle(50) lets queued main-looper work deliver more answers.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            synchronized (backs) {
                for (String b : backs) {
                    if (b.startsWith(tag + " ")) { backs.remove(b); return b; }
                }
            }
            settle(50);
        }
        // The message lists every answer still unclaimed, which shows whether the job answered
        // under another tag or not at all.
        throw new AssertionError("no answer to " + tag + " in " + backs);
    }

    /**
     * Title and message of the newest dialog joined by a space, for example "登录提示 login closed".
     */
    static String dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(d).getTitle() + " " + shadowOf(d).getMessage();
    }

    /**
     * Matches by prefix, so callers pass only the fixed start of a log line that may carry more
     * text after it.
     */
    static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fnsdk")) if (item.msg.startsWith(start)) return true;
        return false;
    }

    /**
     * True when any URL_LOG request went to the given sub path and its data field contains the
     * given text; the order of requests does not matter.
     */
    static boolean logSent(String sub, String part) {
        for (FNServer.Request r : FNServer.requests("URL_LOG")) if (r.sub.equals(sub) && r.fields.get("data").contains(part)) return true;
        return false;
    }

    /**
     * Reads one form field from the most recent request to that URL key only, so an earlier
     * request to the same key is never checked.
     */
    String sent(String field, String key) {
        return FNServer.last(field).fields.get(key);
    }

    @Test
    public void appOpenAndServerTimeAtInit() throws Exception {
        activity = start();
        call("getServerTime", "{}");
        String back = await("getServerTime");
        assertTrue(back, back.startsWith("getServerTime 1 ") && back.contains("result=true"));
        long served = new JSONObject(FNServer.last("URL_INIT_INFO").reply).getLong("serverTime");
        // The regex keeps the digits that follow "serverTime=" and come before a comma, for
        // example "…serverTime=1700,…" gives 1700. If the pattern does not match, the whole string
        // is kept and parseLong throws.
        long got = Long.parseLong(back.replaceAll(".*serverTime=(\\d+),.*", "$1"));
        assertTrue(back + " / " + served, Math.abs(got - served) < 5);
        // The init request signs its time field: flag must equal md5(time).
        assertEquals(SsjjFNUtility.md5(sent("URL_INIT_INFO", "time")), sent("URL_INIT_INFO", "flag"));
        FNServer.Request open = FNServer.last("URL_LOG");
        assertEquals("activity_open.php", open.sub);
        // Log requests sign data and time together: flag is md5 of data followed by time, with no
        // separator.
        assertEquals(SsjjFNUtility.md5(open.fields.get("data") + open.fields.get("time")), open.fields.get("flag"));
        assertEquals("YOUR_GAME_ID", sent("URL_CFG", "client_id"));
    }

    @Test
    public void configSwitchesCloseLoginAndPay() {
        // Both switches are put before start(), so they are already in place when the SDK's
        // startup requests reach the server.
        FNServer.closed.put("login", "login closed");
        FNServer.closed.put("pay", "pay closed");
        activity = start();
        settle(500);
        call("login", "{}");
        settle(200);
        assertEquals("登录提示 login closed", dialog());
        call("pay", "{\"uid\":\"u1\",\"productName\":\"gem\",\"price\":\"1\",\"productCount\":\"1\",\"serverId\":\"s1\"}");
        settle(200);
        assertEquals("充值提示 pay closed", dialog());
        // The close events go out in the background, so the test waits before searching the log
        // requests for them.
        settle(1000);
        // each switch also sends its event (StatManager) to the log server
        assertTrue(logSent("event.php", "close_login") && logSent("event.php", "pay_disable"));
    }

    @Test
    public void gameLogsAndOnlineLog() throws Exception {
        activity = start();
        String[][] logs = {{"logLoginFinish", "user_login.php"}, {"logSelectServer", "user_server_login.php"},
                {"logCreateRole", "user_create_role.php"}, {"logRoleLevel", "role_level.php"}};
        for (String[] log : logs) {
            call(log[0], "{" + ROLE + "}");
            assertTrue(await(log[0]).startsWith(log[0] + " 1 "));
            settle(300);
            boolean found = false;
            for (FNServer.Request r : FNServer.requests("URL_LOG")) {
                // found is overwritten on each matching request, so the last request for that sub
                // path with uid u1 decides, and only a reply of "1" counts.
                if (r.sub.equals(log[1]) && new JSONObject(r.fields.get("data")).getString("uid").equals("u1")) found = r.reply.equals("1");
            }
            assertTrue(log[1], found);
        }
        call("logEnterGame", "{" + ROLE + "}");
        await("logEnterGame");
        // Gives the enter-game request time to arrive before its data field is read back.
        settle(300);
        JSONObject enter = new JSONObject(sent("URL_ENTER_GAME", "data"));
        assertEquals("r1", enter.getString("roleId"));
        assertEquals("S1", enter.getString("serverName"));
        // the online timer, started by logSelectServer, sends the online log 2 s later
        settle(2000);
        assertTrue(logSent("user_online.php", "\"uid\":\"u1\""));
    }

    @Test
    public void tlogCallsAnswerWithoutAServer() {
        activity = start();
        call("tlogSetEnable", "{\"enable\":\"true\"}");
        call("tlogSetDebug", "{\"debug\":\"true\"}");
        call("tlog", "{\"code\":\"5\",\"value\":\"v\"}");
        // Empty parameters; further down, the second tlog answer must be the failure code -1.
        call("tlog", "{}");
        // All four calls were queued before this point; await still pairs each tag with its
        // answers in arrival order.
        assertTrue(await("tlogSetEnable").startsWith("tlogSetEnable 1 succ"));
        assertTrue(await("tlogSetDebug").startsWith("tlogSetDebug 1 succ"));
        assertTrue(await("tlog").startsWith("tlog 1 succ"));
        assertTrue(await("tlog").startsWith("tlog -1 "));
        settle(500);
        // the tlog address is the game's fnsdk_ttag between hidden strings; this build has no fnsdk_ttag
        assertTrue(logged("tlog fail: (-99) ttag or tkey is empty"));
    }

    @Test
    public void ipInfoAndGiftCode() throws Exception {
        activity = start();
        call("getIpInfo", "{\"ip\":\"1.2.3.4\"}");
        // The empty message shows as two spaces between the code and the parameters.
        assertEquals("getIpInfo 1  [ip=1.2.3.4]", await("getIpInfo"));
        // The IP request is signed as md5 of the IP alone.
        assertEquals(SsjjFNUtility.md5("1.2.3.4"), sent("URL_GET_IP", "sign"));
        call("logGiftCodeActive", "{" + ROLE + ",\"giftCode\":\"G1\"}");
        assertTrue(await("logGiftCodeActive").startsWith("logGiftCodeActive 1 上传成功"));
        FNServer.Request gift = FNServer.last("URL_LOG");
        assertEquals("gift_code.php", gift.sub);
        assertEquals("G1", new JSONObject(gift.fields.get("data")).getString("giftCode"));
    }

    @Test
    public void shareLinksDataAndFCode() {
        activity = start();
        String[][] links = {{"getShareUrl", "URL_GET_SHARE"}, {"getInviteUrl", "URL_GET_INVITE"}, {"getPuzzleUrl", "URL_GET_PUZZLE"}};
        for (String[] link : links) {
            call(link[0], "{" + ROLE + "}");
            String back = await(link[0]);
            // Each link must carry the uid and roleId as the path "/s/u1/r1" and the roleName as
            // its title.
            assertTrue(back, back.startsWith(link[0] + " 1 ") && back.contains("/s/u1/r1") && back.contains("title=Ann"));
            assertEquals("r1", sent(link[1], "roleId"));
        }
        call("getShareData", "{" + ROLE + "}");
        String data = await("getShareData");
        assertTrue(data, data.startsWith("getShareData 1 获取成功") && data.contains("serverName=S1"));
        call("upFCode", "{" + ROLE + ",\"fCode\":\"F1\"}");
        assertEquals("upFCode 1  [fCode=F1]", await("upFCode"));
        assertEquals("F1", sent("URL_UP_FCODE", "fcode"));
    }

    @Test
    public void uploadCheckAndReportImage() throws Exception {
        activity = start();
        // Sets the logged-in uid to u1 from nested, escaped oauth JSON; the upload below sends it
        // as its uid field.
        call("setOauthData", "{\"oauthData\":\"{\\\"code\\\":1,\\\"msg\\\":\\\"\\\",\\\"content\\\":{\\\"uid\\\":\\\"u1\\\",\\\"name\\\":\\\"n1\\\"}}\"}");
        // The custom header must reach every upload below, whether the image is sent as data, as a
        // path or as a buffer.
        SsjjFNUtility.setRequestHeader("X-Game", "g1");
        call("uploadImage", "{\"imageData\":\"abc\"}");
        String up = await("uploadImage");
        assertTrue(up, up.startsWith("uploadImage 1 上传成功"));
        assertEquals("abc", sent("URL_UP", "filedata1"));
        assertEquals("g1", FNServer.last("URL_UP").headers.getFirst("X-Game"));
        assertEquals("u1", sent("URL_UP", "uid"));
        // Takes the text after "url=" up to the last character, the closing "]". This works only
        // while url is the last parameter printed.
        String url = up.substring(up.indexOf("url=") + 4, up.length() - 1);
        call("checkImage", "{\"imageUrl\":\"" + url + "\"}");
        assertTrue(await("checkImage").startsWith("checkImage 1 审核通过"));
        // code -2 from the server: an address it never stored
        call("checkImage", "{\"imageUrl\":\"http://127.0.0.1/other.png\"}");
        // The failure answer passes on the server's state of -2 alongside the imageUrl.
        assertEquals("checkImage -1 URL传入不正确 [imageUrl=http://127.0.0.1/other.png, state=-2]", await("checkImage"));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.png");
        // A few arbitrary bytes, including a zero; the server must receive the file byte for byte.
        Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 7});
        call("uploadImage", "{\"imagePath\":\"" + file.getAbsolutePath() + "\"}");
        assertTrue(await("uploadImage").startsWith("uploadImage 1 上传成功"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), FNServer.last("URL_UP").file);
        FNParam buffer = new FNParam("{\"fileName\":\"up.png\"}");
        // Raw bytes cannot go through the JSON text, so they are put into the FNParam as an object
        // next to the fileName.
        buffer.putObj("fileBuf", Files.readAllBytes(file.toPath()));
        call("uploadImage", buffer);
        assertTrue(await("uploadImage").startsWith("uploadImage 1 上传成功"));
        assertEquals("up.png", FNServer.last("URL_UP").fileName);
        assertEquals("g1", FNServer.last("URL_UP").headers.getFirst("X-Game"));
        call("reportIllegalImage", "{\"uid\":\"u1\",\"imageUrl\":\"" + url + "\",\"type\":\"1\",\"reason\":\"spam\"}");
        assertEquals("reportIllegalImage 1  [data=" + url + "]", await("reportIllegalImage"));
        assertEquals("spam", sent("URL_REPOET", "reason"));
    }

    @Test
    public void shareConfigStatsAndClickLink() {
        activity = start();
        call("getShareImageActionList", "{}");
        // The action list is empty until loadShareConfig has run, so this first call fails with
        // -1.
        assertTrue(await("getShareImageActionList").startsWith("getShareImageActionList -1 "));
        call("loadShareConfig", "{" + ROLE + "}");
        assertTrue(await("loadShareConfig").startsWith("loadShareConfig 1 "));
        assertEquals("Ann", sent("URL_GET_SHARE_CFG", "roleName"));
        call("getShareImageActionList", "{}");
        assertEquals("getShareImageActionList 1  [actionList=[share]]", await("getShareImageActionList"));
        call("getShareImageActionKeyList", "{\"action\":\"share\"}");
        String keys = await("getShareImageActionKeyList");
        // Each key is answered as name|type|value; the image value points at the local server, and
        // the text value takes the roleName.
        assertTrue(keys, keys.contains("bg|image|http://127.0.0.1:") && keys.contains("name|text|Ann"));
        call("shareStat", "{" + ROLE + ",\"shareTo\":\"wechat\",\"shareType\":\"text\",\"status\":\"2\"}");
        assertEquals("shareStat 1 succ null", await("shareStat"));
        settle(500);
        assertEquals("2", sent("URL_SHARE_STAT", "status"));
        assertEquals("wechat", sent("URL_SHARE_STAT", "share_to"));
        assertEquals("1", FNServer.last("URL_SHARE_STAT").reply);
        // Login and enter-game come first, so the link post sent later carries uid u1.
        call("logLoginFinish", "{\"uid\":\"u1\"}");
        call("logEnterGame", "{" + ROLE + "}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fngame://open?from=link"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // The SDK receives the link through onNewIntent, and the same intent is also handed to
        // getClickLinkFromBroswer as an object parameter.
        FNSDK.onNewIntent(link);
        FNParam param = new FNParam();
        param.putObj("intent", link);
        call("getClickLinkFromBroswer", param);
        assertEquals("getClickLinkFromBroswer 1 has data [link=fngame://open?from=link]", await("getClickLinkFromBroswer"));
        settle(1000);
        // The server gets the url field encoded, so it is decoded before the comparison.
        assertEquals("fngame://open?from=link", Uri.decode(sent("URL_POST_LINK", "url")));
        assertEquals("u1", sent("URL_POST_LINK", "uid"));
    }

    /** A plugin as SsjjFNCfg2 reads one: it names the keys it wants from cfg2. */
    public static class Plugin {
        /**
         * Keys are one comma-separated string; the cfg2 request must send it unchanged under the
         * plugin id p1.
         */
        public String onGetCfgKeys() { return "appKey,secret"; }
    }

    @Test
    public void cfg2ReplyIsRejectedByTheBuiltInKey() throws Exception {
        activity = start();
        SsjjFNCfg2.getInstance().add("p1", new Plugin());
        // The fetch runs in the background, so the checks below wait for it with settle.
        SsjjFNCfg2.getInstance().getCfg();
        settle(1000);
        assertEquals("appKey,secret", new JSONObject(sent("URL_CFG2", "data")).getString("p1"));
        assertTrue(FNServer.last("URL_CFG2").reply.contains("\"id\":\"p1\""));
        // The server's reply names p1, but the SDK logs a failed signature check and keeps none of
        // it. As a result getCfgKey gives null, with or without isCache, and isCfgKeyForce gives
        // "false".
        assertTrue(logged("cfg2 sign fail"));
        assertNull(call("getCfgKey", "{\"pluginId\":\"p1\",\"key\":\"appKey\"}"));
        assertEquals("false", call("isCfgKeyForce", "{\"pluginId\":\"p1\"}"));
        assertNull(call("getCfgKey", "{\"pluginId\":\"p1\",\"key\":\"appKey\",\"isCache\":\"true\"}"));
    }

    @Test
    public void offlinePayUnpaidUntilTheTestPays() throws Exception {
        activity = start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The server signs its replies with the private key, and djPayConfig gets the matching
        // public key as Base64 X.509 bytes, so the signatures verify until djKey is replaced.
        FNServer.djKey = pair.getPrivate();
        call("djPayConfig", "{\"secretKey\":\"" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\"}");
        assertEquals("djPayConfig 1 配置成功 []", await("djPayConfig"));
        call("djSetPayResultListener", "{}");
        FNParam pay = new FNParam();
        SsjjFNProduct product = new SsjjFNProduct();
        product.uid = "u1";
        product.productName = "gem";
        product.price = "6";
        product.productCount = "1";
        pay.putObj("productInfo", product);
        call("djPay", pay);
        // the demo channel asks no order id from URL_ORDER
        assertEquals("djPay -1 订单号为空! []", await("djPay"));
        String order = "{\"uid\":\"u1\",\"orderId\":\"o1\"}";
        call("djCheckOrder", order);
        // An unpaid order answers -1 and asks the caller to keep checking with loop=true.
        assertEquals("djCheckOrder -1 查不到该订单 [loop=true]", await("djCheckOrder"));
        assertEquals("check_order", sent("URL_SINGLE_O", "type"));
        call("djCheckOrderLoop", "{\"uid\":\"u1\",\"orderId\":\"o1\"}");
        // The loop keeps asking while the order is unpaid. After setPaid marks o1 paid at price 6,
        // its next check answers with state=1.
        settle(1000);
        FNServer.setPaid("o1", "6");
        String loop = await("djCheckOrderLoop");
        assertTrue(loop, loop.startsWith("djCheckOrderLoop 1 ") && loop.contains("state=1") && loop.contains("price=6"));
        call("djConfirmOrder", order);
        assertEquals("djConfirmOrder 1 确认订单成功 []", await("djConfirmOrder"));
        call("djCheckOrder", order);
        // After confirmation, the same check reports state=2.
        assertEquals("djCheckOrder 1 订单已确认 [state=2]", await("djCheckOrder"));
        // This oauth data also carries ext.stoken, which the history request must send as its
        // stoken field.
        call("setOauthData", "{\"oauthData\":\"{\\\"code\\\":1,\\\"msg\\\":\\\"\\\",\\\"content\\\":{\\\"uid\\\":\\\"u1\\\",\\\"name\\\":\\\"n1\\\"},\\\"ext\\\":{\\\"stoken\\\":\\\"st1\\\"}}\"}");
        call("djGetHistoryOrders", "{\"uid\":\"u1\"}");
        String history = await("djGetHistoryOrders");
        assertTrue(history, history.startsWith("djGetHistoryOrders 1 ") && history.contains("orderId=o1"));
        assertEquals("st1", sent("URL_SINGLE_O", "stoken"));
        // a reply signed with another key fails the check
        FNServer.djKey = generator.generateKeyPair().getPrivate();
        call("djConfirmOrder", order);
        assertEquals("djConfirmOrder -1 err code: -1, msg: sign error []", await("djConfirmOrder"));
    }

    @Test
    public void guestLoginThenBind() throws Exception {
        activity = start();
        call("setCallbackLoginState", "{}");
        // Stored guest data is cleared first; the tempUid that is expected is then read from the
        // server's reply to URL_TEMPLOGIN.
        FNGuestManager.getInstance().clearGuestLocal(activity);
        FNGuestManager.getInstance().guestLogin(activity);
        String login = await("setCallbackLoginState");
        String tempUid = new JSONObject(FNServer.last("URL_TEMPLOGIN").reply).getJSONObject("data").getString("tempUid");
        assertTrue(login, login.startsWith("setCallbackLoginState 1 login succ") && login.contains("uid=" + tempUid));
        assertTrue(FNGuestManager.getInstance().canShowGuestLoginButton(activity));
        SsjjFNTempManager temp = SsjjFNTempManager.getInstance();
        // The ever-normal-login flag is set here, and the test expects it to still be true after
        // the bind.
        temp.saveEverNormalLoginFlag(activity, true);
        assertTrue(temp.hasTemp(activity));
        temp.setBindLoginType("phone");
        FNGuestManager.getInstance().startBind(activity);
        settle(500);
        AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = accounts.getListView();
        // Picks the first account row of the newest dialog, and the login request must send that
        // row's text as its name.
        shadowOf(list).performItemClick(0);
        settle(1500);
        assertEquals(String.valueOf(list.getAdapter().getItem(0)), sent("URL_LON", "name"));
        assertEquals(tempUid, sent("URL_TEMPBIND", "tempuid"));
        // The bind links the guest's tempUid to the uid that the account login sent.
        assertEquals(sent("URL_LON", "uid"), sent("URL_TEMPBIND", "binduid"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Once the bind has succeeded, the guest login button is no longer offered.
        assertFalse(FNGuestManager.getInstance().canShowGuestLoginButton(activity));
        assertEquals("phone", temp.getBindType());
        assertTrue(temp.readEverNormalLoginFlag(activity));
    }

    @Test
    public void serverErrorsReachTheGame() {
        activity = start();
        // With the server stopped, the job still answers the game, with -1 and the empty-reply
        // message.
        FNServer.stop();
        call("getShareData", "{" + ROLE + "}");
        assertTrue(await("getShareData").startsWith("getShareData -1 返回值为空"));
        FNServer.start();
        // A forced status of 500 for URL_UP_FCODE gives the same empty-reply answer as no server
        // at all.
        FNServer.faults.put("URL_UP_FCODE", 500);
        call("upFCode", "{" + ROLE + ",\"fCode\":\"F1\"}");
        assertEquals("upFCode -1 返回值为空 []", await("upFCode"));
        // With a fault of 0 the server sends a body that is not JSON, and the failure answer
        // quotes that body in its text.
        FNServer.faults.put("URL_GET_SHARE", 0);
        call("getShareUrl", "{" + ROLE + "}");
        String notJson = await("getShareUrl");
        assertTrue(notJson, notJson.startsWith("getShareUrl -1 ") && notJson.contains("<html>not json</html>"));
    }
}
