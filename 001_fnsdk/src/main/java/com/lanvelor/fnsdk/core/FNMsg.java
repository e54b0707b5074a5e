/*
 * Fixed Chinese prompts for guest accounts: bind before paying, bind soon, account already bound.
 */
package com.lanvelor.fnsdk.core;

/**
 * 游客绑定相关提示
 */
public class FNMsg {

	public static final String MSG_BIND_WHEN_PAY = "您正在使用游客账号，为保障充值安全，请先绑定正式账号。";

	public static final String MSG_BIND_DELAY = "您正在使用游客账号，游客数据可能丢失，建议尽快绑定正式账号。";

	public static final String MSG_OAUTH_HAS_BIND = "该账号已绑定其他游客账号，请换一个账号绑定。";
}
