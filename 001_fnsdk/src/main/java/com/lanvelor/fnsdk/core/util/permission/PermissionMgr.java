/*
 * Coordinates runtime permission requests between calling activities and FNGrantActivity.
 * checkPermissions filters out permissions already held, registers the GrantHelper under a fresh
 * request code in pendingRequests and starts FNGrantActivity with the missing ones. That activity
 * later calls dispatchGranted or dispatchDenied with the same code; these run the helper on the
 * main thread and drop the entry. When runtime requests are not needed, the helper is told granted
 * immediately.
 */
package com.lanvelor.fnsdk.core.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.lanvelor.fnsdk.core.LogUtil;

import java.util.ArrayList;

/**
 * <p>
 * 实现android 6.0权限动态申请与管理功能
 * </p>
 *
 */
public class PermissionMgr {

    /**
     * Results are posted here so helper callbacks run on the main thread, whichever thread
     * dispatches them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static PermissionMgr instance;

    /**
     * Starts at -1 so the first code handed out is 0.
     */
    private int lastRequestCode = -1; //请求码

    /**
     * Maps each request code to its helper and original permission list until a dispatch removes
     * it.
     */
    private SparseArray<PendingRequest> pendingRequests;


    private PermissionMgr() {
        pendingRequests = new SparseArray<PendingRequest>();
    }


    /**
     * Created lazily on first use and shared process-wide, so the caller and FNGrantActivity see
     * the same pendingRequests.
     */
    public static PermissionMgr getInstance() {
        if (instance == null) {
            synchronized (PermissionMgr.class) {
                if (instance == null) {
                    instance = new PermissionMgr();
                }
            }
        }

        return instance;
    }


    /**
     * 权限检测
     * @param activity  上下文环境
     * @param permission 待检测的权限
     */
    public void checkPermissions(Activity activity, String permission, GrantHelper helper) {
        checkPermissions(activity, new String[]{permission}, helper);
    }

    /**
     * 权限检测
     * @param activity 上下文环境
     * @param permissions 待检测的权限列表
     * @param helper  回调接口
     */
    public void checkPermissions(Activity activity, String[] permissions, GrantHelper helper) {
        // Without a helper there is nowhere to report, so the call does nothing; a null or empty
        // list is reported as granted with that same array.
        if (helper == null)
            return;
        if (permissions == null || permissions.length == 0) {
            LogUtil.i("Request permissions is null or empty!");
            helper.onGranted(permissions);
            return;
        }

        // Runtime requests are needed only when both the device and the app's target are API 23 or
        // higher; otherwise the permissions are reported as granted.
        if (needsRuntimeRequest(activity)) {
            requestViaActivity(activity, permissions, helper);
        } else {
            notifyGranted(activity, permissions, helper);
        }
    }

    private void notifyGranted(Activity activity, String[] permissions, GrantHelper helper) {
        helper.onGranted(permissions);
    }

    private void requestViaActivity(Activity activity, String[] permissions, GrantHelper helper) {
        ArrayList<String> requestPermissions = new ArrayList<String>(permissions.length);
        for (String p : permissions) {
            if (!checkSelfPermission(activity, p)) {
                requestPermissions.add(p);
            }
        }

        if (requestPermissions.size() > 0) {
            int requestCode = this.nextRequestCode();
            // The full original array is stored, so onGranted later receives every requested
            // permission, not only the ones that were asked for.
            PendingRequest bean = new PendingRequest(permissions, helper);
            pendingRequests.put(requestCode, bean);
            try {
                Intent intent = new Intent();
                intent.setClass(activity, FNGrantActivity.class);
                intent.putExtra("requestCode", requestCode);
                intent.putStringArrayListExtra("requestPermission", requestPermissions);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            } catch (Throwable e) {
                LogUtil.e("Can not found GrantActivity! Please update fn client tool.");
                helper.onDenied(requestPermissions.toArray(new String[requestPermissions.size()]));
                pendingRequests.remove(requestCode);
            }
        } else {
            helper.onGranted(permissions);
        }
    }

    /**
     * Any exception thrown by the check counts as granted.
     */
    public boolean checkSelfPermission(Context context, String permission) {
        try {
            if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }


    void requestPermissionsNow(Activity activity, String[] permissions, int requestCode) {
        try {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    GrantHelper getPendingHelper(int requestCode){
        PendingRequest bean = pendingRequests.get(requestCode);
        if(bean!=null){
            return bean.helper;
        }

        return null;
    }

    /**
     * Posts to the main thread; a code with no pending entry is only logged.
     */
    void dispatchGranted(final int requestCode){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PendingRequest bean = pendingRequests.get(requestCode);
                if (bean != null) {
                    bean.helper.onGranted(bean.permissions);
                    pendingRequests.remove(requestCode);
                }else {
                    LogUtil.i("onUIThreadGranted: bean is null");
                }
            }
        });
    }

    /**
     * Unlike dispatchGranted, reports the list passed in, which is the denied subset rather than
     * the stored original list.
     */
    void dispatchDenied(final int requestCode, final String[] permissions){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PendingRequest bean = pendingRequests.get(requestCode);
                if(bean!=null){
                    bean.helper.onDenied(permissions);
                    pendingRequests.remove(requestCode);
                }else {
                    LogUtil.i("onUIThreadDenied: bean is null");
                }
            }
        });
    }

    private boolean needsRuntimeRequest(Context context) {
        return isMarshmallowOrAbove() && getTargetSdkVersion(context) >= 23;
    }


    private boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * 获取目标SDK版本
     *
     * @return app的目标SDK版本
     */
    private int getTargetSdkVersion(Context context) {
        int target = -1;

        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null) {
                target = packInfo.applicationInfo.targetSdkVersion;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return target;
    }

    /**
     * 动态申请权限ID
     */
    private int nextRequestCode() {
        lastRequestCode++;
        if (lastRequestCode > 300)
            lastRequestCode = 0;
        return lastRequestCode;
    }


    private class PendingRequest {
        String[] permissions;
        GrantHelper helper;

        PendingRequest(String[] permissions, GrantHelper helper) {
            this.permissions = permissions;
            this.helper = helper;
        }
    }
}
