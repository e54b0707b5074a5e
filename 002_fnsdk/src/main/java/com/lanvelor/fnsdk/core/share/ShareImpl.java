/*
 * Fans each share call out to a list of registered FNShareApi back-ends, acting as one FNShareApi
 * over them. Calls aimed at one target (checkShare, getIcon, getName, share) go to the first
 * back-end, in registration order, whose isSurport accepts that target. init, release and the
 * lifecycle callbacks go to every back-end. Optional methods that FNShareApi does not declare are
 * reached by name through RefUtil.invoke2, and each back-end's exception is swallowed on its own.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.RefUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.util.ArrayList;
import java.util.List;

public class ShareImpl implements FNShareApi {
	/**
	 * Back-ends in registration order; this order decides which one wins when several support the
	 * same target.
	 */
	private final List<FNShareApi> apis = new ArrayList<FNShareApi>();
	/**
	 * Scratch list rebuilt by getSurportList, whose result is this same instance.
	 */
	private final List<String> supportedNames = new ArrayList<String>();

	/**
	 * Null back-ends are dropped here, so the loops below never see a null element.
	 */
	protected void addApi(FNShareApi api) {
		if(api!=null) {
			apis.add(api);
		}
	}
	
	/**
	 * After this, release and the lifecycle callbacks reach no back-end, since they iterate the
	 * emptied list.
	 */
	protected void reset() {
		apis.clear();
		supportedNames.clear();
	}
	
	@Override
	public void init(Activity context) {
		LogUtil.i("share init");
		for (FNShareApi fnShareApi : this.apis) {
			fnShareApi.init(context);
		}
	}

	@Override
	public void release(Activity context) {
		LogUtil.i("share release");
		for (FNShareApi fnShareApi : this.apis) {
			fnShareApi.release(context);
		}
	}

	@Override
	public boolean isSurport(String shareTo) {
		for (FNShareApi fnShareApi : this.apis) {
			if(fnShareApi.isSurport(shareTo)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean isSurportFunc(String func) {
		for (FNShareApi fnShareApi : this.apis) {
			// optional method, looked up reflectively
			Boolean b = false;
			// A missing method, a thrown exception or a non-Boolean result leaves b false, and a
			// null result fails the check below, so that back-end counts as not supporting func.
			try {
				b = (Boolean) RefUtil.invoke2(fnShareApi, "isSurportFunc", new Class<?>[]{String.class}, new Object[]{func});
			} catch (Exception e) {
			}
			if(b!=null && b) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls invoke on every back-end, not only the first that handles func, and returns true if at
	 * least one returned TRUE; e.g. results false, true, null give true.
	 */
	public boolean invoke(Activity act, String func, SsjjFNParams params, SsjjFNListener listener) {
		boolean ok = false;
		for (FNShareApi fnShareApi : this.apis) {
			// optional method, looked up reflectively
			Boolean b = false;
			try {
				b = (Boolean) RefUtil.invoke2(
						fnShareApi,
						"invoke",
						new Class<?>[]{Activity.class, String.class, SsjjFNParams.class, SsjjFNListener.class},
						new Object[]{act, func, params, listener});
			} catch (Exception e) {
			}
			// ok only flips from false to true, so a later false cannot undo an earlier success.
			if(!ok && b!=null && b) {
				ok = true;
			}
		}
		return ok;
	}
	
	@Override
	public boolean checkShare(String shareTo) {
		for (FNShareApi fnShareApi : this.apis) {
			// Only the first supporting back-end is asked, and its answer is returned even when
			// false.
			if(fnShareApi.isSurport(shareTo)) {
				return fnShareApi.checkShare(shareTo);
			}
		}
		
		return false;
	}
	
	@Override
	public List<String> getSurportList() {
		LogUtil.i("share getSurportList");
		// Cleared on each call so repeated calls do not pile up entries; names from all back-ends
		// are concatenated with duplicates kept.
		this.supportedNames.clear();
		for (FNShareApi fnShareApi : this.apis) {
			List<String> temp = fnShareApi.getSurportList();
			if(temp!=null) {
				this.supportedNames.addAll(temp);
			}
		}
		
		// The field itself is returned, so a list a caller holds is emptied and refilled by the
		// next call.
		return this.supportedNames;
	}
	
	@Override
	public Bitmap getIcon(String shareTo) {
		LogUtil.i("share getIcon -> " + shareTo);
		for (FNShareApi fnShareApi : this.apis) {
			if(fnShareApi.isSurport(shareTo)) {
				return fnShareApi.getIcon(shareTo);
			}
		}
		
		return null;
	}

	@Override
	public String getName(String shareTo) {
		LogUtil.i("share getName -> " + shareTo);
		for (FNShareApi fnShareApi : this.apis) {
			if(fnShareApi.isSurport(shareTo)) {
				return fnShareApi.getName(shareTo);
			}
		}
		
		// Empty string rather than null when no back-end supports the target, unlike getIcon.
		return "";
	}
	
	@Override
	public void share(Activity act, String shareTo, FNShareItem item, FNShareListener listener) {
		LogUtil.i("share -> " + shareTo);
		LogUtil.i(item + "");
		
		// Only logs; the loop then finds nothing and the listener gets onFail.
		if(this.apis.size()==0) {
			LogUtil.log("share err: 无分享sdk");
		}
		
		boolean found = false;
		for (FNShareApi fnShareApi : this.apis) {
			if(fnShareApi.isSurport(shareTo)) {
				// Break after the first match so one back-end alone starts the share.
				fnShareApi.share(act, shareTo, item, listener);
				found = true;
				break;
			}
		}
		
		if(!found) {
			LogUtil.i("not found: " + shareTo);
			// With a null listener the unsupported target is only logged.
			if(listener!=null) {
				listener.onFail(item, "不支持分享到 "+shareTo);
			}
		}
	}
	
	// lifecycle callbacks are forwarded reflectively; share SDKs may not implement them
	
	public void onNewIntent(Intent intent) {
		for (FNShareApi fnShareApi : this.apis) {
			// Each back-end's call is wrapped on its own so a missing or throwing method in one
			// still lets the rest receive the call.
			try {
				RefUtil.invoke2(fnShareApi, "onNewIntent", new Class<?>[]{Intent.class}, new Object[]{intent});
			} catch (Exception e) {
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, new Object[]{requestCode, resultCode, data});
			} catch (Exception e) {
			}
		}
	}

	public void onPause() {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onPause", new Class<?>[]{}, new Object[]{});
			} catch (Exception e) {
			}
		}
	}

	public void onRestart() {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onRestart", new Class<?>[]{}, new Object[]{});
			} catch (Exception e) {
			}
		}
	}

	public void onResume() {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onResume", new Class<?>[]{}, new Object[]{});
			} catch (Exception e) {
			}
		}
	}

	public void onStop() {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onStop", new Class<?>[]{}, new Object[]{});
			} catch (Exception e) {
			}
		}
	}

	public void onStart() {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onStart", new Class<?>[]{}, new Object[]{});
			} catch (Exception e) {
			}
		}
	}

	public void onDestroy() {
		for (FNShareApi fnShareApi : this.apis) {
			try {
				RefUtil.invoke2(fnShareApi, "onDestroy", new Class<?>[]{}, new Object[]{});
			} catch (Exception e) {
			}
		}
	}
}
