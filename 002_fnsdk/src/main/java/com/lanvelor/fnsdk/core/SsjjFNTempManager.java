/*
 * Manages guest (temp) accounts: it runs the guest login request, decides whether the guest button
 * is shown and whether a guest may pay, and runs the flow that binds a guest to a normal account.
 * In that flow a reminder dialog or a timer starts runBindLogin, which swaps in tempLoginListener
 * and calls the SDK login. A successful login is verified by verifyOauth, checked through
 * checkBindListener and onSetCheckBindResult, and then sent to the server by doTempBind. The
 * singleton keeps the current guest, the bind uid and the saved user listener across these
 * asynchronous steps. The guest record is stored encrypted in an internal and an external file,
 * and flags live in SharedPreferences and JSON flag files.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.entity.FNOauthData;
import com.lanvelor.fnsdk.core.entity.NetData;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNCheckBindListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游客登录与绑定管理
 */
public class SsjjFNTempManager {
	
	private static SsjjFNTempManager _instance = null;
	/**
	 * Set only when a guest login succeeds and cleared by reset(); hasTempLogin(), and through it
	 * most public methods, depend on this field.
	 */
	TempUser tempUser = null;	//当前游客
	/**
	 * Raw verify response saved once a bind login passes verification; checkBindResult rebuilds
	 * oauthData from it, and reset() sets it to null rather than "".
	 */
	String oauthStr  = "";		//验证请求成功后的返回字符串
	/**
	 * Used by every UI callback in this class; init, tempLogin, doTempBind and
	 * showBindConfirmDialog each overwrite it with the activity they are given.
	 */
	Activity activity = null;
	SsjjFNCheckBindListener checkBindListener = null;	//检查绑定请求接口
	String bindLoginType = "";		//绑定登录的方式
	/**
	 * Either parsed in onSetOauthData or rebuilt by hand after a successful bind, so that
	 * checkCanPay sees a bound guest.
	 */
	FNOauthData oauthData = null;
	
	public static final String KEY_TEMP_UID = "temp_uid";
	public static final String KEY_TEMP_NAME = "temp_name";
	
	/**
	 * The running guest login request and its start time, together used to ignore repeated
	 * tempLogin calls; a start time of -1 means no request is running.
	 */
	private SsjjFNLogManager.TempLoginTask tempLoginTask = null;
	private long tempLoginStartTime = -1;
	private SsjjFNLogManager.TempBindTask tempBindTask = null;
	
	/** 开始绑定 */
	public static int CODE_START_BIND = 100;
	/** 取消绑定 */
	public static int CODE_CANCEL_BIND = 101;
	
	private AlertDialog bindDialog = null;	//支付/延时提醒绑定
	/**
	 * Set true when a bind dialog is shown and cleared when the dialog is cancelled or when the
	 * bind login ends in a switch, logout, failure, cancel or success.
	 */
	boolean bindInProgress = false;		//绑定状态：中＝点击【立即绑定】或支付时
	/**
	 * The game's user listener, captured in runBindLogin before tempLoginListener replaces it, and
	 * put back when the bind login ends.
	 */
	SsjjFNUserListener savedUserListener = null;
	
	
	
