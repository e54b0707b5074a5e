package com.lanvelor.fnsdk.core.share;

/**
 * Holds the platform list as one mutable static string.
 */
final class SharePlatforms {
	// share platform names separated by '|'
	public static String platforms = "wechat|tencent|weibo|facebook|vk";
}
