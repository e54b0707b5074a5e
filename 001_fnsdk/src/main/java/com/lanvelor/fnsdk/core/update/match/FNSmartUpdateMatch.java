/*
 * Passes values through unchanged for TYPE_FN apks: it keeps the caller's default MD5 and patches
 * the apk path as given.
 */
package com.lanvelor.fnsdk.core.update.match;

public class FNSmartUpdateMatch implements ISmartUpdateMatch {

    @Override
    public int apkType() {
        return TYPE_FN;
    }

    @Override
    public String getSrcApkMd5(String apkPath, String defaultMd5) {
        return defaultMd5;
    }

    @Override
    public String getPatchApk(String apkPath) {
        return apkPath;
    }

    @Override
    public boolean processChannel(String oldApk, String newApk, boolean isUpdate) {
        // Reports success without touching either file.
        return true;
    }
}
