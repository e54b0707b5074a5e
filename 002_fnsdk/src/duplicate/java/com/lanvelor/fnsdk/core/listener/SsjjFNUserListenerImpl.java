/*
 * Wraps another user listener and adds bookkeeping before passing each login or logout callback
 * through unchanged. Every callback first logs an event code through TLog. Login success and user
 * switch also record the uid with SsjjFNLogManager and, when the uid is non-empty, save it through
 * StatManager. The inner listener is optional: with none set, the logging and uid saving still
 * happen but the event goes no further.
 */
package com.lanvelor.fnsdk.core.listener;

import android.text.TextUtils;

import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.TLog;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;

public class SsjjFNUserListenerImpl implements SsjjFNUserListener {
	
	/**
	 * Null until setInnerListener is called; every callback checks it, so it can be set or
	 * replaced at any time.
	 */
	private SsjjFNUserListener innerListener;
	public void setInnerListener(SsjjFNUserListener l) {
		innerListener = l;
	}

	@Override
	public void onLoginSucceed(SsjjFNUser user) {
		// A null user is recorded as an empty uid instead of being skipped, so an earlier uid is
		// overwritten.
		SsjjFNLogManager.getInstance().setLoginSuccUid(user == null ? "" : user.uid);
		TLog.log(120, "");
		
		// Only a real uid reaches saveSPUid; a null user or an empty uid still reaches the inner
		// listener below.
		if (user != null && !TextUtils.isEmpty(user.uid)) {
			StatManager.getInstance().saveSPUid(user.uid);
		}
		
		if (innerListener != null) {
			innerListener.onLoginSucceed(user);
		}
	}

	@Override
	public void onSwitchUser(SsjjFNUser user) {
		SsjjFNLogManager.getInstance().setLoginSuccUid(user == null ? "" : user.uid);
		TLog.log(126, "");
		
		if (user != null && !TextUtils.isEmpty(user.uid)) {
			StatManager.getInstance().saveSPUid(user.uid);
		}
		
		if (innerListener != null) {
			innerListener.onSwitchUser(user);
		}
	}

	@Override
	public void onLoginFailed(String ext) {
		TLog.log(121, "");
		
		if (innerListener != null) {
			innerListener.onLoginFailed(ext);
		}
	}

	@Override
	public void onLoginCancel() {
		TLog.log(122, "");
		if (innerListener != null) {
			innerListener.onLoginCancel();
		}
	}

	@Override
	public void onLogout() {
		TLog.log(123, "");
		if (innerListener != null) {
			innerListener.onLogout();
		}
	}

	@Override
	public void onLogoutException(String ext) {
		TLog.log(124, "");
		if (innerListener != null) {
			innerListener.onLogoutException(ext);
		}
	}

}
