/*
 * Public mutable fields with no defaults; list and pageConfigs stay null until filled.
 */
package com.lanvelor.fnsdk.core.share.process;

import java.util.List;

import com.lanvelor.fnsdk.core.share.page.SharePageConfig;

/**
 * 分享图片的一个动作配置：背景尺寸、合成项和分享页文案
 */
public class ActionData {

	public String action;
	public int bgw;
	public int bgh;
	public List<CfgItem> list;
	public List<SharePageConfig> pageConfigs;
}
