/*
 * Each test drives the SDK as a game would: call wraps Game.call with a recording FNBack, click is
 * given the text of the choice to take, and the closing assertion compares the whole backs list,
 * so both the answers and their order are checked. JUnit builds a new instance per test, so backs
 * starts empty each time. Answers from a listener registered once interleave in backs with each
 * call's own answer.
 */
package com.lanvelor.fnsdk;

import android.app.AlertDialog;

import com.lanvelor.fnsdk.core.SsjjFNSpecial;
import com.lanvelor.fnsdk.core.SsjjFNSpecialAdapter;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.lanvelor.fnsdk.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Account, pay, role logs, centre and exit jobs, each through FNSDK.invoke after the program's own start. */
@RunWith(RobolectricTestRunner.class)
public class AccountPayTest {

    /** Every answer a game got, as "tag code msg". */
    public final List<String> backs = new ArrayList<>();
    public DemoActivity activity;

    /**
     * Runs before every test; the activity it returns is needed by the special-channel test.
     */
    @Before
    public void start() {
        activity = Game.start();
    }

    public FNBack back(final String tag) {
        return new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam param) {
                // A null param adds nothing after the message, as in state 5 logout succ;
                // otherwise the param's uid value follows.
                backs.add(tag + " " + code + " " + msg + (param == null ? "" : " " + param.get("uid")));
            }
        };
    }

    public void call(String tag, String json) {
        Game.call(tag, json, back(tag));
    }

    @Test
    public void loginSwitchAndLogoutReachTheLoginState() {
        // The state listener is registered once, straight through FNSDK.invoke, and every later
        // login outcome reaches it.
        FNSDK.invoke("setCallbackLoginState", new FNParam(), back("state"));
        call("login", "{}");
        assertEquals("登录接口 login();", title());
        click("fn_user_03");
        call("login", "{}");
        click("登录失败");
        call("login", "{}");
        click("登录取消");
        call("switchUser", "{}");
        assertEquals("切换帐号接口 switchUser();", title());
        click("fn_user_05");
        call("logout", "{}");
        // Each login and switch call answers 1 at once; the chosen outcome then reaches the state
        // listener with 1 login, -1 failure, -2 cancel, 3 switch or 5 logout, the picked account
        // carried as uid.
        assertEquals("[login 1 succ null, state 1 login succ fnuid0003, login 1 succ null, state -1 登录失败, "
                + "login 1 succ null, state -2 login cancel, switchUser 1 succ null, state 3 switch succ fnuid0005, "
                + "state 5 logout succ, logout 1 succ null]", backs.toString());
    }

    @Test
    public void payAnswersEachButtonAndChecksTheUid() {
        String product = "{\"uid\":\"fnuid0001\",\"productName\":\"gem\",\"price\":\"6\",\"productId\":\"p6\"}";
        call("pay", product);
        assertEquals("充值接口 pay();", title());
        // fnres/game/fn_productid.list converts p6 before the channel sees it.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .contains("productId = com.lanvelor.fnsdk.demo.gem6"));
        click("充值成功");
        call("pay", product);
        click("充值失败");
        call("pay", product);
        click("充值取消");
        // A request with only productName is answered -1 at once, and the same message is shown as
        // a toast.
        call("pay", "{\"productName\":\"gem\"}");
        assertEquals(", 值为：null", ShadowToast.getTextOfLatestToast());
        // The failure and cancel answers still carry fnuid0001, so the request's uid comes back
        // with every outcome.
        assertEquals("[pay 1 succ fnuid0001, pay -1  fnuid0001, pay -2 cancel fnuid0001, pay -1 , 值为：null null]",
                backs.toString());
    }

    @Test
    public void roleLogsNeedLogLoginFinishFirst() {
        call("login", "{}");
        // Before logLoginFinish a role log opens an error dialog, which the next click closes; the
        // expected list shows the call itself still answers 1 succ.
        call("logSelectServer", "{\"serverId\":\"s1\",\"roleLevel\":\"1\"}");
        assertEquals("日志接口错误提示", title());
        click("确定");
        call("logLoginFinish", "{\"uid\":\"fnuid0001\"}");
        call("logSelectServer", "{\"serverId\":\"s1\",\"roleLevel\":\"1\"}");
        call("logCreateRole", "{\"roleId\":\"r1\",\"roleName\":\"hero\",\"serverId\":\"s1\"}");
        call("logRoleLevel", "{\"roleLevel\":\"2\",\"serverId\":\"s1\"}");
        call("logEnterGame", "{\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"2\",\"serverId\":\"s1\"}");
        // The latest dialog is not showing, so none of the role logs after logLoginFinish left a
        // dialog open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("进入游戏日志"));
        assertEquals("[login 1 succ null, logSelectServer 1 succ null, logLoginFinish 1 succ fnuid0001, logSelectServer 1 succ null, "
                + "logCreateRole 1 succ null, logRoleLevel 1 succ null, logEnterGame 1 succ null]", backs.toString());
        // The role id sent by the role logs ends up in the log manager singleton.
        assertEquals("r1", com.lanvelor.fnsdk.core.SsjjFNLogManager.getInstance().getRoleId());
    }

    @Test
    public void centreAndExit() {
        // tags and toasts are parallel arrays: toasts[i] is the text that tags[i] shows.
        String[] tags = {"showUserCenter", "showGameCenter", "showBBS", "showFloatBar", "hideFloatBar"};
        String[] toasts = {"打开个人中心", "打开游戏中心", "打开论坛", "显示悬浮窗", "隐藏悬浮窗"};
        for (int i = 0; i < tags.length; i++) {
            call(tags[i], "{}");
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        call("showExitDialog", "{}");
        assertEquals("退出对话框接口 showPlatformExitDialog();", title());
        // Cancel answers -2 cancel exit and confirm answers 1 exit app, both under the same
        // showExitDialog tag.
        click("取消退出");
        call("showExitDialog", "{}");
        click("确定退出");
        // release is its own FNSDK entry point rather than an invoke tag, yet it answers through
        // the same recording callback.
        FNSDK.release(new FNParam(), back("release"));
        assertEquals("退出释放sdk资源", ShadowToast.getTextOfLatestToast());
        assertEquals("[showUserCenter 1 succ null, showGameCenter 1 succ null, showBBS 1 succ null, showFloatBar 1 succ null, "
                + "hideFloatBar 1 succ null, showExitDialog -2 cancel exit, showExitDialog 1 exit app, release 1 succ]",
                backs.toString());
    }

    @Test
    public void unsupportedTagAndEventListeners() {
        call("noSuchApi", "{}");
        // An unknown tag answers -1 before anything else is recorded, naming the tag in its
        // message.
        assertEquals("noSuchApi -1 不支持: noSuchApi null", backs.get(0));
        for (String tag : new String[] {"addFNEventListener", "removeFNEventListener", "notifyFNEventListener"}) {
            assertTrue(tag, FNSDK.isSupport(tag));
        }
        // The listener is registered for the event name hello; a notify with that name reaches it
        // with the notify's params, so its entry shows u9 after an empty message.
        FNSDK.invoke("addFNEventListener", new FNParam("{\"eventName\":\"hello\"}"), back("event"));
        call("notifyFNEventListener", "{\"eventName\":\"hello\",\"uid\":\"u9\"}");
        // contains checks only for the event entry, whatever else backs holds; the list itself is
        // the failure message.
        assertTrue(backs.toString(), backs.contains("event 1  u9"));
    }

    @Test
    public void specialCallsReachTheDemoChannel() {
        SsjjFNSpecial special = SsjjFNSpecial.getInstance();
        special.qihooQueryAntiAddiction(activity, new SsjjFNSpecialAdapter.QihooQueryAntiAddictionListener() {
            public void onCompleted(String code) {
                backs.add("anti " + code);
            }
        });
        special.momoGetUserInfo("m7", new SsjjFNSpecialAdapter.MomoGetUserInfoListener() {
            public void onGetInfoSuccess(SsjjFNSpecialAdapter.MomoUserInfo info) {
                backs.add("momo " + info.name);
            }
            public void onGetInfoFailed() {
            }
        });
        special.yybShare(activity, new SsjjFNSpecialAdapter.YybShareInfo(), new SsjjFNSpecialAdapter.YybShareListener() {
            public void onSuccess() {
                backs.add("yyb");
            }
            public void onFailed(String msg) {
            }
            public void onCancel() {
            }
        });
        special.ucShowVipPage(activity, null);
        assertEquals("ucShowVipPage", ShadowToast.getTextOfLatestToast());
        // All three listeners have fired by now, in call order, without a looper step, and
        // ucShowVipPage accepted a null listener.
        assertEquals("[anti 2, momo m7的用户名, yyb]", backs.toString());
        assertTrue(FNSDK.isSupport("qihooShare") && FNSDK.isSupport("momoShowUserCenter"));
    }

}
