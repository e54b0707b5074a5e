/*
 * Holds a pipe-separated list of share platform names in one static string.
 */
package com.lanvelor.fnsdk.core.share;

final class SharePlatforms{

	public static String platforms = "wechat|tencent|weibo|facebook|vk|kakao";
	
}
