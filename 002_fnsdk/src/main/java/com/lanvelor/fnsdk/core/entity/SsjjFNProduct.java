/*
 * A plain description of a purchase. The copy constructor copies all fifteen fields one by one. A
 * null source leaves the defaults: rate 1, payWay -1 and null strings. toString lists only some
 * fields, leaving out gameName, roleId, roleName, level and payWay.
 */
package com.lanvelor.fnsdk.core.entity;

public class SsjjFNProduct {
	public String uid;
	public String serverId;
	public String price;
	public String productId;
	public String productCount;
	public String productName;
	public String productDesc;
	public String gameName;
	public String roleId;
	public String roleName;
	public String level;
	public String coinName;
	/**
	 * Defaults to 1 rather than 0, so a product built without a rate still has a usable
	 * multiplier.
	 */
	public int rate = 1;
	public String callbackInfo;
	public int payWay = -1;

	public SsjjFNProduct() {

	}

	public SsjjFNProduct(SsjjFNProduct other) {
		if (other != null) {
			this.uid = other.uid;
			this.callbackInfo = other.callbackInfo;
			this.coinName = other.coinName;
			this.gameName = other.gameName;
			this.level = other.level;
			this.payWay = other.payWay;
			this.price = other.price;
			this.productCount = other.productCount;
			this.productDesc = other.productDesc;
			this.productId = other.productId;
			this.productName = other.productName;
			this.rate = other.rate;
			this.roleId = other.roleId;
			this.roleName = other.roleName;
			this.serverId = other.serverId;
		}
	}

	/**
	 * Each field goes on its own line prefixed with "\n", so the result starts with a newline.
	 */
	@Override
	public String toString() {
		String pro = "";
		pro += "\n uid = " + uid;
		pro += "\n serverId = " + serverId;
		pro += "\n price = " + price;
		pro += "\n productId = " + productId;
		pro += "\n productCount = " + productCount;
		pro += "\n productName = " + productName;
		pro += "\n productDesc = " + productDesc;
		pro += "\n coinName = " + coinName;
		pro += "\n rate = " + rate;
		pro += "\n callbackInfo = " + callbackInfo;
		return pro;
	}
}
