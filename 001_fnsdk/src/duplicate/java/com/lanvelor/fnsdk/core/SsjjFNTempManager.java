/*
 * Runs the guest-account flow: a guest login, the prompt to bind the guest to a normal account,
 * and the files and flags that keep that state across launches. tempLogin runs a TempLoginTask,
 * stores the returned TempUser encrypted in an internal copy and an external copy, and hands the
 * oauth string to onSetOauthData, which can start a timer that shows the bind dialog. Accepting
 * that dialog swaps the SDK user listener and starts a normal login. A successful login fetches
 * oauth data for that account (requestOauthBind), checks it in checkBindResult, and calls the bind
 * task. The singleton's fields (tempUser, oauth, rawOauthStr, bindUid, savedUserListener) carry
 * state between these asynchronous steps, so their order matters.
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
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNCheckBindListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNCheckBindListenerImpl;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SsjjFNTempManager{
	
	/**
	 * Created on the first getInstance call without locking, so every caller shares the single set
	 * of fields below.
	 */
	private static SsjjFNTempManager instance = null;
	/**
	 * In-memory guest session; null until tempLogin succeeds and again after reset, and
	 * hasTempLogin is derived from it.
	 */
	TempUser tempUser = null;
	
	/**
	 * Oauth response of the account being bound, set in handleBindLoginSucceed; reset sets it to
	 * null rather than "", which the bind-success branch tests for.
	 */
	String rawOauthStr = "";
	
	Activity activity = null;
	
	SsjjFNCheckBindListener checkBindListener = null;

	/**
	 * Copied into tempUser.bindType when a bind succeeds.
	 */
	String bindLoginType = "";

	/**
	 * Parsed in onSetOauthData; checkCanPay reads its temp and bind state.
	 */
	FNOauthData oauth = null;

	public static final String KEY_TEMP_UID = "temp_uid";
	public static final String KEY_TEMP_NAME = "temp_name";

	/**
	 * Together with tempLoginStartTime this forms tempLogin's 20-second re-entry guard; -1 means
	 * no login is pending.
	 */
	private SsjjFNLogManager.TempLoginTask tempLoginTask = null;
	private long tempLoginStartTime = -1;

	private SsjjFNLogManager.TempBindTask tempBindTask = null;
	
	/**
	 * Codes that showBindDialog passes to its listener: 100 when the bind button is pressed, 101
	 * when the dialog is cancelled.
	 */
	public static int CODE_START_BIND = 100;
	public static int CODE_CANCEL_BIND = 101;
	
	public static SsjjFNTempManager getInstance() {
		if(instance == null) {
			instance = new SsjjFNTempManager();
		}
		return instance;
	}
	
	public TempUser getTempUser() {
		return tempUser;
	}
	
	/**
	 * Returns "" when no guest session exists.
	 */
	public String getBindType() {
		if(tempUser == null) {
			return "";
		}
		return tempUser.bindType;
	}
	
	public void init(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Clears session state only; files, preferences, the timer and running tasks are left alone.
	 */
	public void reset() {
		tempUser = null;
		rawOauthStr = null;
		oauth = null;

		binding = false;
	}
	
	/**
	 * Stops the timer and both tasks but keeps tempUser and the stored files.
	 */
	public void release() {
		cancelShowBindDelay();//取消定时器
		cancelTempLogin();//取消游客登录任务
		cancelBindLogin();//取消绑定登录任务
	}
	
	public void logout() {
		LogUtil.i("temp logout");

		// Clearing the auto flag makes checkAuto return false on the next launch, while the guest
		// files stay, so loadTempUser still finds the account.
		setTempAuto(activity, false);

		cancelShowBindDelay();//取消定时器

		reset();
	}
	
	public void setCheckBindListener(SsjjFNCheckBindListener listener) {
		this.checkBindListener = new SsjjFNCheckBindListenerImpl(listener);
	}
	
	/**
	 * 是否需要显示游客登录
	 */
	public boolean needShowTempLoginButton(Activity activity) {
		LogUtil.i("needShowTempLoginButton");

		// A null config means the guest settings have not been fetched yet.
		SsjjFNConfig.TempConfig config = SsjjFNConfig.getInstance().tempConfig;

		TempUser temp = tempUser;

		// Without config the button is shown only for a stored guest that is not yet bound.
		if(config == null) {

			LogUtil.i("not get cfg");

			if(temp == null) {
				temp = loadTempUser(activity);
			}
			if(temp != null) {
				if(temp.hasBind) {
					LogUtil.i("has bind"); return false;
				}
				else {
					LogUtil.i("not bind"); return true;
				}
			}

			LogUtil.i("no temp"); return false;
		}

		// A config whose enable is not "1" (any case) gives the same result as the no-config
		// branch.
		if(!"1".equalsIgnoreCase(config.enable)) {
			LogUtil.i("cfg disable");

			if(temp == null) {
				temp = loadTempUser(activity);
			}
			if(temp != null && !temp.hasBind) {
				LogUtil.i("has temp not bind"); return true;
			}

			LogUtil.i("no temp yet"); return false;
		}

		//获得cfg走这 -----
		if(hasTempLogin()) {
			LogUtil.i("bindding"); return false;
		}

		if(temp == null) {
			temp = loadTempUser(activity);
		}
		if(temp != null && temp.hasBind) {
			LogUtil.i("has bind"); return false;
		}

		// With no stored guest, a device that has logged in normally hides the button. A fresh
		// device with neither file nor flag falls through to true.
		if(temp == null && readEverNormalLoginFlag(activity)) {
			LogUtil.i("has normal login"); return false;
		}

		return true;
	}

	/**
	 * 存储普通登录标记
	 */
	public void checkAndSaveNormalLoginFlag(Context context) {
		// The flag is written only when no guest exists in memory or on disk, so it is not set on
		// a device that has a stored guest.
		TempUser temp = tempUser;
		if(temp == null) {
			temp = loadTempUser(context);
		}
		if (temp == null){
			saveEverNormalLoginFlag(context, true);
		}
	}

	/**
	 * 有游客登录了
	 */
	public boolean hasTempLogin() {
		// isAvail requires a tempUid that is not blank and not the text "null".
		if(tempUser != null && tempUser.isAvail()) {
			return true;
		}
		return false;
	}

	public void setBindLoginType(String type) {
		this.bindLoginType = type;
	}

	/**
	 * 检查是否允许支付
	 */
	public boolean checkCanPay() {
		LogUtil.i("checkCanPay");

		// Either an unbound in-memory guest or oauth data marked as an unbound temp user blocks
		// payment. When both are null, payment is allowed.
		boolean canpay = true;

		if(tempUser != null && !tempUser.hasBind) {
			LogUtil.i("temp not bind");
			canpay = false;
		}
		if(oauth != null && oauth.isTempUser() && !oauth.hasBind()) {
			LogUtil.i("oauth not bind");
			canpay = false;
		}

		return canpay;
	}

	private int getBindDelayMillis() {
		SsjjFNConfig.TempConfig config = SsjjFNConfig.getInstance().tempConfig;

		// Seconds, so the default of 1800 becomes 1,800,000 ms. A configured 0 becomes 0 ms, and
		// scheduleBindDelay then starts no timer.
		int bindDelay = 1800;//秒
		if(config != null) {
			bindDelay = config.bindDelay;
		}
		return bindDelay * 1000;
	}

	/**
	 * 设置oauth data
	 */
	public void onSetOauthData(Activity activity, String oauthData) {
		// Ignored unless a guest session exists, so tempUser has to be set before this is called.
		if(!hasTempLogin()) {
			LogUtil.i("temp setOauthData cancel: temp not login");
			return;
		}
		
		LogUtil.i("temp setOauthData");

		oauth = new FNOauthData(oauthData);

		//延时显示绑定UI
		if(oauth.isTempUser() && !oauth.hasBind()) {
			int delayMs = getBindDelayMillis();
			scheduleBindDelay(activity, delayMs);
		}
	}

	/**
	 * 游客登录
	 */
	public void tempLogin(Activity activity, SsjjFNListener listener) {
		tempLogin(activity, false, listener);
	}


	/**
	 * 游客登录
	 */
	public void tempLogin(final Activity activity, final boolean autoLogin, final SsjjFNListener listener) {
		this.activity = activity;

		long currTime = System.currentTimeMillis();
		// For example, a second tap 5 s after the first while the task is still held shows a toast
		// and returns. After 20 s a new attempt goes ahead and cancels the old task further down.
		if(tempLoginStartTime > 0 && (currTime - tempLoginStartTime < 20 * 1000) && tempLoginTask != null) {
			Toast.makeText(activity, "正在登录，请稍候...", Toast.LENGTH_SHORT).show();
			return;
		}

		// Clears any earlier session before the stored guest is read.
		reset();

		// The stored guest's uid goes to the task; "" asks for a new guest on first login.
		final TempUser temp = loadTempUser(activity);
		if(temp == null) {
			logEvent("temp_login_start_first");
		}
		else if (autoLogin) {
			logEvent("temp_login_start_auto");
		}
		else {
			logEvent("temp_login_start");
		}

		// A guest already bound on this device refuses guest login with code 1.
		if(temp != null && temp.hasBind) {
			logEvent("temp_login_fail_local_has_bind");
			if(listener != null) {
				listener.onCallback(1,
						"游客帐号已被绑定，请用绑定的帐号登录~", null);
			}
			return;
		}

		// Cancels any previous task so that only the new one's callbacks update the fields.
		cancelTempLogin();//取消掉当前的
		
		// Cancelling the loading dialog cancels the task and reports code 2.
		FNDialog.getInstance().showLoadingDialog(this.activity, "游客登录中...", new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				logEvent("temp_login_cancel");

				cancelTempLogin();
				
				if(listener != null) {
					listener.onCallback(2,
							"游客登录取消", null);
				}
			}
		});

		tempLoginStartTime = System.currentTimeMillis();
		SsjjFNLogManager log = SsjjFNLogManager.getInstance();
		tempLoginTask = log.new TempLoginTask(activity, temp == null ? "" : temp.tempUid) {
			
			@Override
			protected void onTempLoginFailed(int code, String msg) {
				// Clearing both fields reopens the re-entry guard.
				tempLoginTask = null;
				tempLoginStartTime = -1;

				LogUtil.i("onTempLoginFailed - " + msg);

				FNDialog.getInstance().hideLoadingDialog();

				if(listener != null) {
					listener.onCallback(1, msg, null);
				}
			}
			
			@Override
			protected void onTempLoginSucceed(TempUser checkedTempUser, String oauthStr) {
				tempLoginTask = null;
				tempLoginStartTime = -1;
				
				LogUtil.i("onTempLoginSucceed");

				FNDialog.getInstance().hideLoadingDialog();

				// tempUser must be set before onSetOauthData, because that method returns early
				// without a guest session.
				tempUser = checkedTempUser;
				saveTempUser(activity, tempUser);
				// Marks the guest for automatic login on the next launch (see checkAuto).
				setTempAuto(activity, true);

				onSetOauthData(activity, oauthStr);
				
				if(listener != null) {
					SsjjFNParams result = new SsjjFNParams();
					result.add("oauthStr", oauthStr);
					
					listener.onCallback(0, "游客登录成功", result);
				}
			}
		};
		tempLoginTask.execute();
	}

	/**
	 * 取消游客登录接口调用
	 */
	public void cancelTempLogin() {
		if(tempLoginTask != null) {
			// Sets the task's own cancelled field as well as cancelling the AsyncTask, and resets
			// the start time so a new login can begin at once.
			tempLoginTask.cancelled = true;
			if(!tempLoginTask.isCancelled()) {
				tempLoginTask.cancel(true);
			}
			tempLoginTask = null;
		}
		tempLoginStartTime = -1;
	}

	/**
	 * 开始游客绑定SDK接口调用
	 */
	private void startTempBind(Activity activity, String tempUid, String uid,
			final SsjjFNListener listener) {
		this.activity = activity;
		
		logEvent("temp_bind_do");
		
		// A guest login still pending could otherwise overwrite tempUser during the bind.
		cancelTempLogin();

		FNDialog.getInstance().showLoadingDialog(this.activity, "正在绑定...", null);

		SsjjFNLogManager log = SsjjFNLogManager.getInstance();
		// Reports code 0 or 1 to the listener, or falls back to a toast when there is none. Only
		// the success callback clears tempBindTask.
		tempBindTask = log.new TempBindTask(activity, tempUid, uid) {
			
			@Override
			protected void onTempBindFailed(int code, String msg) {
				LogUtil.i("onTempBindFailed - " + msg);

				if(listener != null) {
					listener.onCallback(1, msg, null);
				}
				else {
					Toast.makeText(SsjjFNTempManager.this.activity, msg, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected void onTempBindSucceed(Activity activity, String tempUid2, String uid) {
				tempBindTask = null;

				LogUtil.i("onTempBindSucceed");

				if(listener != null) {
					listener.onCallback(0, "绑定成功", null);
				}
				else {
					Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
				}
			}
		};
		tempBindTask.execute();
	}
	
	/**
	 * 取消游客绑定接口调用
	 */
	public void cancelBindLogin() {
		if(tempBindTask != null) {
			tempBindTask.cancelled = true;
			if(!tempBindTask.isCancelled()) {
				tempBindTask.cancel(true);
			}
			tempBindTask = null;
		}
	}


	/**
	 * Set true while a bind dialog or bind login is in progress. Dialog cancel, non-bind listener
	 * codes and every tempUserListener callback set it false again.
	 */
	boolean binding = false;	

	/**
	 * 显示绑定对话框(支付时)
	 */
	protected void showBindDialogOnPay(final Activity activity) {
		String msg = FNMsg.MSG_BIND_WHEN_PAY;

		logEvent("temp_show_bind_dlg_pay");


		// Only CODE_START_BIND goes on to the account login; any other code ends the bind attempt.
		showBindDialog(activity, msg, new SsjjFNListener() {

			public void onCallback(int code, String msg, SsjjFNParams params) {
				if(code == CODE_START_BIND) {
					startBindLogin(activity);
				}
				else {
					binding = false;
				}
			}
		});
	}

	
	/**
	 * 显示绑定对话框(登录延时)
	 */
	private void showBindDialogOnDelay(final Activity activity) {
		String msg = FNMsg.MSG_BIND_DELAY;

		logEvent("temp_show_bind_dlg_delay");


		showBindDialog(activity, msg, new SsjjFNListener() {

			public void onCallback(int code, String msg, SsjjFNParams params) {
				if(code == CODE_START_BIND) {
					startBindLogin(activity);
				}
				else {
					binding = false;
				}
			}
		});
	}


	/**
	 * At most one bind dialog is held; it is nulled on click, cancel and dismiss.
	 */
	private AlertDialog bindDialog = null;

	private void showBindDialog(final Activity activity, String msg, final SsjjFNListener listener) {
		this.activity = activity;

		// Dismisses an earlier dialog so that two prompts, for example the delayed one and the pay
		// one, never stack.
		cancelBindDialog();
		
		binding = true;

		final String title = "温馨提示";

		AlertDialog.Builder builder = SsjjFNUtility.getDialogBuilder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		// The only button. Back or an outside touch goes to the cancel listener with
		// CODE_CANCEL_BIND.
		builder.setPositiveButton("立即绑定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				bindDialog = null;

				logEvent("temp_show_bind_dlg_click_bind");


				if(listener != null) {
					listener.onCallback(CODE_START_BIND, "", null);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				bindDialog = null;

				binding = false;

				logEvent("temp_show_bind_dlg_cancel");


				if(listener != null) {
					listener.onCallback(CODE_CANCEL_BIND, "", null);
				}
			}
		});
		bindDialog = builder.create();

		// Also covers the automatic dismissal after the positive button, so the field never keeps
		// a closed dialog.
		bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				bindDialog = null;
			}
		});

		bindDialog.show();
	}
	
	
	public void cancelBindDialog() {
		if(bindDialog != null) {
			if(bindDialog.isShowing()) {
				bindDialog.dismiss();
			}
			bindDialog = null;
		}
	}


	/**
	 * The game's listener, captured in startBindLogin and put back after each bind-login outcome.
	 */
	SsjjFNUserListener savedUserListener = null;

	/**
	 * Installed only during a bind login. Each callback restores savedUserListener; success is
	 * passed on to handleBindLoginSucceed.
	 */
	private SsjjFNUserListener tempUserListener = new SsjjFNUserListener() {

		@Override
		public void onLoginSucceed(final SsjjFNUser user) {


			LogUtil.i("temp onLoginSucceed " + (user == null ? "null" : user.uid));

			//在UI线程处理绑定帐号的登录结果
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleBindLoginSucceed(user);
				}
			});
		}

		@Override
		public void onLoginFailed(final String msg) {

			binding = false;

			logEvent("temp_bind_login_fail");

			LogUtil.i("temp onLoginFailed " + msg);

			// The listener is restored and the toast shown on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SsjjFNSDK.getInstance().setUserListener(savedUserListener);

					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		@Override
		public void onLoginCancel() {
			binding = false;

			logEvent("temp_bind_login_cancel");

			LogUtil.i("temp onLoginCancel");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SsjjFNSDK.getInstance().setUserListener(savedUserListener);
				}
			});

		}

		@Override
		public void onSwitchUser(SsjjFNUser user) {

			binding = false;

			LogUtil.i("temp onSwitchUser " + user.uid);

			// The switch and logout callbacks restore the listener on the thread that called them.
			SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		}

		@Override
		public void onLogoutException(String msg) {

			binding = false;

			LogUtil.i("temp onLogoutException");

			SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		}

		@Override
		public void onLogout() {

			binding = false;

			LogUtil.i("temp onLogout");

			SsjjFNSDK.getInstance().setUserListener(savedUserListener);
		}
	};


	/**
	 * Only logs. loginForBindFallback installs it so that a silent logout does not reach the
	 * game's listener.
	 */
	private SsjjFNUserListener emptyUserListener = new SsjjFNUserListener() {

		@Override
		public void onSwitchUser(SsjjFNUser user) {
			LogUtil.i("empty onSwitchUser " + user.uid);
		}

		@Override
		public void onLogoutException(String msg) {
			LogUtil.i("empty onLogoutException" + msg);
		}

		@Override
		public void onLogout() {
			LogUtil.i("empty onLogout");
		}

		@Override
		public void onLoginSucceed(SsjjFNUser user) {
			LogUtil.i("empty onLoginSucceed " + user.uid);
		}

		@Override
		public void onLoginFailed(String msg) {
			LogUtil.i("empty onLoginFailed");
		}

		@Override
		public void onLoginCancel() {
			LogUtil.i("empty onLoginCancel");
		}
	};

	/**
	 * Uid of the account being bound, taken from its oauth response. checkBindResult requires it
	 * and clears it afterwards.
	 */
	String bindUid = "";

	/**
	 * 绑定登陆（启动绑定sdk/统计）
	 */
	protected void startBindLogin(final Activity activity) {

		// A Thread object used only as a Runnable: its run() executes on the UI thread and no new
		// thread is started.
		activity.runOnUiThread(new Thread() {
			@Override
			public void run() {

				// Must be captured before setUserListener below; otherwise the later restore would
				// put tempUserListener back.
				savedUserListener = SsjjFNSDK.getInstance().getUserListener();
				if(savedUserListener == null) {
					LogUtil.e("请在Adapter重写 getUserListener()");
				}

				Toast.makeText(SsjjFNTempManager.this.activity, "请登录要绑定的帐号", Toast.LENGTH_SHORT).show();

				//设置绑定用的listener
				SsjjFNSDK.getInstance().setUserListener(tempUserListener);

				//账号登录
				SsjjFNSDK.getInstance().login(activity);

			}
		});

	}

	public void onSetCheckBindResult(final boolean isBind, final String msg) {
		// Ignored without a guest session, and does nothing when no activity has been stored.
		if(!hasTempLogin()) {
			LogUtil.i("onSetCheckBindResult cancel: temp not login");
			return;
		}

		if(activity != null) {
			activity.runOnUiThread(new Thread() {
				@Override
				public void run() {
					checkBindResult(isBind, msg);
				}
			});
		}
	}

	private void checkBindResult(boolean isBind, String msg) {
		// Each failed precondition hides the loading dialog, shows a toast and logs the bound
		// account out silently.
		if(isBlank(bindUid)) {
			FNDialog.getInstance().hideLoadingDialog();

			Toast.makeText(activity, "绑定失败：bindUid为空", Toast.LENGTH_SHORT).show();
			LogUtil.e("bind err: bindUid is empty");

			loginForBindFallback(activity);

			return;
		}
		if(tempUser == null) {
			FNDialog.getInstance().hideLoadingDialog();

			Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
			LogUtil.e("bind err: tempUser is null");

			loginForBindFallback(activity);

			return;
		}
		if(isBlank(tempUser.tempUid)) {
			FNDialog.getInstance().hideLoadingDialog();

			Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
			LogUtil.e("bind err: tempUser.tempUid is empty");

			loginForBindFallback(activity);

			return;
		}

		// A true isBind starts the server bind with the guest uid and bindUid.
		if(isBind) {
			logEvent("temp_bind_check_bind_succ");

			startTempBind(activity, tempUser.tempUid, bindUid, new SsjjFNListener() {

				@Override
				public void onCallback(int code, String msg, SsjjFNParams params) {
					FNDialog.getInstance().hideLoadingDialog();

					if(code == 0) {
						logEvent("temp_bind_do_succ");

						Toast.makeText(SsjjFNTempManager.this.activity, "绑定成功", Toast.LENGTH_SHORT).show();
						// Persisting hasBind makes later tempLogin calls refuse the guest and
						// hides the guest button.
						tempUser.hasBind = true;
						tempUser.bindType = bindLoginType;

						saveTempUser(SsjjFNTempManager.this.activity, tempUser);
						cancelShowBindDelay();

						// Rebuilds oauth so that uid and name are the guest's and rawUid and
						// rawName come from the bound account. It also stops guest auto-login.
						if(rawOauthStr != null) {
							FNOauthData rawData = new FNOauthData(rawOauthStr);

							oauth = new FNOauthData();
							oauth.code = 1;
							oauth.msg = "";

							oauth.uid = tempUser.tempUid;
							oauth.name = tempUser.tempName;

							oauth.rawUid = rawData.uid;
							oauth.rawName = rawData.name;
							oauth.isTempUser = true;

							setTempAuto(activity, false);
						}
					}
					else {
						logEventWithChannel("temp_bind_do_fail",
								"(" + code + ")" + msg);

						FNDialog.showConfirmDialog(activity, "温馨提示",  "绑定失败：" + msg, "知道了");

						loginForBindFallback(activity);
					}
				}
			});
		}
		else {
			logEvent("temp_bind_check_bind_fail");

			FNDialog.getInstance().hideLoadingDialog();

			loginForBindFallback(activity);

			FNDialog.showConfirmDialog(activity, "温馨提示",  "绑定失败：" + msg, "知道了");
		}

		// Cleared as soon as the bind task starts; the bind callback does not read it, since the
		// uids were passed in.
		bindUid = "";
	}

	private void loginForBindFallback(Activity activity) {
		// Order matters: swap in the empty listener, log out, then restore the game's listener.
		SsjjFNSDK.getInstance().setUserListener(emptyUserListener);//空的
		SsjjFNSDK.getInstance().logoutSilently(activity);
		SsjjFNSDK.getInstance().setUserListener(savedUserListener);//恢复原来的
	}

	private void handleBindLoginSucceed(SsjjFNUser user) {
		binding = false;

		//恢复为原来的userListener
		SsjjFNSDK.getInstance().setUserListener(savedUserListener);

		if(user == null) {
			logEvent("temp_bind_login_succ_user_null");

			Toast.makeText(activity, "绑定失败：登录用户为空", Toast.LENGTH_SHORT).show();
		}
		else {
			logEvent("temp_bind_login_succ");


			FNDialog.getInstance().showLoadingDialog(activity, "正在绑定...", null);

			requestOauthBind(activity, user, new SsjjFNListener() {

				@Override
				public void onCallback(int code, String msg, SsjjFNParams params) {
					// params is always non-null here; oauthStr is "" when the request threw.
					String oauthStr = params.getString("oauthStr");

					//记录绑定帐号的oauth信息，再处理绑定
					rawOauthStr = oauthStr;
					FNOauthData oauthData = new FNOauthData(oauthStr);
					bindUid = oauthData.uid;

					// For example, a response whose uid is blank gives isBind false, and the
					// failure dialog shows the response's msg.
					checkBindResult(!isBlank(bindUid), oauthData.msg);
				}
			});

		}
	}

	/**
	 * 请求绑定帐号的oauth信息
	 * 输入参数：uid，name，ext
	 */
	private void requestOauthBind(final Context context, final SsjjFNUser user,
			final SsjjFNListener listener) {
		logEvent("temp_bind_oauth_start");
		
		
		new AsyncTask<String, String, String>() {
			
			protected void onOauthResult(String ret) {
				LogUtil.i("oauth ret：" + ret);

				SsjjFNParams params = new SsjjFNParams();
				params.add("oauthStr", ret);
				
				listener.onCallback(0, "", params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				onOauthResult(result);
			}

			@Override
			protected String doInBackground(String... params) {

				return doOauthRequest(params);
			}

			protected String doOauthRequest(String... params) {
				String url = SsjjFNLang.URL_LON;

				String ret = "";

				try {
					SsjjFNParameters pars = new SsjjFNParameters();

					pars.add("name", user.name);
					pars.add("uid", user.uid);
					pars.add("ext", user.ext);

					ret = SsjjFNUtility.openUrl(context, url,
							"GET", pars);

				} catch (Exception e) {
					e.printStackTrace();
				}

				return ret;
			}

		}.execute();
	}
	
	/**
	 * 内存中没有用户，从文件系统中读取
	 */
	private TempUser loadTempUser(Context context) {
		long startTime = System.currentTimeMillis();
		
		TempUser user = null;

		// Internal path first, then external. The first file that decrypts to non-blank text wins,
		// and the timing log below runs only when neither file does.
		String[] paths = getTempFilePaths(context);
		for(String filePath : paths) {
			String json = SsjjFNUtility.readFile(filePath);
			if(isBlank(json)) {
				continue;
			}
			String decrypted = decryptTempUser(json);
			LogUtil.i(decrypted + "");
			if(isBlank(decrypted)) {
				continue;
			}
			user = new TempUser();
			// fromJson stops at the first missing key, so later fields keep their defaults.
			user.fromJson(decrypted);

			return user;
		}

		long span = System.currentTimeMillis() - startTime;

		LogUtil.i("read " + span + "ms");

		return user;
	}
	
	/**
	 * 往文件系统中存储用户
	 */
	private void saveTempUser(Context context, TempUser user) {
		long startTime = System.currentTimeMillis();
		
		String[] paths = getTempFilePaths(context);
		// Both copies are written so that either location can restore the guest later; user must
		// not be null.
		for(String path : paths) {
			String str = encryptTempUser(user.toString());

			SsjjFNUtility.saveFile(path, str);
		}
		
		long span = System.currentTimeMillis() - startTime;
		LogUtil.i("save " + span + "ms");
	}
	
	/**
	 * 是否可获取游客帐号
	 */
	public boolean hasTemp(Context context) {
		// Reads disk only and ignores the in-memory session.
		TempUser user = loadTempUser(context);
		return (user == null) ? false : !isBlank(user.tempUid);
	}
	
	/**
	 * 清除游客用户缓存信息
	 */
	public void clearTemp(Context context) {
		// Deletes both stored copies but leaves tempUser in memory.
		String[] paths = getTempFilePaths(context);
		for(String path : paths) {
			File file = new File(path);
			if(file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 清除游客标记信息
	 */
	public void clearFlag(Context context) {
		// Also clears the auto-login preference, not only the flag files.
		setTempAuto(context, false);

		String[] paths = getFlagFilePaths(context);
		for(String path : paths) {
			File file = new File(path);
			if(file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 清除游客绑定信息
	 */
	public void clearBind(Context context) {
		// Loads from disk and writes both copies back with hasBind false; nothing happens when no
		// guest is stored.
		TempUser user = loadTempUser(context);
		if(user != null) {
			user.hasBind = false;
			saveTempUser(context, user);
		}
	}
	
	/**
	 * 游客用户的存储路径
	 */
	private String[] getTempFilePaths(Context context) {
		String fileName = "/" + getTempFileName(context);
		// Internal first; loadTempUser and readFlagFromJson depend on this order.
		return new String[] {
				getInternalDirPath(context) + fileName,
				getExternalDirPath(context) + fileName
		};
	}

	/**
	 * 游客标记的存储路径
	 */
	private String[] getFlagFilePaths(Context context) {
		String fileName = "/" + getFlagFileName(context);
		return new String[] {
				getInternalDirPath(context) + fileName,
				getExternalDirPath(context) + fileName
		};
	}

	/**
	 * 字符串判空
	 */
	private boolean isBlank(String str) {
		// Also treats the literal "null" in any case as blank, for example a JSON null read as
		// text.
		return str == null || str.trim().length() == 0 || str.equalsIgnoreCase("null");
	}
	
	/**
	 * 游客帐号加密
	 */
	private String encryptTempUser(String str) {
		String result = "";
		try {
			// The key is the first 8 characters of md5(device id + game id + platform id + "s").
			// If any of these changes, existing files no longer decrypt and loadTempUser treats
			// them as absent.
			String did = SsjjFNLogManager.getInstance().getmDid();
			String msg = did + FNConfig.fn_gameId + FNConfig.fn_platformId + "s";
			String key = SsjjFNUtility.md5(msg).substring(0, 8);
			result = SsjjFNUtility.encryptAES(str, key);
		} catch (Exception e) {
			LogUtil.e("err: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 游客帐号解密
	 */
	private String decryptTempUser(String str) {
		String result = "";
		try {
			String did = SsjjFNLogManager.getInstance().getmDid();
			String msg = did + FNConfig.fn_gameId + FNConfig.fn_platformId + "s";
			String key = SsjjFNUtility.md5(msg).substring(0, 8);
			// Any exception yields "", which callers treat as no data.
			result = SsjjFNUtility.decryptAES(str, key);
		} catch (Exception e) {
			LogUtil.e("err: " + e.getMessage());
		}
		return result;
	}

	/**
	 * 游客文件名
	 */
	private String getTempFileName(Context context) {
		// Ties the file to game, platform and device. 't' versus 'u' and the ".0" versus ".1"
		// suffix keep the guest file and the flag file apart.
		String name = String.valueOf(FNConfig.fn_gameId) + 't' + FNConfig.fn_platformId + 'd' + SsjjFNLogManager.getInstance().getmDid();
		return SsjjFNUtility.md5(name)+ '.' +'0';
	}

	/**
	 * 缓存标记文件名
	 */
	private String getFlagFileName(Context context) {
		String name = String.valueOf(FNConfig.fn_gameId) + 'u' + FNConfig.fn_platformId + 'd' + SsjjFNLogManager.getInstance().getmDid();
		return SsjjFNUtility.md5(name)+ '.' + '1';
	}
	
	/**
	 * 获得sd卡上的目录文件
	 */
	private String getExternalDirPath(Context context) {
		// Based on the external storage root; missing directories are created on every call.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + SsjjFNUtility.decodeBase64Text("");
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	/**
	 * 获得内部存储文件
	 */
	private String getInternalDirPath(Context context) {
		String path = context.getDir(SsjjFNUtility.decodeBase64Text(""), Context.MODE_PRIVATE).getAbsolutePath() + SsjjFNUtility.decodeBase64Text("");
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	private void savePrefFlag(Context context, String key, boolean flag) {
		if(context != null) {
			// Stored in the "fntempinfo" preferences; commit writes synchronously.
			context.getSharedPreferences("fntempinfo", Context.MODE_PRIVATE).edit()
					.putBoolean(key, flag).commit();
		}
		else {
			LogUtil.e("save pref err: context is null");
		}
	}

	private boolean readPrefFlag(Context context, String key, boolean defaultValue) {
		return context.getSharedPreferences("fntempinfo", Context.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}

	/**
	 * True only with no active guest session and the "tempauto" preference set. Successful
	 * tempLogin sets it; logout, clearFlag and a successful bind with raw oauth clear it.
	 */
	public boolean checkAuto(Context context) {
		boolean isAuto = false;
		if(!hasTempLogin()) {
			isAuto = readPrefFlag(context, "tempauto", false);
		}
		return isAuto;
	}

	public void setTempAuto(Context context, boolean auto) {
		savePrefFlag(context, "tempauto", auto);
	}

	/**
	 * Read-modify-write per file, so other keys are kept. Content that fails to parse is replaced
	 * by an object holding only this key.
	 */
	private void saveFlagToJson(Context context, String name, boolean b) {
		String[] paths = getFlagFilePaths(context);
		for(String path : paths) {

			//读取
			String json = SsjjFNUtility.readFile(path);
			JSONObject jsonMap = null;
			if(!isBlank(json)) {
				try {
					jsonMap = new JSONObject(json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			//存储
			if(jsonMap == null) {
				jsonMap = new JSONObject();
			}
			try {
				jsonMap.put(name, b);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			SsjjFNUtility.saveFile(path, jsonMap == null ? "" : jsonMap.toString());
		}
	}

	/**
	 * The first file that parses decides. If it lacks the key, the default is returned without
	 * reading the second file.
	 */
	private boolean readFlagFromJson(Context context, String name, boolean defaultValue) {
		boolean flag = defaultValue;

		String[] paths = getFlagFilePaths(context);
		for(String path : paths) {

			//读取
			String json = SsjjFNUtility.readFile(path);

			if(isBlank(json)) {
				continue;
			}

			try {
				JSONObject jsonMap = new JSONObject(json);
				if(jsonMap.has(name)) {
					flag = jsonMap.getBoolean(name);
				}
				return flag;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return flag;
	}

	/**
	 * 存储曾经游客登录标记
	 */
	public void saveEverTempLoginFlag(Context context, boolean b) {
		saveFlagToJson(context, "ever_temp_login", b);
	}

	/**
	 * 读取曾经游客登录标记
	 */
	public boolean readEverTempLoginFlag(Context context) {
		return readFlagFromJson(context, "ever_temp_login", false);
	}

	/**
	 * 存储曾经普通登录标记
	 */
	public void saveEverNormalLoginFlag(Context context, boolean b) {
		saveFlagToJson(context, "ever_normal_login", b);
	}

	/**
	 * 读取曾经普通登录标记
	 */
	public boolean readEverNormalLoginFlag(Context context) {
		return readFlagFromJson(context, "ever_normal_login", false);
	}
	
	protected void logEvent(String event) {
		logEventWithChannel(event, "");
	}

	protected void logEventWithChannel(String event, String label) {
		String channel = SsjjFNLogManager.getInstance().getChannel();
		if(!isBlank(label)) {
			// For example, channel "c" with label "(1)err" is sent as "c#(1)err".
			channel = SsjjFNLogManager.getInstance().getChannel() + "#" + label;
		}

		LogUtil.i("send " + event + " -> " + label);

		SsjjFNLogManager.getInstance().sendEvent(activity, SsjjFNLogManager.fnPlatId,
				event , channel);
	}

	/**
	 * Stored as the JSON produced by toString and read back by fromJson.
	 */
	public static class TempUser {
		
		public String tempUid = "";
		public String tempName = "";
		public String bindType = "";

		public boolean hasBind = false;
		
		void fromJson(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				
				tempUid = jsonObject.getString("tempUid");
				tempName = jsonObject.getString("tempName");

				hasBind = jsonObject.getBoolean("hasBind");
				bindType = jsonObject.getString("bindType");
			} catch (JSONException e) {
				LogUtil.i("err: " + e.getMessage());
			}
		}
		
		public boolean isAvail() {
			boolean avail = (tempUid != null && tempUid.trim().length() > 0)
					&& !tempUid.equalsIgnoreCase("null");
			return avail;
		}
		
		@Override
		public String toString() {
			JSONObject object = new JSONObject();
			try {
				object.put("tempUid", tempUid);
				object.put("tempName", tempName);
				object.put("hasBind", hasBind);
				object.put("bindType", bindType);
			} catch (JSONException e) {
				LogUtil.i("err: " + e.getMessage());
			}
			return object.toString();
		}
	}


	/**
	 * scheduleBindDelay replaces it, so at most one bind prompt is ever pending.
	 */
	private Timer bindDelayTimer = null;//定时任务中只有一任务
	
	/**
	 * 设置显示绑定对话框的定时器
	 */
	private void scheduleBindDelay(final Activity activity, int delayMillis) {
		// Cancels first, so that even a rejected schedule leaves no old timer running.
		cancelShowBindDelay();

		if(delayMillis < 1) {
			return;
		}

		if(!hasTempLogin()) {
			LogUtil.i("checkBindDelay cancel: temp not login");
			return;
		}

		LogUtil.i("bind delay " + delayMillis);

		bindDelayTimer = new Timer();
        // The TimerTask runs on the timer's own thread, so the dialog is posted to the UI thread.
        bindDelayTimer.schedule(new TimerTask() {
		    	@Override
		    	public void run() {
					LogUtil.i("bind delay on");

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBindDialogOnDelay(activity);
						}
					});
		    	}
		},
        delayMillis);
	}
	
	public void cancelShowBindDelay() {
		if(bindDelayTimer != null) {
			try {
				// After cancel the timer cannot be reused, so it is dropped and the next schedule
				// creates a new one.
				bindDelayTimer.cancel();

			} catch (Exception e) {
				e.printStackTrace();
			}
			bindDelayTimer = null;
		}
	}
}
