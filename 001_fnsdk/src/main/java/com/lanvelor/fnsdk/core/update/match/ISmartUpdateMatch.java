/*
 * Declares the hooks each update match supplies: its type code, the MD5 of the source apk, which
 * apk to patch, and how channel data moves between apks.
 */
package com.lanvelor.fnsdk.core.update.match;

public interface ISmartUpdateMatch {
    /**
     * apkType returns one of these codes, and MatchFactory stores it in MATCH_TYPE.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_FN = 1;
    public static final int TYPE_YD = 2;
    public static final int TYPE_SY = 3;

    public int apkType();

    public String getSrcApkMd5(String apkPath, String defaultMd5);

    public String getPatchApk(String apkPath);

    public boolean processChannel(String oldApk, String newApk, boolean isUpdate);
}
