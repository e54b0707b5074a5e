/*
 * Defines the abstract base for platform-specific extra features. A subclass reports which
 * function names it handles through isSurportApi and overrides the no-op hooks it needs. Every
 * default method here does nothing and never calls its listener. The nested classes and interfaces
 * are data holders and callback contracts for share, VIP page, real-name, anti-addiction and Momo
 * social calls.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class SsjjFNSpecialAdapter {

    /**
     * The only abstract member; each subclass must decide per function name whether it supports
     * it.
     */
    public abstract boolean isSurportApi(String funcName);

    /**
     * Default does nothing; subclasses override it to set up with the main SDK adapter.
     */
    public void init(Activity context, SsjjFNAdapter sdk) {
    }

    /**
     * Case-sensitive exact match. It returns false for a null or blank funcName or an empty list,
     * and null entries never match. Example: isIn("share", "login", "share") stops at the second
     * entry and returns true.
     */
    public boolean isIn(String funcName, String... funcNames) {
        boolean result = false;

        if (funcName != null && funcName.trim().length() > 0) {
            if (funcNames != null && funcNames.length > 0) {
                for (String s : funcNames) {
                    if (funcName.equals(s)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Default ignores the call and never calls the listener, so a caller waiting on a callback
     * gets none unless a subclass overrides this.
     */
    public void invoke(Activity context, String funcName, SsjjFNParams params,
            SsjjFNListener listener) {
    }

    // 应用宝相关-------------------------------------------------------------------------

    public static class YybShareInfo {
        public String title;
        public String desc;
        public String url;
        public String imgUrl;
        public String imgPath;
        /**
         * Defaults to true; the other share fields start as null.
         */
        public boolean isOpenQQShare = true;
    }

    /**
     * Result callbacks for the yyb share calls below; the default implementations never call any
     * of them.
     */
    public interface YybShareListener {
        public void onSuccess();

        public void onFailed(String errmsg);

        public void onCancel();
    }

    /**
     * No-op by default; shareInfo and listener are not read.
     */
    public void yybShare(Activity context, YybShareInfo shareInfo,
            YybShareListener listener) {
    }

    /**
     * No-op by default, like yybShare.
     */
    public void yybShareWithPhoto(Activity context, YybShareInfo shareInfo,
            YybShareListener listener) {
    }

    // UC相关-------------------------------------------------------------------------
    public interface UCShowVipPageListener {
        /**
         * Callbacks for ucShowVipPage, which by default does nothing and calls neither one.
         */
        public void onExitPage();

        public void onFailed();
    }

    /**
     * No-op by default.
     */
    public void ucShowVipPage(Activity context, UCShowVipPageListener listener) {
    }

    // qihoo相关-------------------------------------------------------------------------
    public interface QihooRegRealNameListener {
        /**
         * The result arrives as a string code whose meaning is set by the implementing subclass.
         */
        public void onCompleted(String code);
    }

    public interface QihooQueryAntiAddictionListener {
        public void onCompleted(String code);
    }

    /**
     * Unlike YybShareInfo, all text fields start as empty strings rather than null, and the
     * orientation flag starts false.
     */
    public static class QihooShareInfo {
        public String title = "";
        public String desc = "";
        public String picture = "";
        public String icon = "";
        public String bgImg = "";
        public boolean isLandScape = false;
    }

    /**
     * Result callbacks for qihooShare; a success carries a result string and a failure carries a
     * message.
     */
    public interface QihooShareListener {
        public void onSuccess(String result);

        public void onFailed(String msg);
    }

    /**
     * This and the two Qihoo methods below are no-ops by default and never call their listener.
     */
    public void qihooRegRealName(Activity context,
            QihooRegRealNameListener listener) {
    }

    public void qihooQueryAntiAddiction(Activity context,
            QihooQueryAntiAddictionListener listener) {
    }

    public void qihooShare(Activity context, QihooShareInfo info,
            QihooShareListener listener) {
    }

    // momo相关 -------------------------------------------------------------------------
    public static class MomoConstellation {
        /**
         * Every flag starts at 0 and every name at an empty string. The fields are public static
         * and not final, so their values can be assigned at run time.
         */
        public static int Flag_UNKNOW = 0;
        public static int Flag_Aries = 0;
        public static int Flag_Taurus = 0;
        public static int Flag_Gemini = 0;
        public static int Flag_Cancer = 0;
        public static int Flag_Leo = 0;
        public static int Flag_Virgo = 0;
        public static int Flag_Libra = 0;
        public static int Flag_Scorpio = 0;
        public static int Flag_Sagittarius = 0;
        public static int Flag_Capricorn = 0;
        public static int Flag_Aquarius = 0;
        public static int Flag_Pisces = 0;

        public static String Name_UNKNOW = "";
        public static String Name_Aries = "";
        public static String Name_Taurus = "";
        public static String Name_Gemini = "";
        public static String Name_Cancer = "";
        public static String Name_Leo = "";
        public static String Name_Virgo = "";
        public static String Name_Libra = "";
        public static String Name_Scorpio = "";
        public static String Name_Sagittarius = "";
        public static String Name_Capricorn = "";
        public static String Name_Aquarius = "";
        public static String Name_Pisces = "";
    };

    /**
     * A non-static inner class, so creating one needs an enclosing SsjjFNSpecialAdapter instance.
     */
    public class MomoUserInfo {
        public String name;
        public String userId;
        public String displayName;
        public String sign;
        public String city;
        public String birthday;
        public String regTime;
        public int age;
        public String distance;
        public float score;

        public boolean isMomoVip;
        public int momoVipLevel;

        public int photoCount;
        public String[] largePhotoUrls;
        public String[] smallPhotoUrls;

        public int profileVersion;
        public boolean isAuthorized;
        public String sexFlag;
        public String constellationName;
        public int constellationFlag;

        @Override
        public String toString() {
            // Arrays are printed with Arrays.toString, so a null array shows as "null". Fields are
            // labelled under the prefix "MonoUserInfo".
            return "MonoUserInfo [LargePhotoUrls="
                    + Arrays.toString(largePhotoUrls) + ", SmallPhotoUrls="
                    + Arrays.toString(smallPhotoUrls) + ", Birthday="
                    + birthday + ", City=" + city + ", ProfileVersion="
                    + profileVersion + ", isMomoVip=" + isMomoVip
                    + ", RegTime=" + regTime + ", Score=" + score + ", UserId="
                    + userId + ", Name=" + name + ", DisplayName="
                    + displayName + ", PhotoCount=" + photoCount + ", Sign="
                    + sign + ", Age=" + age + ", Distance=" + distance
                    + ", isAuthorized=" + isAuthorized + ", MomoVipLevel="
                    + momoVipLevel + ", sexFlg=" + sexFlag
                    + ", constellationName=" + constellationName
                    + ", constellationFlag=" + constellationFlag + "]";
        }
    }

    /**
     * An inner class, but its int constants are compile-time constants and can be read without any
     * instance.
     */
    public class MomoAuthType {
        /** 获取所有授权信息 */
        public static final int TYPE_AUTH_ALL = 0;
        /** 只获取没有被授权的功能 */
        public static final int TYPE_AUTH_NO = 1;
        /** 获取授权成功的功能 */
        public static final int TYPE_AUTH_OK = 2;
    }

    /**
     * Int codes for the share destination: feed, group, or a single chat.
     */
    public class MomoShareType {
        /** 分享到陌陌动态消息页 */
        public static final int TYPE_SHARE_FEED = 0;
        /** 群 */
        public static final int TYPE_SHARE_GROUP = 1;
        /** 分享到某个单聊页（即对话框界面）中 */
        public static final int TYPE_SHARE_FRIEND = 2;
    }

    /**
     * Delivers a MomoUserInfo on success; failure carries no detail.
     */
    public interface MomoGetUserInfoListener {
        /** 获取成功 */
        public void onGetInfoSuccess(MomoUserInfo info);

        /** 获取失败 */
        public void onGetInfoFailed();
    }

    /**
     * On success, delivers one page of chat partners as a list of MomoUserInfo.
     */
    public interface MomoFriendListListener {
        /** 获取成功 */
        public void onFriendListSuccess(ArrayList<MomoUserInfo> info);

        /** 获取失败 */
        public void onFriendListFailed();
    }

    /**
     * Three outcomes for Momo shares: success, failure or cancel.
     */
    public interface MomoShareListener {
        /** 分享成功 */
        public void onShareSuccess();

        /** 分享失败 */
        public void onShareFailed();

        /** 取消分享 */
        public void onShareCancel();
    }

    /**
     * No-op by default.
     */
    public void wxLogin(Activity context) {
    }

    /**
     * This overload takes no auth type; like the String overload below, it does nothing by
     * default.
     */
    public void momoGetUserInfo(MomoGetUserInfoListener listener) {
    }

    public void momoGetUserInfo(String authtype,
            MomoGetUserInfoListener listener) {
    }

    /** 打开分享界面，可以预定分享消息 */
    public void momoGetShareWithUiItent(Activity context, int type,
            String title, String text, String imgUrl, MomoShareListener listener) {
    }

    /** 分享到陌陌动态消息页 */
    public void momoShareToFeed(Activity context, String text, File imgFile,
            String extra, MomoShareListener listener) {
    }

    /** 分享到单聊页面。 */
    public void momoShareToFriend(Activity context, String title, String text,
            String extra, MomoShareListener listener) {
    }

    /** 查询和谁进行过单聊即查询你的单聊好友列表 */
    public void momoGetFriendList(int page, MomoFriendListListener listener) {
    }

    /** 显示陌陌用户中心的浮动logo */
    public void momoShowUserCenterLogo(Activity context, int position) {
    }

    /** 隐藏陌陌用户中心的浮动logo */
    public void momoHideUserCenterLogo(Activity context) {
    }

    /**
     * No-op by default, like the other Momo user-center hooks.
     */
    public void momoShowUserCenter(Activity context) {
    }

    /** 意见反馈 */
    public void momoFeedback(Activity context) {
    }

    /** 查找附近的用户 */
    public void cwEntryThirdNearbyUser(Activity context) {
    }
}
