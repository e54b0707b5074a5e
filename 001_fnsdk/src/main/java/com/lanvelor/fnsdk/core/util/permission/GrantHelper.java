/*
 * Callback passed to PermissionMgr: onGranted or onDenied receives the outcome. The optional text
 * getters and needShowCustomRequestDialog shape the settings dialog that FNGrantActivity shows
 * after a denial, and null or empty texts keep the dialog's defaults.
 */
package com.lanvelor.fnsdk.core.util.permission;

public abstract class GrantHelper {
    /**
     * 权限全部允许时的回调
     *
     * @param permissions  权限列表
     */
    public abstract void onGranted(String[] permissions);


    /**
     * 申请的某一个权限被拒绝时的回调
     *
     * @param deniedPermissions  被拒绝的权限列表
     * @see #needShowCustomRequestDialog()
     */
    public abstract void onDenied(String[] deniedPermissions);

    public String title(String[] permissions){
        return null;
    }

    public String rationale(String[] permissions){
        return null;
    }

    public String btnCancel(){
        return null;
    }

    public String btnOk(){
        return null;
    }
    /**
     * 被拒绝时是否显示自定义权限申请对话框(默认显示)
     */
    public boolean needShowCustomRequestDialog(){
        return true;
    }

}
