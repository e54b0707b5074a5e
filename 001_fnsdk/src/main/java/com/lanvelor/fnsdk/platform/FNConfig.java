/*
 * Static, process-wide fields; each stays an empty string until set.
 */
package com.lanvelor.fnsdk.platform;

/**
 * 渠道配置，由渠道适配器（如 FNAdapterDemo）在创建时填入
 */
public class FNConfig {

    public static String fn_gameId = "";

    public static String fn_platformId = "";

    public static String fn_platformTag = "";
}
