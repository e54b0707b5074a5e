/*
 * A plain user record whose fields all start as empty strings rather than null.
 */
package com.lanvelor.fnsdk.core.entity;

/**
 * 用户对象
 *
 */
public class SsjjFNUser {

	/**
	 * 用户id，第三方平台用户id
	 */
	public String uid = "";
	
	public String name = "";
	public String ext = "";
}
