/*
 * Process-wide static holders for channel attribution ids, aggregation SDK ids and device details.
 * ChannelGetter assigns them during init and from JSON, and DataCFImpl reads them into every
 * request it prepares.
 */
package com.lanvelor.fnsdk.core.log2;

public class ChannelEnv {

    /**
     * After ChannelGetter.restoreChannelEnv, these seven ids are non-empty, with "0" marking a
     * value that was not found.
     */
    public static String aid;
    public static String oid;
    public static String cid;
    public static String ssrc;
    public static String skwid;
    public static String projectId;

    public static String loginType;

    // 聚合sdk gid, gtag, pid, ptag, channel
    public static String fngid;
    public static String fngtag;
    public static String fnpid;
    public static String fnptag;
    public static String fnchannel;

    // 设备信息:device id, 设备名称, 网络, 运营商, app版本号, sdk版本号, 操作系统版本
    public static String os;
    public static String deviceId;
    public static String deviceName;
    public static String screen;
    public static String operatorName;
    public static String networkName;
    public static String sdkVer;
    public static String osVer;
    public static String appVer;
    public static String pkg;

}
