/*
 * Answers system-information requests: it shows a toast and collects device details, platform
 * identifiers and a storage path. The getters put their values in an FNParam and report it to back
 * with code 1. They also return the value, as JSON for device and platform info and as a plain
 * path for storage. The storage path is computed once and kept in storageRoot for later calls.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.io.File;

/**
 * 系统信息相关接口
 */
public class SystemInfoApi extends ApiClass {

    /**
     * Null until the first getStorageRoot call; after that, the first result is reused by every
     * call on this instance.
     */
    private String storageRoot = null;

    /**
     * 显示弹出提示
     */
    public void toast(final FNParam param, FNBack back) {
        if(param==null){
            if(back!=null)back.onBack(-1,"param is null",null);
            return;
        }

        // The toast is posted to the UI thread, and back is answered with success after posting,
        // whether or not a Context is found and a toast is shown.
        FNSDK.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = FNSDK.getContext(param);
                String tmp = param.get("content");
                if(tmp==null) tmp = param.get("text");
                // Text is read from content, then from text; concatenating with an empty string
                // turns a missing value into the text null instead of throwing.
                String content = tmp+"";
                if(context!=null)
                    Toast.makeText(context, content,  Toast.LENGTH_SHORT).show();
            }
        });

        if(back!=null)back.onBack(1,"succ",param);
    }

    /**
     * 获取设备信息
     */
    public String getDeviceInfo(FNParam param, FNBack back) {
        FNParam res = new FNParam();

        res.put("deviceId", FNInfo.getDeviceId(FNSDK.getContext(param)));
        res.put("deviceName", FNInfo.getDeviceName());
        res.put("deviceType", FNInfo.getDeviceType());
        res.put("networkName", FNInfo.getNetworkName(FNSDK.getContext(param)));
        res.put("operatorName", SsjjFNLogManager.getInstance().getMno());
        res.put("appVersion", SsjjFNLogManager.getInstance().getAppVersion());
        res.put("sdkVersion", "3.1.2.0");
        // A null Build.VERSION.RELEASE is stored as an empty string.
        res.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        Context context = FNSDK.getContext(param);
        // A missing Context gives an empty package name rather than an exception.
        res.put("packageName", context == null ? "" : context.getPackageName());

        if(back!=null)back.onBack(1,"succ",res);

        return res.toJson();
    }

    /**
     * 获取平台信息
     */
    public String getPlatformInfo(FNParam param, FNBack back) {
        FNParam res = new FNParam();

        res.put("fngid", FNInfo.getFNGid());
        res.put("fnpid", FNInfo.getFNPid());
        res.put("fnpidraw", FNInfo.getRawFNPid());
        res.put("fnptag", FNInfo.getFNPTag());
        res.put("fnptagraw", FNInfo.getRawFNPTag());
        res.put("channelFN", FNInfo.getFNChannel());
        res.put("channelSY", FNInfo.getSYChannel());

        if(back!=null)back.onBack(1,"succ",res);

        return res.toJson();
    }

    /**
     * 获取储存路径
     */
    public String getStorageRoot(FNParam param, FNBack back){
        if(storageRoot==null) {
            // Prefers the external storage directory, and falls back to the data directory when
            // that path does not exist on disk.
            storageRoot = Environment.getExternalStorageDirectory().toString();
            if (!new File(storageRoot).exists()) {
                storageRoot = Environment.getDataDirectory().toString();
            }
        }

        //返回处理结果
        if(back!=null) {
            FNParam res = new FNParam();
            res.putResult(storageRoot);
            back.onBack(1, "succ", res);
        }

        return storageRoot;
    }
}
