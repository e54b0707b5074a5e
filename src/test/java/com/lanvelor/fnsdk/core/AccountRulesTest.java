package com.lanvelor.fnsdk.core;

import android.app.Activity;

import com.lanvelor.fnsdk.AccountPayTest;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.stub.FNServerLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.lanvelor.fnsdk.Game.*;
import static org.junit.Assert.*;

/** The rules in front of login and pay (server switches) and the dispatcher's code conversion. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    final AccountPayTest game = new AccountPayTest();

    @Before
    public void start() {
        game.start();
    }

    @After
    public void clearSwitches() {
        SsjjFNConfig.getInstance().parseConfig("");
    }

    @Test
    public void loginSwitchClosesLogin() {
        SsjjFNConfig.getInstance().parseConfig("{\"login\":{\"enable\":\"0\",\"msg\":\"登录维护中\",\"startTime\":1}}");
        FNSDK.invoke("setCallbackLoginState", new FNParam(), game.back("state"));
        game.call("login", "{}");
        assertEquals("登录提示", title());
        click("确定");
        assertEquals("[login 1 succ null, state -1 登录维护中]", game.backs.toString());
    }

    @Test
    public void paySwitchClosesPayOnItsServersOnly() {
        SsjjFNConfig.getInstance().parseConfig("{\"pay\":{\"enable\":\"0\",\"msg\":\"充值维护中\",\"startTime\":1,\"servers\":\"s1|s2\"}}");
        game.call("pay", "{\"uid\":\"fnuid0001\",\"serverId\":\"s3\"}");
        assertEquals("充值接口 pay();", title());
        click("充值成功");
        game.call("pay", "{\"uid\":\"fnuid0001\",\"serverId\":\"S2\"}");
        assertEquals("充值提示", title());
        click("确定");
        assertEquals("[pay 1 succ fnuid0001, pay -1 充值维护中 fnuid0001]", game.backs.toString());
    }

    @Test
    public void anUnboundGuestIsAskedToBindInsteadOfPaying() {
        SsjjFNTempManager.getInstance().tempUser = new SsjjFNTempManager.TempUser();
        game.call("pay", "{\"uid\":\"fnuid0001\"}");
        SsjjFNTempManager.getInstance().reset();
        assertEquals("温馨提示", title());
        assertEquals("[]", game.backs.toString());
    }

    /** setOauthData for an unbound guest (its rawUid is empty), as the game's server gives it. */
    static String guestOauth(String uid) {
        return "{\"oauthData\":\"{\\\"code\\\":1,\\\"msg\\\":\\\"\\\",\\\"content\\\":{\\\"uid\\\":\\\"" + uid
                + "\\\",\\\"name\\\":\\\"g\\\",\\\"ext\\\":{\\\"rawUid\\\":\\\"\\\"}}}\"}";
    }

    @Test
    public void aGuestsBindReminderEndsAtLogoutAndAtBind() {
        SsjjFNConfig.getInstance().parseConfig("{\"tempUser\":{\"enable\":\"1\",\"bindDelay\":1}}");
        SsjjFNTempManager temp = SsjjFNTempManager.getInstance();
        temp.tempUser = new SsjjFNTempManager.TempUser();
        temp.tempUser.tempUid = "t1";
        game.call("setOauthData", guestOauth("t1"));
        game.call("logout", "{}");
        settle(1500);
        assertNotEquals("温馨提示", title());
        game.call("pay", "{\"uid\":\"fnuid0001\"}");
        assertEquals("充值接口 pay();", title());
        click("充值成功");
        // a guest who binds before the reminder is due is not reminded
        SsjjFNConfig.getInstance().parseConfig("{\"tempUser\":{\"enable\":\"1\",\"bindDelay\":5}}");
        SsjjFNLang.setLang(FNServerLang.class);
        FNGuestManager.getInstance().clearGuestLocal(game.activity);
        FNGuestManager.getInstance().guestLogin(game.activity);
        settle(1500);
        game.call("setOauthData", guestOauth(temp.tempUser.tempUid));
        FNGuestManager.getInstance().startBind(game.activity);
        settle(500);
        click("fn_user_01");
        settle(1500);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        settle(4000);
        assertNotEquals("温馨提示", title());
    }

    @Test
    public void routerCodesAreConvertedExceptForCheckUpdate() {
        game.call("addFNEventListener", "{}");
        game.call("pickImageFromLocal", "{}");
        FNSDK.onActivityResult(0x7002, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        game.call("checkUpdate", "{}");
        click("onNotNewVersion 无新版本");
        assertEquals("[addFNEventListener -1 参数[eventName]不能为空, pickImageFromLocal -2 用户取消 null, checkUpdate 1  null]",
                game.backs.toString());
    }
}