	/** 绑定流程中的用户切换监听器 */
	private SsjjFNUserListener tempLoginListener = new SsjjFNUserListener() {

		@Override
		public void onSwitchUser(final SsjjFNUser user) {
			// 切换了用户
			bindInProgress = false;
			LogUtil.i("temp onSwitchUser " + user.uid);
			SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		}

		@Override
		public void onLogoutException(String msg) {
			// 账号登出请求异常
			bindInProgress = false;
			LogUtil.i("temp onLogoutException");
			SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		}

		@Override
		public void onLogout() {
			// 账号注销
			bindInProgress = false;
			LogUtil.i("temp onLogout");
			SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		}

		@Override
		public void onLoginSucceed(final SsjjFNUser user) {
			// 登录成功
			LogUtil.i("temp onLoginSucceed " + (user == null ? "null" : user.uid));
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onBindLoginSucceed(user);
				}
			});
		}

		@Override
		public void onLoginFailed(final String msg) {
			// 登录失败
			bindInProgress = false;
			trackEvent("temp_bind_login_fail");
			LogUtil.i("temp onLoginFailed " + msg);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					restoreUserListener(activity);
					FNDialog.getInstance().hideLoadingDialog();
				}
			});
		}

		@Override
		public void onLoginCancel() {
			// 登录取消
			bindInProgress = false;
			trackEvent("temp_bind_login_cancel");
			LogUtil.i("temp onLoginCancel");
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					restoreUserListener(activity);
					Toast.makeText(activity, "登录取消", 0).show();
				}
			});
		}
	};
	
	/** 配合setUserListener使用的空监听器 */
	private SsjjFNUserListener emptyUserListener = new SsjjFNUserListener() {
		
		@Override
		public void onSwitchUser(SsjjFNUser user) {
			// 切换了用户
			LogUtil.i("empty onSwitchUser " + user.uid);
		}
		
		@Override
		public void onLogoutException(String msg) {
			// 账号登出请求异常
			LogUtil.i("empty onLogoutException" + msg);
		}
		
		@Override
		public void onLogout() {
			// 账号注销
			LogUtil.i("empty onLogout");
		}
		
		@Override
		public void onLoginSucceed(SsjjFNUser user) {
			// 登录成功
			LogUtil.i("empty onLoginSucceed " + user.uid);
		}
		
		@Override
		public void onLoginFailed(String msg) {
			// 登录失败
			LogUtil.i("empty onLoginFailed");
		}
		
		@Override
		public void onLoginCancel() {
			// 登录取消
			LogUtil.i("empty onLoginCancel");
		}
	};
	
	
	
	
	
	/** 获取实例 */
	public static SsjjFNTempManager getInstance() {
		// Created lazily on first use; there is no lock around this check.
		if (_instance == null) {
			_instance = new SsjjFNTempManager();
		}
		return _instance;
	}
	
	/** 获取游客用户对象，可能为空 */
	public TempUser getTempUser() {
		return tempUser;
	}
	
	/** 获取游客绑定方式：未登录游客时返回"" */
	public String getBindType() {
		// Example: a guest that was bound through a type set by setBindLoginType returns that
		// type, and returns "" before any guest login.
		return tempUser == null ? "" : tempUser.bindType;
	}
	
	/** 初始化 */
	public void init(Activity activity) {
		this.activity = activity;
	}
	
	/** 重置游客临时数据 */
	public void reset() {
		// Touches only memory: the stored guest files, the auto flag and the reminder timer are
		// left alone.
		tempUser = null;
		oauthStr = null;
		oauthData = null;
		bindInProgress = false;
	}
	
	/** 释放资源 */
	public void release() {
		// Stops the reminder timer and both network tasks; cancelled tasks skip their
		// onPostExecute through the cancelled flag.
		cancelShowBindDelay();
		cancelTempLogin();
		cancelBindLogin();
	}
	
	/** 登出 */
	public void logout() {
		LogUtil.i("temp logout");
		// Clearing the auto flag stops checkAuto from reporting true and starting a guest login
		// again after the user logged out.
		setTempAuto(activity, false);
		cancelShowBindDelay();
		reset();
	}
	
	/** 
	 * 设置绑定检查接口
	 * @param listener 绑定检查回调
	 */
	public void setCheckBindListener(SsjjFNCheckBindListener listener) {
		checkBindListener = listener;
	}
	
	/** 
	 * 是否显示游客登录按钮
	 * @param ctx
	 * @return true-显示，false-不显示
	 */
	public boolean needShowTempLoginButton(Activity ctx) {
		LogUtil.i("needShowTempLoginButton");
		// Three cases. With no config, the button is shown only when a stored guest exists and is
		// unbound. With the config disabled the result is the same. When enabled, the button is
		// hidden while a guest is logged in, when the guest is bound, or when there is no guest
		// but a normal login was ever recorded. Example: enabled, no stored guest, normal-login
		// flag false gives true.
		SsjjFNConfig.TempUserConfig config = SsjjFNConfig.getInstance().tempUserConfig;
		TempUser tmp = this.tempUser;
		if (config == null) {
			LogUtil.i("not get cfg");
			if (tmp == null) {
				tmp = readTempUser(ctx);
			}
			if (tmp != null) {
				if (tmp.hasBind) {
					LogUtil.i("has bind");
					return false;
				} else {
					LogUtil.i("not bind");
					return true;
				}
			} else {
				LogUtil.i("no temp");
				return false;
			}
		} else if (!"1".equalsIgnoreCase(config.enable)) {
			LogUtil.i("cfg disable");
			if (tmp == null) {
				tmp = readTempUser(ctx);
			}
			if (tmp != null && !tmp.hasBind) {	//已有未绑定的游客账号
				LogUtil.i("has temp not bind");
				return true;
			} else {
				LogUtil.i("no temp yet");
				return false;
			}
		} else if (hasTempLogin()) {
			LogUtil.i("bindding");
			return false;
		} else {
			if (tmp == null) {
				tmp = readTempUser(ctx);
			}
			if (tmp != null && tmp.hasBind) {
				LogUtil.i("has bind");
				return false;
			} else if (tmp == null && readEverNormalLoginFlag(ctx)) {
				LogUtil.i("has normal login");
				return false;
			} else {
				return true;
			}
		}
	}
	
	/** 检查并写入普通登录信息 */
	public void checkAndSaveNormalLoginFlag(Context ctx) {
		// The normal-login flag is written only when no guest exists in memory or storage, and
		// needShowTempLoginButton then hides the button on later launches.
		TempUser tmp = this.tempUser;
		if (tmp == null) {
			tmp = readTempUser(ctx);
		}
		if (tmp == null) {
			saveEverNormalLoginFlag(ctx, true);
		}
	}
	
	/** 
	 * 是否已游客登录
	 * @return
	 */
	public boolean hasTempLogin() {
		return tempUser != null && tempUser.isAvail();
	}
	
	/** 设置游客登录之外的绑定登录方式 */
	public void setBindLoginType(String type) {
		bindLoginType = type;
	}

	/** 检查游客账号是否可以支付 */
	public boolean checkCanPay() {
		LogUtil.i("checkCanPay");
		// Both the guest record and the oauth data are checked. If either says "guest, not bound",
		// paying is refused, and a non-guest session passes both checks.
		boolean ret = true;
		if (tempUser != null && !tempUser.hasBind) {
			LogUtil.i("temp not bind");
			ret = false;
		}
		if (oauthData != null && oauthData.isTempUser() && !oauthData .hasBind()) {
			LogUtil.i("oauth not bind");
			ret = false;
		}
		return ret;
	}
	
	/** 获取自动显示绑定提醒延时时间：单位-毫秒 */
	private int getBindDelayMillis() {
		SsjjFNConfig.TempUserConfig config = SsjjFNConfig.getInstance().tempUserConfig;
		// The config value is in seconds. Example: with no config, 1800 s gives 1,800,000 ms,
		// about 30 minutes, before the reminder dialog.
		int sec = config == null ? 1800 : config.bindDelay;
		return sec * 1000;
	}
	
	/** 设置验证数据，未绑定的游客开启延时绑定提醒 */
	public void onSetOauthData(Activity ctx, String oauthStr) {
		// Ignored unless a guest login has succeeded, so the reminder timer is only scheduled for
		// a logged-in guest whose oauth data says it is unbound.
		if (!hasTempLogin()) {
			LogUtil.i("temp setOauthData cancel: temp not login");
			return;
		}
		LogUtil.i("temp setOauthData");
		this.oauthData = new FNOauthData(oauthStr);
		if (oauthData.isTempUser() && !oauthData.hasBind()) {
			scheduleBindDelay(ctx, getBindDelayMillis());
		}
	}
	
	/** 
	 * 游客登录(弹出加载框)
	 * @param listener code(0-成功，1-失败，2-取消),msg,params(key-value:temp_uid,temp_name)
	 */
	public void tempLogin(Activity ctx, final SsjjFNListener listener) {
		tempLogin(ctx, false, listener);
	}
	/** 
	 * 游客登录
	 * @param ctx
	 * @param autoLogin 是否自动触发
	 * @param listener
	 */
	public void tempLogin(final Activity ctx, boolean autoLogin, final SsjjFNListener listener) {
		activity = ctx;
		long now = System.currentTimeMillis();
		// Debounce: if a request started less than 20,000 ms ago and is still held, the call only
		// shows a toast. Example: a second tap 5 s later is ignored, but a tap 25 s later cancels
		// the old request and starts a new one.
		if (tempLoginStartTime > 0 && now - tempLoginStartTime < 20 * 1000 && tempLoginTask != null) {
			Toast.makeText(ctx, "正在登录，请稍候...", 0).show();
			return;
		}
		// Clears the previous guest and oauth state before reading the stored guest, so a failed
		// login leaves no guest logged in.
		reset();
		final TempUser tmp = readTempUser(ctx);
		if (tmp == null) {
			trackEvent("temp_login_start_first");
		} else {
			if (autoLogin) {
				trackEvent("temp_login_start_auto");
			} else {
				trackEvent("temp_login_start");
			}
		}
		// A stored guest that is already bound is rejected locally with code 1, without a network
		// request.
		if (tmp != null && tmp.hasBind) {
			trackEvent("temp_login_fail_local_has_bind");
			if (listener != null) {
				listener.onCallback(1, "游客帐号已被绑定，请用绑定的帐号登录~", null);
			}
			return;
		}
		// Drops any older request so its late result cannot overwrite this one.
		cancelTempLogin();
		FNDialog.getInstance().showLoadingDialog(activity, "游客登录中...", new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				trackEvent("temp_login_cancel");
				cancelTempLogin();
				if (listener != null) {
					listener.onCallback(2, "游客登录取消", null);
				}
			}
		});
		tempLoginStartTime = System.currentTimeMillis();
		// Sends the stored guest uid, or "" on a first login so that the server creates a new
		// guest.
		tempLoginTask = SsjjFNLogManager.getInstance().new TempLoginTask(ctx, tmp == null ? "" : tmp.tempUid) {

			@Override
			protected void onPostExecute(String result) {
				// cancelled is set by cancelTempLogin; a cancelled request's result is dropped
				// without touching the dialog or listener.
				if (cancelled) return;
				// Clears the task and resets the start time, so the next tempLogin call is not
				// blocked by the debounce.
				cancelTempLogin();
				FNDialog.getInstance().hideLoadingDialog();
				
				if (listener == null) {		//点监听器为空时仅停止耗时任务，不向外抛结果
					return;
				}
				// Each failure path below also clears the auto flag, so a failed guest login is
				// not retried automatically on the next start.
				if (result == null) {		//数据请求有误
					trackEvent("temp_login_req_err");
					String msg = "登录请求有误";
					if (errMsg != null && errMsg.trim().length() > 0) {
						msg += " (" + errMsg + ")";
					}
					setTempAuto(ctx, false);
					listener.onCallback(1, msg, null);
					return;
				}
				NetData data = NetData.parse(result);
				if (data == null) {			//返回结果有错
					setTempAuto(ctx, false);
					trackEvent("temp_login_ret_err");
					listener.onCallback(1, "请求返回有误：" + result, null);
					return;
				}
				
				String msg = data.msg;
				String uid = "";
				String name = "";
				// The data field is only parsed for code 1; other codes, or a missing tempUid, end
				// in the empty-uid branch below with the server's message.
				if (data.code == 1) {
					try {
						JSONObject json = new JSONObject(data.data);
						uid = json.getString("tempUid");
						if (json.has("tempName")) {
							name = json.getString("tempName");
						}
					} catch (JSONException e) {
						LogUtil.e("err: " + e.getMessage());
					}
				}
				// If the server message is empty, a fixed message is used so the listener never
				// gets a blank error.
				if (uid == null || uid.trim().length() == 0) {		//uid为空
					if (msg == null || msg.trim().length() == 0) {
						msg = "生成uid为空";
					}
					setTempAuto(ctx, false);
					listener.onCallback(1, msg, null);
					return;
				}
				//以下成功
				tempUser = tmp;
				if (tempUser == null) {
					tempUser = new TempUser();
				}
				tempUser.tempUid = uid;
				tempUser.tempName = name;
				saveTempUser(ctx, tempUser);
				
				SsjjFNParams ret = new SsjjFNParams();
				ret.add(KEY_TEMP_UID, uid);
				ret.add(KEY_TEMP_NAME, name);
				trackEvent("temp_login_succ");
				// Records a successful guest login so that checkAuto can start it automatically
				// next time.
				setTempAuto(ctx, true);
				listener.onCallback(0, msg + "", ret);
			}
			
		};
		tempLoginTask.execute();
	}
	
	/** 停止游客登录请求 */
	public void cancelTempLogin() {
		if (tempLoginTask != null) {
			tempLoginTask.cancelled = true;
			// Both flags are set: cancelled stops onPostExecute from running, and cancel(true)
			// interrupts the background work if it has not finished.
			if (!tempLoginTask.isCancelled()) {
				tempLoginTask.cancel(true);
			}
			tempLoginTask = null;
		}
		tempLoginStartTime = -1;
	}
	
	/** 
	 * 发起绑定请求
	 * @param ctx 
	 * @param tempUid 待绑定的游客uid
	 * @param newUid 要绑定的新uid
	 * @param listener code(0-成功，1-失败)
	 */
	private void doTempBind(final Activity ctx, final String tempUid, final String newUid, final SsjjFNListener listener) {
		activity = ctx;
		trackEvent("temp_bind_do");
		// Any guest login still running is stopped so that its result cannot reset the state
		// during the bind.
		cancelTempLogin();
		FNDialog.getInstance().showLoadingDialog(activity, "正在绑定...", null);
		
		tempBindTask = SsjjFNLogManager.getInstance().new TempBindTask(ctx, tempUid, newUid){
			
			@Override
			protected void onPostExecute(String result) {
				if (cancelled) return;
				// Clears the task reference; unlike tempLogin there is no debounce here, so a
				// repeated call simply starts another request.
				cancelBindLogin();
				FNDialog.getInstance().hideLoadingDialog();
				
				if (listener == null) {		//点监听器为空时仅停止耗时任务，不向外抛结果
					return;
				}
				if (result == null) {		//数据请求有误
					String msg = "请求有误";
					if (errMsg != null && errMsg.trim().length() > 0) {
						msg += " (" + errMsg + ")";
					}
					trackEventWithExtra("temp_bind_fail_req_err", errMsg);
					listener.onCallback(1, msg, null);
					return;
				}
				NetData data = NetData.parse(result);
				if (data == null) {			//返回结果有错
					trackEvent("temp_bind_fail_ret_err");
					listener.onCallback(1, "返回有误", null);
					return;
				}
				
				// Only code 1 is success. The in-memory guest is marked bound here, while writing
				// it to storage is left to the caller's callback.
				if (data.code == 1) {
					trackEvent("temp_bind_succ");
					TempUser newTmp = tempUser;
					newTmp.tempUid = tempUid;
					newTmp.hasBind = true;
					newTmp.bindType = bindLoginType;
					listener.onCallback(0, data.msg + "", null);
				} else {
					trackEventWithExtra("temp_bind_fail", "(" + data.code + ")" + data.msg);
					listener.onCallback(1, data.msg + "", null);
				}
			}
		};
		tempBindTask.execute();
	}
	
	/** 取消绑定 */
	public void cancelBindLogin() {
		if (tempBindTask != null) {
			tempBindTask.cancelled = true;
			if (!tempBindTask.isCancelled()) {
				tempBindTask.cancel(true);
			}
			tempBindTask = null;
		}
	}
	
	/** 显示支付绑定对话框 */
	protected void showBindWhenPayDialog(final Activity ctx) {
		String msg = FNMsg.MSG_BIND_WHEN_PAY;
		trackEvent("temp_show_bind_dlg_pay");
		showBindConfirmDialog(ctx, msg, new SsjjFNListener() {
			
			@Override
			public void onCallback(int code, String msg, SsjjFNParams params) {
				// Only the positive button reports CODE_START_BIND; a cancelled dialog reports
				// CODE_CANCEL_BIND and clears bindInProgress.
				if (code == CODE_START_BIND) {
					runBindLogin(ctx);
				} else {		//CANCEL_BIND
					bindInProgress = false;
				}
			}
		});
	}

	/** 显示延时绑定对话框 */
	private void showBindDelayDialog(final Activity ctx) {
		String msg = FNMsg.MSG_BIND_DELAY;
		trackEvent("temp_show_bind_dlg_delay");
		showBindConfirmDialog(ctx, msg, new SsjjFNListener() {
			
			@Override
			public void onCallback(int code, String msg, SsjjFNParams params) {
				if (code == CODE_START_BIND) {
					runBindLogin(ctx);
				} else {		//CANCEL_BIND
					bindInProgress = false;
				}
			}
		});
	}
	
	/** 显示绑定对话框 */
	private void showBindConfirmDialog(final Activity ctx, final String msg, final SsjjFNListener listener) {
		activity = ctx;
		// Dismisses any dialog already open, so at most one bind reminder is on screen.
		cancelBindDialog();
		
		bindInProgress = true;
		String title = "温馨提示";
		AlertDialog.Builder builder = SsjjFNUtility.getDialogBuilder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("立即绑定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button closes the dialog on its own; the reference is cleared first
				// so cancelBindDialog does not act on a closed dialog.
				bindDialog = null;
				trackEvent("temp_show_bind_dlg_click_bind");
				if (listener != null) {
					listener.onCallback(CODE_START_BIND, "", null);
				}
			}
		});
		// Runs on back press or touch-outside, not on the positive button, which is why the cancel
		// code is only reported here.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				bindDialog = null;
				bindInProgress = false;
				trackEvent("temp_show_bind_dlg_cancel");
				if (listener != null) {
					listener.onCallback(CODE_CANCEL_BIND, "", null);
				}
			}
		});
		bindDialog = builder.create();
		// Runs on every way the dialog closes, so bindDialog never keeps a closed dialog.
		bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				bindDialog = null;
			}
		});
		bindDialog.show();
	}
	
	/** 关闭绑定对话框 */
	public void cancelBindDialog() {
		if (bindDialog != null) {
			if (bindDialog.isShowing()) {
				bindDialog.dismiss();
			}
			bindDialog = null;
		}
	}
	
	/** 恢复重置前的监听器 */
	private void restoreUserListener(Activity ctx) {
		// Order matters: the empty listener takes the logout callbacks from logoutAdapters, so the
		// game listener does not see a logout, and then the saved listener is put back.
		SsjjFNSDK.getInstance().setUserListener(emptyUserListener);
		SsjjFNSDK.getInstance().logoutAdapters(ctx);
		SsjjFNSDK.getInstance().setUserListener(savedUserListener);
	}
	
	/** 绑定登录成功 */
	private void onBindLoginSucceed(final SsjjFNUser user) {
		// The game listener is put back before verification starts, so later login events go to
		// the game again.
		bindInProgress = false;
		SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		if (user == null) {		//登录用户为空
			trackEvent("temp_bind_login_succ_user_null");
			Toast.makeText(activity, "绑定失败：登录用户为空", 0).show();
			return;
		}
		trackEvent("temp_bind_login_succ");
		FNDialog.getInstance().showLoadingDialog(activity, "正在绑定...", null);
		//开始验证
		verifyOauth(activity, user, new SsjjFNListener() {
			
			@Override
			public void onCallback(int nouse, String msg, SsjjFNParams params) {
				FNDialog.getInstance().hideLoadingDialog();
				String oauthStr = params.get("oauthStr");
				FNOauthData data = new FNOauthData(oauthStr);
				if (data.isUidAvail()) {		//验证成功
					SsjjFNTempManager.this.oauthStr = oauthStr;
					LogUtil.i("登录验证成功");
					if (data.hasBind()) {		//该帐号有绑定
						trackEvent("temp_bind_oauth_succ_but_has_bind");
						LogUtil.i("该帐号有绑定");
						msg = FNMsg.MSG_OAUTH_HAS_BIND;
						//如果是当前绑定的平台id再登录一遍绑定会成功
						boolean isCurrTempId = tempUser != null && tempUser.tempUid != null && tempUser.tempUid.equals(data.uid);
						if (isCurrTempId) {
							LogUtil.i("该帐号有绑定，直接设置绑定成功，不用重新绑定");
							Toast.makeText(activity, "绑定成功", 0).show();
							tempUser.hasBind = true;
							saveTempUser(activity, tempUser);
							cancelShowBindDelay();
							
							// Rebuilt with the guest's uid and name and the verified uid and name
							// as raw fields, so that checkCanPay lets the now-bound guest pay.
							oauthData = new FNOauthData();
							oauthData.code = 1;
							oauthData.msg = "";
							oauthData.uid = tempUser.tempUid;
							oauthData.name = tempUser.tempName;
							oauthData.rawUid = data.uid;
							oauthData.rawName = data.name;
							oauthData.isTempUser = true;
						} else {
							LogUtil.i("绑定失败：" + msg);
							FNDialog.showConfirmDialog(activity, "温馨提示", "绑定失败：" + msg, "知道了");
							restoreUserListener(activity);
						}
					} else {
						trackEvent("temp_bind_oauth_succ");
						final String newUid = data.uid;
						// Kept in a field because the check result comes back later, through
						// onSetCheckBindResult, and not in this callback.
						bindUid = newUid;
						if (tempUser != null) {			//发起绑定
							FNDialog.getInstance().showLoadingDialog(activity, "绑定中...", new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									LogUtil.i("取消绑定进度框");
								}
							});
							// The registered listener must answer by calling onSetCheckBindResult;
							// with no listener the check is treated as passed.
							if (checkBindListener != null) {
								checkBindListener.onCheckBind(tempUser.tempUid, newUid);
							} else {
								LogUtil.e("蜂鸟绑定接口未接好，未调用 SsjjFNSDK.getInstance().setCheckBindListener(listener)");
								onSetCheckBindResult(true, "");
							}
						} else {		//未登录游客
							restoreUserListener(activity);
							Toast.makeText(activity, "绑定失败：游客未登录", 0).show();
						}
					}
				} else {		//验证失败
					trackEventWithExtra("temp_bind_oauth_err", msg);
					LogUtil.i("登录验证失败：" + msg);
					FNDialog.showConfirmDialog(activity, "温馨提示", "绑定失败：" + msg, "知道了");
					restoreUserListener(activity);
				}
			}
		});
	}
	
	/** 绑定检查结果返回 */
	public void onSetCheckBindResult(final boolean available, final String msg) {
		// May be called from any thread; the result is handled on the UI thread and is dropped
		// when no guest is logged in or no activity is set.
		if (!hasTempLogin()) {
			LogUtil.i("onSetCheckBindResult cancel: temp not login");
			return;
		}
		if (activity != null) {
			activity.runOnUiThread(new Thread() {
				@Override
				public void run() {
					checkBindResult(available, msg);
				}
			});
		}
	}
	
	/** 处理绑定检查结果(主线程) */
	private void checkBindResult(boolean available, String msg) {
		// Each guard hides the progress dialog and logs out the adapters, so a rejected bind
		// leaves the user in the game's own login state.
		if (isEmptyString(bindUid)) {
			FNDialog.getInstance().hideLoadingDialog();
			Toast.makeText(activity, "绑定失败：bindUid为空", 0).show();
			LogUtil.e("bind err: bindUid is empty");
			restoreUserListener(activity);
			return;
		}
		if (tempUser == null) {
			FNDialog.getInstance().hideLoadingDialog();
			Toast.makeText(activity, "", 0).show();
			LogUtil.e("bind err: tempUser is null");
			restoreUserListener(activity);
			return;
		}
		if (isEmptyString(tempUser.tempUid)) {
			FNDialog.getInstance().hideLoadingDialog();
			Toast.makeText(activity, "", 0).show();
			LogUtil.e("bind err: tempUser.tempUid is empty");
			restoreUserListener(activity);
			return;
		}
		
		if (available) {	//结果通过
			trackEvent("temp_bind_check_bind_succ");
			doTempBind(activity, tempUser.tempUid, bindUid, new SsjjFNListener() {
				
				@Override
				public void onCallback(int code, String msg, SsjjFNParams params) {
					FNDialog.getInstance().hideLoadingDialog();
					if (code == 0) {
						trackEvent("temp_bind_do_succ");
						Toast.makeText(activity, "绑定成功", 0).show();
						tempUser.hasBind = true;
						saveTempUser(activity, tempUser);
						cancelShowBindDelay();
						
						// When no verify response was saved, only the guest record is updated and
						// the auto flag is left unchanged.
						if (oauthStr != null) {
							FNOauthData data = new FNOauthData(oauthStr);
							oauthData = new FNOauthData();
							oauthData.code = 1;
							oauthData.msg = "";
							oauthData.uid = tempUser.tempUid;
							oauthData.name = tempUser.tempName;
							oauthData.rawUid = data.uid;
							oauthData.rawName = data.name;
							oauthData.isTempUser = true;
							// A bound guest must log in through the bound account, so guest login
							// is no longer started automatically.
							setTempAuto(activity, false);
						}
					} else {
						trackEventWithExtra("temp_bind_do_fail", "(" + code + ")" + msg);
						FNDialog.showConfirmDialog(activity, "温馨提示", "绑定失败：" + msg, "知道了");
						restoreUserListener(activity);
					}
				}
			});
		} else {			//结果未通过
			trackEvent("temp_bind_check_bind_fail");
			FNDialog.getInstance().hideLoadingDialog();
			restoreUserListener(activity);
			FNDialog.showConfirmDialog(activity, "温馨提示", "绑定失败：" + msg, "知道了");
		}
		// Cleared after every result; doTempBind has already received its own copy, and a second
		// result without a new verification fails the bindUid check.
		bindUid = "";
	}
	
	String bindUid = "";	//要绑定的uid
	/** 发起绑定登录 */
	protected void runBindLogin(final Activity ctx) {
		// Posted to the UI thread; the listener must be saved before tempLoginListener replaces
		// it, or the game's listener could not be restored.
		ctx.runOnUiThread(new Thread(){
			@Override
			public void run() {
				//保存监听器 -> 设置绑定登录监听 -> 调用sdk登录
				savedUserListener = SsjjFNSDK.getInstance().getUserListener();
				if (savedUserListener == null) {
					LogUtil.e("请在Adapter重写 getUserListener()");
				}
				Toast.makeText(activity, "请登录要绑定的帐号", Toast.LENGTH_SHORT).show();
				SsjjFNSDK.getInstance().setUserListener(tempLoginListener);
				SsjjFNSDK.getInstance().login(ctx);
			}
		});
	}
	
	
	
	/** 延时绑定提醒计时器 */
	private Timer bindDelayTimer = null;
	/** 开启延时绑定 */
	private void scheduleBindDelay(final Activity ctx, final int delaySec) {
		// Cancels any earlier timer first, so only one reminder is pending.
		cancelShowBindDelay();
		// Timer.schedule reads this value as milliseconds, and the only caller passes
		// getBindDelayMillis(). A config bindDelay of 0 gives 0, so no reminder is scheduled.
		if (delaySec < 1) {
			return;
		} else if (!hasTempLogin()) {
			LogUtil.i("checkBindDelay cancel: temp not login");
			return;
		}
		LogUtil.i("bind delay " + delaySec);
		bindDelayTimer = new Timer();
		bindDelayTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				//延时触发后的回调必须在主线程中执行
				LogUtil.i("bind delay on");
				// TimerTask runs on the timer's own thread, so the dialog is posted to the UI
				// thread.
				ctx.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showBindDelayDialog(ctx);
					}
				});
			}
		}, delaySec);
	}
	/** 取消延时检查绑定 */
	public void cancelShowBindDelay() {
		if (bindDelayTimer != null) {
			try {
				bindDelayTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			bindDelayTimer = null;
		}
	}
	
	
	
	
	/** 
	 * 验证登录信息(绑定流程用)
	 * @param user
	 * @param listener code(0), msg(""), params{oauthStr}
	 */
	private void verifyOauth(final Context ctx, final SsjjFNUser user, final SsjjFNListener listener) {
		trackEvent("temp_bind_oauth_start");
		// The request runs in doInBackground and the result is handed over in onPostExecute on the
		// UI thread, where the caller shows dialogs.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				return requestOauth(params);
			}

			protected void onPostExecute(String result) {
				handleOauthResult(result);
			}

			/** 请求验证登录信息 */
			private String requestOauth(String... params) {
				String url = SsjjFNLang.URL_LON;
				String oauthStr = "";
				try {
					SsjjFNParameters parameters = new SsjjFNParameters();
					parameters.add("name", user.name);
					parameters.add("uid", user.uid);
					parameters.add("ext", user.ext);
					
					// Any exception leaves oauthStr as "", which the caller handles as a failed
					// verification.
					oauthStr = SsjjFNUtility.openUrl(ctx, url, "GET", parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return oauthStr;
			}
			
			/** 验证请求结束后回调 */
			protected void handleOauthResult(String oauthStr) {
				LogUtil.i("oauth ret：" + oauthStr);
				SsjjFNParams params = new SsjjFNParams();
				params.add("oauthStr", oauthStr);
				// The code is always 0 and msg is empty; callers must parse oauthStr to learn the
				// outcome.
				listener.onCallback(0, "", params);
			}
		}.execute();
	}
	
	
	
	
	/**
	 * Stored as JSON through toString and fromJson; the keys in both methods must match for stored
	 * records to load.
	 */
	public static class TempUser {
		
		public String tempUid = "";
		public String tempName = "";
		public String bindType = "";	//绑定方式
		public boolean hasBind = false;
		
		/** 可用 */
		public boolean isAvail() {
			// Example: "", "  " and "NULL" are not usable uids, while "42" is.
			return tempUid != null && tempUid.trim().length() > 0 && !tempUid.equalsIgnoreCase("null");
		}
		
		/** 从json串中读取信息 */
		void fromJson(String str) {
			try {
				JSONObject obj = new JSONObject(str);
				// getString and getBoolean throw on a missing key, so fields after the first
				// missing one keep their defaults. For example, a record without bindType keeps
				// bindType as "".
				tempUid = obj.getString("tempUid");
				tempName = obj.getString("tempName");
				hasBind = obj.getBoolean("hasBind");
				bindType = obj.getString("bindType");
			} catch (JSONException e) {
				LogUtil.i("err: " + e.getMessage());
			}
		}
		
		/** 转成json串 */
		@Override
		public String toString() {
			// Produces the plain JSON that saveTempUser encrypts.
			JSONObject obj = new JSONObject();
			try {
				obj.put("tempUid", tempUid);
				obj.put("tempName", tempName);
				obj.put("hasBind", hasBind);
				obj.put("bindType", bindType);
			} catch (JSONException e) {
				LogUtil.i("err: " + e.getMessage());
			}
			return obj.toString();
		}
	}
	
	
	
	
	/** 
	 * 读取本地游客帐号
	 */
	private TempUser readTempUser(Context ctx) {
		long start = System.currentTimeMillis();
		TempUser tmp = null;
		// Tries internal storage first, then external. The first file that decrypts to a non-empty
		// string wins, and the timing log is only reached when neither does.
		String[] paths = getTempFilePaths(ctx);
		for (String p : paths) {
			String data = SsjjFNUtility.readFile(p);
			if (!isEmptyString(data)) {
				String decrypted = decryptData(data);
				LogUtil.i("" + decrypted);
				if (!isEmptyString(decrypted)) {
					tmp = new TempUser();
					tmp.fromJson(decrypted);
					return tmp;
				}
			}
		}
		LogUtil.i("read " + (System.currentTimeMillis() - start) + "ms");
		return tmp;
	}
	/** 
	 * 加密写入本地游客帐号
	 * @param tmp
	 */
	private void saveTempUser(Context ctx, TempUser tmp) {
		long start = System.currentTimeMillis();
		String[] paths = getTempFilePaths(ctx);
		for (String p : paths) {
			// Writes the same encrypted record to both paths, so either copy can restore the guest
			// if the other is removed.
			SsjjFNUtility.saveFile(p, encryptData(tmp.toString()));
		}
		LogUtil.i("save " + (System.currentTimeMillis() - start) + "ms");
	}
	
	/** 是否有本地游客帐号 */
	public boolean hasTemp(Context ctx) {
		TempUser tmp = readTempUser(ctx);
		// A record whose uid is empty or "null" counts as no guest.
		return tmp == null ? false : !isEmptyString(tmp.tempUid);
	}
	
	/** 清除游客帐号 */
	public void clearTemp(Context ctx) {
		// Deletes both copies; in-memory state and the flag files are left alone.
		for (String p : getTempFilePaths(ctx)) {
			File f = new File(p);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/** 清除开关标识 */
	public void clearFlag(Context ctx) {
		// Clears the auto preference and deletes both flag files, so the ever-login flags read as
		// false afterwards.
		setTempAuto(ctx, false);
		for (String p : getFlagFilePaths(ctx)) {
			File f = new File(p);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/** 清除游客绑定标识 */
	public void clearBind(Context ctx) {
		// Only hasBind is reset; the uid, name and bindType are written back unchanged.
		TempUser tmp = readTempUser(ctx);
		if (tmp != null) {
			tmp.hasBind = false;
			saveTempUser(ctx, tmp);
		}
	}
	
	/** 获取游客帐号信息存储路径(下标0为内部存储，1为外部存储) */
	private String[] getTempFilePaths(Context ctx) {
		// The same name is used in both directories; the order sets which copy readTempUser reads
		// first.
		String[] ret = new String[2];
		String name = "/" + getTempFileName(ctx);
		ret[0] = getInternalDir(ctx) + name;
		ret[1] = getExternalDir(ctx) + name;
		return ret;
	}
	/** 获取开关信息存储路径(下标0为内部存储，1为外部存储) */
	private String[] getFlagFilePaths(Context ctx) {
		String[] ret = new String[2];
		String name = "/" + getFlagFileName(ctx);
		ret[0] = getInternalDir(ctx) + name;
		ret[1] = getExternalDir(ctx) + name;
		return ret;
	}
	
	/** 字符串判空方法 */
	private boolean isEmptyString(String str) {
		// Example: null, "", "   " and "Null" are all empty.
		return str == null || str.trim().length() == 0 || str.equalsIgnoreCase("null");
	}
	
	/** 加密数据 */
	private String encryptData(String src) {
		String ret = "";
		try {
			// The 8-character key is cut from an MD5 over getmDid() and the game and platform ids.
			// A change to any of these makes existing files unreadable, and any failure returns
			// "".
			String md5 = SsjjFNUtility.md5(SsjjFNLogManager.getInstance().getmDid() + FNConfig.fn_gameId + FNConfig.fn_platformId + 's');
			ret = SsjjFNUtility.encryptAES(src, md5.substring(0, 8));
		} catch (Exception e) {
			LogUtil.e("err: " + e.getMessage());
		}
		return ret;
	}
	/** 解密数据 */
	private String decryptData(String src) {
		String ret = "";
		try {
			String md5 = SsjjFNUtility.md5(SsjjFNLogManager.getInstance().getmDid() + FNConfig.fn_gameId + FNConfig.fn_platformId + 's');
			// Uses the same key as encryptData; a failure returns "", which readTempUser treats as
			// no record.
			ret = SsjjFNUtility.decryptAES(src, md5.substring(0, 8));
		} catch (Exception e) {
			LogUtil.e("err: " + e.getMessage());
		}
		return ret;
	}
	
	/** 获取游客帐号存储文件名 */
	private String getTempFileName(Context ctx) {
		// The name depends on the same ids as the key, so it changes with them; it differs from
		// the flag file name only in one character and the suffix.
		return SsjjFNUtility.md5(FNConfig.fn_gameId + "" +'t'+ FNConfig.fn_platformId + 'd' + SsjjFNLogManager.getInstance().getmDid()) + "." + '0';
	}
	/** 获取标识存储文件名 */
	private String getFlagFileName(Context ctx) {
		return SsjjFNUtility.md5(FNConfig.fn_gameId + "" +'u'+ FNConfig.fn_platformId + 'd' + SsjjFNLogManager.getInstance().getmDid()) + "." + '1';
	}
	
	/** 获取SDCard的sdk主目录 */
	private String getExternalDir(Context ctx) {
		// Creates the directory when it is missing so that later file writes have a parent.
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + SsjjFNUtility.dd("");
		File fDir = new File(dir);
		if (!fDir.exists()) {
			fDir.mkdirs();
		}
		return dir;
	}
	/** 获取内部存储的sdk主目录 */
	private String getInternalDir(Context ctx) {
		// Mode 0 is Context.MODE_PRIVATE; the directory is created when it is missing.
		String dir = ctx.getDir(SsjjFNUtility.dd(""), 0).getAbsolutePath() + SsjjFNUtility.dd("") ;
		File fDir = new File(dir);
		if (!fDir.exists()) {
			fDir.mkdirs();
		}
		return dir;
	}
	
	/** 保存偏好设置数据 */
	private void savePrefFlag(Context ctx, String src, boolean value) {
		if (ctx != null) {
			// commit() writes synchronously, so the flag is stored before the next line runs.
			ctx.getSharedPreferences("fntempinfo", 0)
				.edit()
				.putBoolean(src, value)
				.commit();
		} else {
			LogUtil.e("save pref err: context is null");
		}
	}
	/** 读取偏好设置数据 */
	private boolean readPrefFlag(Context ctx, String src, boolean def) {
		return ctx.getSharedPreferences("fntempinfo", 0)
				.getBoolean(src, def);
	}
	/** 检查是否自动触发游客登录 */
	public boolean checkAuto(Context ctx) {
		// Never true while a guest is logged in, so an active session is not started again.
		return hasTempLogin() ? false : readPrefFlag(ctx, "tempauto", false);
	}
	/** 保存自动触发游客登录状态 */
	public void setTempAuto(Context ctx, boolean auto) {
		savePrefFlag(ctx, "tempauto", auto);
	}
	
	/** 写json文件标识 */
	private void saveFlagJson(Context ctx, String key, boolean value) {
		// Read-modify-write for each path: other keys are kept, and unreadable JSON is replaced by
		// a new object holding only this key.
		for (String p : getFlagFilePaths(ctx)) {
			String str = SsjjFNUtility.readFile(p);
			JSONObject json = null;
			if (!isEmptyString(str)) {
				try {
					json = new JSONObject(str);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json == null) {
				json = new JSONObject();
			}
			try {
				json.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SsjjFNUtility.saveFile(p, json == null ? "" : json.toString());
		}
	}
	/** 读取json文件标识 */
	private boolean readFlagJson(Context ctx, String key, boolean def) {
		boolean ret = def;
		// The first file with parseable JSON decides the result, even when it lacks the key, in
		// which case def is returned.
		for (String p : getFlagFilePaths(ctx)) {
			String str = SsjjFNUtility.readFile(p);
			if (!isEmptyString(str)) {
				try {
					JSONObject json = new JSONObject(str);
					ret = json.has(key)
							? json.getBoolean(key)
							: def;
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/** 保存游客登录标识 */
	public void saveEverTempLoginFlag(Context ctx, boolean login) {
		saveFlagJson(ctx, "ever_temp_login", login);
	}
	/** 获取游客登录标识 */
	public boolean readEverTempLoginFlag(Context ctx) {
		return readFlagJson(ctx, "ever_temp_login", false);
	}
	/** 保存普通登录标识 */
	public void saveEverNormalLoginFlag(Context ctx, boolean login) {
		saveFlagJson(ctx, "ever_normal_login", login);
	}
	/** 获取普通登录标识 */
	public boolean readEverNormalLoginFlag(Context ctx) {
		return readFlagJson(ctx, "ever_normal_login", false);
	}
	
	
	
	
	/** 客户端游客行为日志 */
	protected void trackEvent(String event) {
		trackEventWithExtra(event, "");
	}
	/** 客户端游客行为日志 */
	protected void trackEventWithExtra(String event, String extra) {		//ext参数拼在channels后面
		// Example: channel "c" with extra "(3)fail" gives "c#(3)fail"; an empty extra sends only
		// the channel.
		String channels = SsjjFNLogManager.getInstance().getChannel();
		if (!isEmptyString(extra)) {
			channels = SsjjFNLogManager.getInstance().getChannel() + "#" + extra;
		}
		LogUtil.i("send " + event + " -> " + extra );
		SsjjFNLogManager.getInstance().sendEvent(activity, SsjjFNLogManager.fnPlatId, event, channels);
	}
	
}
