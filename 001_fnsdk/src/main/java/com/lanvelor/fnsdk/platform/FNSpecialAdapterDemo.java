/*
 * Simulated platform-specific APIs. isSurportApi answers from a fixed tag list. Each API shows a
 * toast with its own name and, where it takes a listener, calls back success at once on the
 * caller's thread with fixed sample data. Many methods toast with the activity stored by init
 * rather than the one passed in, so init has to run before them.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNSpecialAdapter;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;

import java.io.File;
import java.util.ArrayList;

public class FNSpecialAdapterDemo extends SsjjFNSpecialAdapter {

    private Activity activity = null;
    @SuppressWarnings("unused")
    private FNAdapterDemo adapter = null;

    @Override
    public void init(Activity activity, SsjjFNAdapter adp) {
        this.activity = activity;
        // The cast throws ClassCastException unless the adapter is an FNAdapterDemo or a subclass
        // such as FNAdapter.
        this.adapter = (FNAdapterDemo) adp;
    }

    // ================================================= 特殊接口 =================================================

    @Override
    public boolean isSurportApi(String tag) {
        // Support depends on this list of fifteen tags, each of which has an override below.
        return isIn(tag, new String[] { SsjjFNTag.API_qihooRegRealName, SsjjFNTag.API_qihooQueryAntiAddiction, SsjjFNTag.API_qihooShare,
                SsjjFNTag.API_ucShowVipPage, SsjjFNTag.API_momoFeedback, SsjjFNTag.API_momoGetFriendList,
                SsjjFNTag.API_momoGetShareWithUiItent, SsjjFNTag.API_momoGetUserInfo, SsjjFNTag.API_momoShareToFeed,
                SsjjFNTag.API_momoShowUserCenterLogo, SsjjFNTag.API_momoHideUserCenterLogo, SsjjFNTag.API_momoShowUserCenter,
                SsjjFNTag.API_momoShareToFriend, SsjjFNTag.API_yybShare, SsjjFNTag.API_yybShareWithPhoto });
    }

    /**
     * Overwritten on every call, so only the latest listener is kept.
     */
    private SsjjFNSpecialAdapter.QihooRegRealNameListener regRealNameListener;

    @Override
    public void qihooRegRealName(Activity activity, SsjjFNSpecialAdapter.QihooRegRealNameListener listener) {
        regRealNameListener = listener;
        Toast.makeText(activity, "qihooRegRealName", Toast.LENGTH_SHORT).show();

        // 模拟
        if (regRealNameListener != null) {
            // Completes at once with an empty string as the result.
            regRealNameListener.onCompleted("");
        }
    }

    private SsjjFNSpecialAdapter.QihooQueryAntiAddictionListener antiAddictionListener;

    @Override
    public void qihooQueryAntiAddiction(Activity activity, SsjjFNSpecialAdapter.QihooQueryAntiAddictionListener listener) {
        antiAddictionListener = listener;
        Toast.makeText(activity, "qihooQueryAntiAddiction", Toast.LENGTH_SHORT).show();

        // 模拟
        if (antiAddictionListener != null) {
            // Always reports the fixed result "2".
            antiAddictionListener.onCompleted("2");
        }
    }

    @Override
    public void qihooShare(Activity activity, SsjjFNSpecialAdapter.QihooShareInfo info, SsjjFNSpecialAdapter.QihooShareListener listener) {
        Toast.makeText(activity, "qihooShare", Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            // Always reports success with the fixed string "weixin_friends".
            listener.onSuccess("weixin_friends");
        }
    }

    @Override
    public void ucShowVipPage(Activity activity, SsjjFNSpecialAdapter.UCShowVipPageListener listener) {
        // Shows the toast only; the listener is not called.
        Toast.makeText(activity, "ucShowVipPage", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void momoFeedback(Activity activity) {
        Toast.makeText(activity, "momoFeedback", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void momoGetFriendList(int fromIdx, SsjjFNSpecialAdapter.MomoFriendListListener listener) {
        Toast.makeText(activity, "momoGetFriendList", Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            // Returns a list holding exactly one friend, whatever fromIdx is.
            ArrayList<MomoUserInfo> infos = new ArrayList<MomoUserInfo>();
            // Starts from the sample profile and overrides only name and id; age, birthday and the
            // other fields keep their sample values.
            MomoUserInfo info = buildSampleUserInfo();
            info.name = "MomoUser";
            info.userId = "2222222222";
            infos.add(info);
            listener.onFriendListSuccess(infos);
        }
    }

    @Override
    public void momoGetShareWithUiItent(Activity activity, int shareType, String title, String des, String url,
            final SsjjFNSpecialAdapter.MomoShareListener listener) {
        Toast.makeText(this.activity, "momoGetShareWithUiItent", Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            listener.onShareSuccess();
        }
    }

    /**
     * Builds a fresh object on each call, so a caller changing one result does not affect later
     * ones.
     */
    private MomoUserInfo buildSampleUserInfo() {
        MomoUserInfo info = new MomoUserInfo();
        info.userId = "111111111";
        info.name = "fntest";
        info.age = 18;
        info.birthday = "1990-01-01";
        info.sexFlag = "M";
        info.score = -1;
        info.regTime = "6分钟前";
        return info;
    }

    @Override
    public void momoGetUserInfo(SsjjFNSpecialAdapter.MomoGetUserInfoListener listener) {
        Toast.makeText(activity, "momoGetUserInfo", Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            listener.onGetInfoSuccess(buildSampleUserInfo());
        }
    }

    @Override
    public void momoGetUserInfo(String userId, final SsjjFNSpecialAdapter.MomoGetUserInfoListener listener) {
        Toast.makeText(activity, "momoGetUserInfo, " + userId, Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            MomoUserInfo info = buildSampleUserInfo();
            info.userId = userId;
            // The name is derived from the id; for example, userId "42" yields "42的用户名".
            info.name = userId + "的用户名";
            listener.onGetInfoSuccess(info);
        }
    }

    @Override
    public void momoShareToFeed(Activity activity, String fileUri, File file, String des,
            final SsjjFNSpecialAdapter.MomoShareListener listener) {
        Toast.makeText(this.activity, "momoShareToFeed, " + fileUri, Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            listener.onShareSuccess();
        }
    }

    @Override
    public void momoShowUserCenterLogo(Activity activity, int dir) {
        // dir is only echoed in the toast.
        Toast.makeText(this.activity, "momoShowUserCenterLogo, " + dir, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void momoHideUserCenterLogo(Activity activity) {
        Toast.makeText(this.activity, "momoHideUserCenterLogo", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void momoShareToFriend(Activity activity, String fileUri, String momoUserId, String des,
            final SsjjFNSpecialAdapter.MomoShareListener listener) {
        Toast.makeText(this.activity, "momoShareToFriend", Toast.LENGTH_SHORT).show();

        // 模拟
        if (listener != null) {
            listener.onShareSuccess();
        }
    }

    @Override
    public void momoShowUserCenter(Activity activity) {
        Toast.makeText(this.activity, "momoShowUserCenter", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void yybShare(Activity activity, SsjjFNSpecialAdapter.YybShareInfo info, SsjjFNSpecialAdapter.YybShareListener listener) {
        Toast.makeText(this.activity, "yybShare", Toast.LENGTH_SHORT).show();
        // The listener is called with no null check, so callers must pass a non-null one; the same
        // holds for yybShareWithPhoto.
        listener.onSuccess();
    }
    
    @Override
	public void yybShareWithPhoto(Activity activity, YybShareInfo info,
			YybShareListener listener) {
    	Toast.makeText(this.activity, "yybShareWithPhoto", Toast.LENGTH_SHORT).show();
        listener.onSuccess();
	}

}
