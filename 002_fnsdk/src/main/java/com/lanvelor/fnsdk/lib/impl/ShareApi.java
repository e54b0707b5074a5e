/*
 * Share entry points over the FNShare and ShareStat singletons: setup and teardown with the
 * current Activity, share-event reporting, listing targets, sharing to one named target, and
 * sharing through a target-picker dialog. Every share call first runs validateShareParams, which
 * rejects a null param or a blank "shareType" and fills blank uid, roleId, roleName and serverId
 * from SsjjFNLogManager into the caller's param. The param is then copied by JSON into an
 * FNShareItem. Listener events become FNBack codes with the item's JSON as payload. shareTo hands
 * over to shareToList when the param carries a target list.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.app.Activity;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.core.share.FNShareDialogListener;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareStat;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.util.List;

// 分享接口
public class ShareApi extends ApiClass
{
    public void init(FNParam param, FNBack callback) {
        Activity activity = FNSDK.getActivity(param);
        FNShare.getInstance().init(activity);
    }

    public void release(FNParam param, FNBack callback) {
        Activity activity = FNSDK.getActivity(param);
        FNShare.getInstance().release(activity);
    }

    /**
     * True for null, empty or whitespace-only strings, e.g. "  " is blank.
     */
    private boolean isBlank(String param) {
        if (param == null || param.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns an error message, or null when valid; a valid param has been changed in place, so
     * the filled ids flow into the FNShareItem later built from it.
     */
    private String validateShareParams(FNParam param) {
        if (param == null) {
            return "参数不能为null";
        }
        if (isBlank( param.get("shareType"))) {
            return "shareType不能为空";
        }

        if (isBlank(param.get("uid"))) {
            // Only blank fields are filled; values the caller supplied are kept.
            param.put("uid", SsjjFNLogManager.getInstance().getUid());
        }
        if (isBlank(param.get("roleId"))) {
            param.put("roleId", SsjjFNLogManager.getInstance().getRoleId());
        }
        if (isBlank(param.get("roleName"))) {
            param.put("roleName", SsjjFNLogManager.getInstance().getRoleName());
        }
        if (isBlank(param.get("serverId"))) {
            param.put("serverId", SsjjFNLogManager.getInstance().getServerId());
        }

        return null;
    }

    // 分享打点
    public void shareStat(FNParam param, final FNBack callback) {
        String validString = validateShareParams(param);
        // A null validation result counts as blank, so only a real error message takes this
        // branch.
        if (!isBlank(validString)) {
            if (callback != null) {
                FNParam callbackParam = new FNParam();
                if (param != null) {
                    // The failure payload is a JSON copy of the input, or an empty FNParam when
                    // param is null.
                    callbackParam.fromJson(param.toJson());
                }
                callback.onBack(-1, "分享失败 " + validString, callbackParam);
            }
            return;
        }

        Activity activity = FNSDK.getActivity(param);
        FNShareItem shareItem = new FNShareItem();
        shareItem.fromJson(param.toJson());

        // "status" defaults to 0 when absent.
        int status = param.get("status", 0);

        ShareStat.getInstance().shareStat(activity, shareItem, status);

        // Success is reported as soon as shareStat returns, without waiting for any result from
        // it.
        if (callback != null) {
            callback.onBack(1, "succ", null);
        }
    }

    public List<String> getShareToSupportList(FNParam param, FNBack callback) {
        List<String> list = FNShare.getInstance().getSurportList();
        // A null list is logged as size 0 and returned as null; the callback always gets 1 with an
        // empty payload.
        LogUtil.i("getShareToSupportList -> "+(list == null ? 0 : list.size()));
        if (callback != null) {
            callback.onBack(1, "succ", new FNParam());
        }
        return list;
    }

    // 点击分享到(强制调用对应的分享到接口，不弹出平台选择对话框)
    public void shareTo(FNParam param, final FNBack callback) {
        String validString = validateShareParams(param);
        if (!isBlank(validString)) {
            if (callback != null) {
                FNParam callbackParam = new FNParam();
                if (param != null) {
                    callbackParam.fromJson(param.toJson());
                }
                callback.onBack(-1, "分享失败 " + validString, callbackParam);
            }
            return;
        }

        // list不为空时走shareToList
        List list = null;
        // "shareToList" is tried before "list"; a value that is not a List throws on the cast and
        // is silently treated as absent.
        if (list == null) {
            try {
                list = (List) param.getObj("shareToList");
            } catch (Throwable e) {}
        }
        if (list == null) {
            try {
                list = (List) param.getObj("list");
            } catch (Throwable e) {}
        }
        if (list != null) {
            // shareToList validates again; the ids are filled by now, so only the shareType check
            // is repeated.
            shareToList(param, callback);
            return;
        }

        // Share result codes are 1 success, -2 cancelled and -1 failed; the payload is the item's
        // JSON, and onFail's error text is not included.
        FNShareListener listener = new FNShareListener() {
            public void onSucceed(FNShareItem item) {
                if (callback != null) {
                    FNParam callbackParam = new FNParam();
                    if (item != null) {
                        callbackParam.fromJson(item.toJson());
                    }
                    callback.onBack(1, "分享成功", callbackParam);
                }
            }
            public void onCancel(FNShareItem item) {
                if (callback != null) {
                    FNParam callbackParam = new FNParam();
                    if (item != null) {
                        callbackParam.fromJson(item.toJson());
                    }
                    callback.onBack(-2, "分享取消", callbackParam);
                }
            }
            public void onFail(FNShareItem item, String error) {
                if (callback != null) {
                    FNParam callbackParam = new FNParam();
                    if (item != null) {
                        callbackParam.fromJson(item.toJson());
                    }
                    callback.onBack(-1, "分享失败", callbackParam);
                }
            }
        };

        // Read as a String naming the one target to share to.
        String shareTo = param.get("shareTo");
        Activity activity = FNSDK.getActivity(param);
        FNShareItem shareItem = new FNShareItem();
        shareItem.fromJson(param.toJson());

        FNShare.getInstance().share(activity, shareTo, shareItem, listener);
    }

    // 弹出分享到对话框
    public void shareToList(FNParam param, final FNBack callback) {
        String validString = validateShareParams(param);
        if (!isBlank(validString)) {
            if (callback != null) {
                FNParam callbackParam = new FNParam();
                if (param != null) {
                    callbackParam.fromJson(param.toJson());
                }
                callback.onBack(-1, "分享失败 " + validString, callbackParam);
            }
            return;
        }

        FNShareListener listener = new FNShareListener() {
            public void onSucceed(FNShareItem item) {
                if (callback != null) {
                    FNParam callbackParam = new FNParam();
                    if (item != null) {
                        callbackParam.fromJson(item.toJson());
                    }
                    callback.onBack(1, "分享成功", callbackParam);
                }
            }
            public void onCancel(FNShareItem item) {
                if (callback != null) {
                    FNParam callbackParam = new FNParam();
                    if (item != null) {
                        callbackParam.fromJson(item.toJson());
                    }
                    callback.onBack(-2, "分享取消", callbackParam);
                }
            }
            public void onFail(FNShareItem item, String error) {
                if (callback != null) {
                    FNParam callbackParam = new FNParam();
                    if (item != null) {
                        callbackParam.fromJson(item.toJson());
                    }
                    callback.onBack(-1, "分享失败", callbackParam);
                }
            }
        };

        FNShareDialogListener shareDialogListener = null;
        // Dialog events are reported unless the param sets "enableShareDialogCallback" to false.
        final boolean enableShareDialogCallback = param.get("enableShareDialogCallback", true);
        if (enableShareDialogCallback) {
            // Dialog events use the same callback as the share result: 2 shown, 3 failed to show
            // (error appended), 5 target clicked ("shareTo" added to the payload), 4 dialog
            // cancelled.
            shareDialogListener = new FNShareDialogListener() {
                public void onShowSucc(FNShareItem item) {
                    if (callback != null) {
                        FNParam callbackParam = new FNParam();
                        if (item != null) {
                            callbackParam.fromJson(item.toJson());
                        }
                        callback.onBack(2, "show dialog succ", callbackParam);
                    }
                }

                public void onShowFail(FNShareItem item, String error) {
                    if (callback != null) {
                        FNParam callbackParam = new FNParam();
                        if (item != null) {
                            callbackParam.fromJson(item.toJson());
                        }
                        callback.onBack(3, "show dialog fail " + error, callbackParam);
                    }
                }

                public void onClickShareTo(String shareTo, FNShareItem item) {
                    if (callback != null) {
                        FNParam callbackParam = new FNParam();
                        if (item != null) {
                            callbackParam.fromJson(item.toJson());
                        }
                        callbackParam.put("shareTo", shareTo);
                        callback.onBack(5, "click " + shareTo, callbackParam);
                    }
                }

                public void onCancel(FNShareItem item) {
                    if (callback != null) {
                        FNParam callbackParam = new FNParam();
                        if (item != null) {
                            callbackParam.fromJson(item.toJson());
                        }
                        callback.onBack(4, "cancel share dialog", callbackParam);
                    }
                }
            };
        }

        Activity activity = FNSDK.getActivity(param);
        FNShareItem shareItem = new FNShareItem();
        shareItem.fromJson(param.toJson());

        // Target list lookup order is "shareToList", then "shareTo", then "list", then every
        // target FNShare supports; a String under "shareTo", as shareTo uses it, fails the cast,
        // is logged and skipped.
        List list = null;
        if (list == null) {
            try {
                list = (List) param.getObj("shareToList");
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (list == null) {
            try {
                list = (List) param.getObj("shareTo");
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (list == null) {
            try {
                list = (List) param.getObj("list");
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (list == null) {
            list = FNShare.getInstance().getSurportList();
        }
        // Without a dialog listener, the overload that takes only the share listener is used.
        if (shareDialogListener != null) {
            FNShare.getInstance().share(activity, list, shareItem, shareDialogListener, listener);
        }
        else {
            FNShare.getInstance().share(activity, list, shareItem, listener);
        }
    }
}
