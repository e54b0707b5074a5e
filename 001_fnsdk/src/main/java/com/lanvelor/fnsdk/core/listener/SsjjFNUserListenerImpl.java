/*
 * Wraps the user listener for login, account switching, logout and their failures. Each callback
 * writes a TLog entry, reports a login or logout event with state "1", "-1" or "-2" to
 * FNEventManager, then calls the game's listener on the main thread. The two success paths also
 * store uid and username in SsjjFNLogManager and persist the uid through StatManager.
 */
package com.lanvelor.fnsdk.core.listener;

import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.TLog;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;

public class SsjjFNUserListenerImpl implements SsjjFNUserListener {
	
	private SsjjFNUserListener listener;

	public SsjjFNUserListenerImpl(SsjjFNUserListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLoginSucceed(final SsjjFNUser user) {
		// A null user is recorded with an empty uid and username rather than skipped, so the login
		// event still fires.
		String uid = user == null ? "":user.uid;
		String username = user == null ? "":user.name;
		
		SsjjFNLogManager.getInstance().setLoginSuccUid(uid);
		SsjjFNLogManager.getInstance().setUsername(username);
		TLog.log(120, "");
		
		// saveSPUid is called only for a non-empty uid; a null user or blank uid skips it.
		if (user != null && !TextUtils.isEmpty(user.uid)) {
			StatManager.getInstance().saveSPUid(user.uid);
		}
		
		SsjjFNParams params = new SsjjFNParams();
		params.put("uid", uid);
		params.put("username", username);
		// Observers run here, on the calling thread, before the game's listener. They get uid and
		// username but not the user's ext.
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_LOGIN, FNEvent.FN_STATE_SUCC, params);

		if (listener == null) {
			LogUtil.i("SsjjFNUserListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onLoginSucceed(user);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onLoginSucceed(user);
				}
			});
		}
	}
	
	@Override
	public void onSwitchUser(final SsjjFNUser user) {
		String uid = user == null ? "":user.uid;
		String username = user == null ? "":user.name;
		
		SsjjFNLogManager.getInstance().setLoginSuccUid(uid);
		SsjjFNLogManager.getInstance().setUsername(username);
		TLog.log(126, ""); //添加日志
		
		if (user != null && !TextUtils.isEmpty(user.uid)) {
			StatManager.getInstance().saveSPUid(user.uid);
		}
		
		SsjjFNParams params = new SsjjFNParams();
		params.put("uid", uid);
		params.put("username", username);
		// A switch is reported under the same login event and success state as a normal login.
		// This eventData, the user's ext or empty for a null user, is the only difference in its
		// params.
		params.put("eventData", user == null ? "":user.ext);
		
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_LOGIN, FNEvent.FN_STATE_SUCC, params);

		if (listener == null) {
			LogUtil.i("SsjjFNUserListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onSwitchUser(user);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onSwitchUser(user);
				}
			});
		}
	}
	
	@Override
	public void onLoginFailed(final String msg) {
		// Concatenating with "" turns a null msg into the text "null" rather than passing null.
		TLog.log(121, "" + msg);//添加日志
		
		LogUtil.e(msg);
		// Observers get only eventName and eventState; the failure text stays in the logs.
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_LOGIN, FNEvent.FN_STATE_FAIL, null);

		if (listener == null) {
			LogUtil.i("SsjjFNUserListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onLoginFailed(msg);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onLoginFailed(msg);
				}
			});
		}
	}

	@Override
	public void onLoginCancel() {
		TLog.log(122, "");//添加日志
		
		// Cancel is reported under the login event with state "-2".
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_LOGIN, FNEvent.FN_STATE_CANCEL, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNUserListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onLoginCancel();
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onLoginCancel();
				}
			});
		}
	}
	
	@Override
	public void onLogout() {
		TLog.log(123, "");//添加日志
		
		// Logout and a logout exception share the logout event and are told apart by state "1" or
		// "-1".
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_LOGOUT, FNEvent.FN_STATE_SUCC, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNUserListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onLogout();
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onLogout();
				}
			});
		}
	}
	
	@Override
	public void onLogoutException(final String msg) {
		TLog.log(124, "" + msg);//添加日志
		
		LogUtil.e(msg);
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_LOGOUT, FNEvent.FN_STATE_FAIL, null);

		if (listener == null) {
			LogUtil.i("SsjjFNUserListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onLogoutException(msg);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onLogoutException(msg);
				}
			});
		}
	}
}
