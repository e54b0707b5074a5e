/*
 * Opens chats and group pages in a messaging client by building a custom-scheme URI and starting
 * an Activity with it as the Intent's data. All three methods follow the same path: a null param
 * or a blank required field gives -1 and false; otherwise the Activity comes from
 * FNSDK.getActivity, the URI is logged and started, and the result is 1 and true. Any exception on
 * the way ends in one shared -1 callback saying the client is missing or too old.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

public class QQApi extends ApiClass
{
    /** 打开QQ群
     * @param param   参数，不可为空， 需传递字段：
     *          groupNumber: String qq群号
     *
     * @param callback 回调,可能的值:
     *      成功:  1
     *      失败: -1
     */
    public boolean openQQGroupNative(FNParam param, FNBack callback) {
        try {
            if (param == null) {
                if (callback != null) {
                    callback.onBack(-1, "参数不能为null", null);
                }
                return false;
            }
            String groupNumber = param.get("groupNumber");
            // Whitespace-only numbers count as blank, but an accepted number is inserted untrimmed
            // and without URI encoding.
            if (groupNumber == null || groupNumber.trim().length() == 0) {
                if (callback != null) {
                    callback.onBack(-1, "param.put(\"groupNumber\", \"[值]\") 的值为空", null);
                }
                return false;
            }

            Activity activity = FNSDK.getActivity(param);
            // 启动QQ客户端，
            Intent intent=new Intent();
            String url = "mqqwpa://im/chat?chat_type=group&uin=replaceNumber&version=1";
            url = url.replace("replaceNumber", groupNumber);

            LogUtil.log("openQQGroup: "+url);
            intent.setData(Uri.parse(url));
            // Android's startActivity throws ActivityNotFoundException when nothing handles the
            // URI, and a null activity throws NullPointerException; both land in the catch below.
            activity.startActivity(intent);

            if (callback != null) {
                callback.onBack(1, "succ", null);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only from the catch, since every path without an exception has already returned.
        if (callback != null) {
            callback.onBack(-1, "未安装手Q或安装的版本不支持", null);
        }
        return false;
    }

    /**
     * Opens a one-to-one chat with the account in "qqNumber"; the flow is the same as
     * openQQGroupNative, differing only in the required field and "chat_type=wpa" in the URI.
     */
    public boolean openQQContacterNative(FNParam param, FNBack callback) {
        try {
            if (param == null) {
                if (callback != null) {
                    callback.onBack(-1, "参数不能为null", null);
                }
                return false;
            }
            String qqNumber = param.get("qqNumber");
            if (qqNumber == null || qqNumber.trim().length() == 0) {
                if (callback != null) {
                    callback.onBack(-1, "param.put(\"qqNumber\", \"[值]\") 的值为空", null);
                }
                return false;
            }

            Activity activity = FNSDK.getActivity(param);

            // 启动QQ客户端，
            Intent intent=new Intent();
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=replaceNumber&version=1";
            url = url.replace("replaceNumber", qqNumber);

            LogUtil.log("openQQContacter: "+url);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            if (callback != null) {
                callback.onBack(1, "succ", null);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onBack(-1, "未安装手Q或安装的版本不支持", null);
        }
        return false;
    }

    /*
     * 加qq群接口
     * param key  qq群的key
     */
    public boolean joinQQGroupNative(FNParam param, FNBack callback){
        try{
            if (param == null) {
                if (callback != null) {
                    callback.onBack(-1, "参数不能为null", null);
                }
                return false;
            }
            String key = param.get("key");
            if (key == null || key.trim().length() == 0) {
                if (callback != null) {
                    callback.onBack(-1, "param.put(\"key\", \"[值]\") 的值为空", null);
                }
                return false;
            }

            Activity activity = FNSDK.getActivity(param);

            Intent intent =new Intent();
            // The key is appended raw after an already percent-encoded query and becomes the value
            // of its last k parameter, e.g. key "abc" ends the URI with "%26k%3Dabc".
            String  url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"+key;
            LogUtil.log("joinQQGroup: "+url);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            if (callback != null) {
                callback.onBack(1, "succ", null);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Same failure result as the other methods, whatever exception was caught.
        if (callback != null) {
            callback.onBack(-1, "未安装手Q或安装的版本不支持", null);
        }
        return false;
    }
}
