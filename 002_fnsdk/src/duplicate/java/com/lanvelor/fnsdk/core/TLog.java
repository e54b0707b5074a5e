/*
 * Defines numeric event codes and static entry points that forward tracking logs to the
 * SsjjFNLogManager singleton. Each log overload either stamps the current time or takes a
 * caller-supplied one, then delegates inside a catch of Throwable so a logging failure never
 * reaches the caller. TLogListenerWrapper sits between an SDK call and the caller's listener: it
 * records failed callbacks under a chosen code and then always hands the result on.
 */
package com.lanvelor.fnsdk.core;

public class TLog {

	/**
	 * Codes are passed as the type argument of log(int, String); the meaning of each code is in
	 * the comment that follows it.
	 */
	public static final int C100 = 100; /** 成功启动且初始化完毕(有进度信息附带) **/
	public static final int C101 = 101; /** 检查游戏安装包或主程序进程存在 **/
	public static final int C102 = 102; /** 检查平台tj接口被调用 **/
	public static final int C103 = 103; /** 初始化游戏SDK **/
	
	public static final int C110 = 110; /** SDK内部心跳信息 **/
	public static final int C112 = 112; /** SDK内部登录闭环流程记录 **/
	public static final int C113 = 113; /** SDK内部支付闭环流程记录 **/
	public static final int C114 = 114; /** 支付过程中SDK接口调用 **/
	public static final int C115 = 115; /** 向平台登录时，游戏实际调用登录接口 **/
	public static final int C116 = 116; /** 调用切换帐号接口 **/
	
	public static final int C117 = 117; /** 调用sdk实名认证接口 **/
	public static final int C118 = 118;	/** 调用sdk贴吧接口 **/
	public static final int C119 = 119;	/** 调用sdk客服接口 **/		
	public static final int C120 = 120;	/** 调用sdk开启悬浮窗(浮标，空格，活动中心，论坛等)接口 **/
	public static final int C121 = 121; /** 支付研发日志 **/
	public static final int C122 = 122; /** 调用sdk切换游戏账号 成功**/
	public static final int C123 = 123; /** 游戏调用sdk logout **/
	
	public static final int C124 = 124; /** V5Auth调用**/

	public static final int C126 = 126; /**向sdk传输融合标准字段数据**/


	public static final int C201 = 201; /** 接受游戏程序调用pay支付动作（无论成功与否，均有记录） **/
	
	public static final int C202 = 202; /** 接受游戏程序调用向平台登录，返回真假 **/
	public static final int C211 = 211; /** 激活码兑礼包 **/
	
	public static final int C212 = 212; /** 获取最新资讯。 传参：游戏包名，sdk版本，渠道 **/
	public static final int C213 = 213; /** 获取配置文件 **/
	public static final int C214 = 214; /** 撺游戏资源文件 **/
	
	public static final int C221 = 221; /** 复制多语言资源文件 **/
	public static final int C222 = 222; /** 同步多语言资源文件 **/
	public static final int C223 = 223; /** 压缩多语言资源文件 **/
	public static final int C226 = 226; /** 解压多语言资源文件 **/
	public static final int C227 = 227; /** 删除多语言资源文件 **/

	/**
	 * Only forwards the flag; the log manager decides what debug mode changes.
	 */
	public static void setTLogDebug(boolean enable) {
		SsjjFNLogManager.getInstance().setTLogDebug(enable);
	}

	public static void setTLogEnable(boolean enable) {
		SsjjFNLogManager.getInstance().setTLogEnable(enable);
	}

	/**
	 * The timestamp is in milliseconds since the epoch, taken from the caller's thread at the
	 * moment of the call.
	 */
	public static void log(int type, String desp) {
		log(type, desp, System.currentTimeMillis());
	}

	public static void log(int type, String desp, long ti) {
		try {
			SsjjFNLogManager.getInstance().tlog(type, desp, ti);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order-scoped variant: the entry is keyed by orderId and carries an event name and value
	 * instead of a numeric code.
	 */
	public static void log(String orderId, String eventName, String eventValue) {
		log(orderId, eventName, eventValue, System.currentTimeMillis());
	}

	public static void log(String orderId, String eventName, String eventValue, long ti) {
		try {
			SsjjFNLogManager.getInstance().tlog(orderId, eventName, eventValue, ti);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards timing data for an API call: the start time, the try time and an integer result.
	 */
	public static void log(String api, String payType, long startTime, long tryTime, int payRet) {
		try {
			SsjjFNLogManager.getInstance().tlog(api, payType, startTime, tryTime, payRet);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 包装一下回调接口，用于在失败时记录日志
	 * 即只记录失败日志
	 */
	public static class TLogListenerWrapper implements SsjjFNListener {

		int type = 0;
		SsjjFNListener listener = null;
		String desp = "";

		/**
		 * Leaves desp empty, so failures log only "ret, msg".
		 */
		TLogListenerWrapper(int t, SsjjFNListener l) {
			type = t;
			listener = l;
		}

		TLogListenerWrapper(String p, int t, SsjjFNListener l) {
			desp = p;
			type = t;
			listener = l;
		}

		@Override
		public void onCallback(int ret, String msg, SsjjFNParams bundle) {
			if (ret != 0) {
				if (desp != null && desp.length() > 0) {
					TLog.log(type, desp + ", " + ret + ", " + msg);
				} else {
					TLog.log(type, ret + ", " + msg);
				}

			}
			// The wrapped listener gets every result, success or failure, and a null listener just
			// makes the wrapper log-only.
			if (listener != null) {
				listener.onCallback(ret, msg, bundle);
			}
		}

	}

}
