/*
 * Plain holder for the rewarded-share settings (link, icon address, title, description, QR code),
 * all defaulting to empty strings.
 */
package com.lanvelor.fnsdk.core.share.price;

/**
 * 有奖分享配置数据
 *
 */
public class SharePriceConfig {

	public String url = "";
	public String iconurl = "";
	public String title = "";
	public String desc = "";
	public String qrcode = "";
	
	public String toString() {
		
		return "url:" + url 
				+ ", iconurl:" + iconurl 
				+ ", title:" + title 
				+ ", desc:" + desc 
				+ ", qrcode:" + qrcode;
	}
}
