/*
 * Reports share events to a statistics endpoint through one shared instance. shareStat copies the
 * user, role and share fields of an FNShareItem into a parameter set along with game, channel and
 * device data. It signs a fixed subset of these fields with MD5 and sends the set as a GET request
 * on an AsyncTask. The reply is only logged: a body of "1" counts as success, and anything else,
 * including a failed request, counts as failure.
 */
package com.lanvelor.fnsdk.core.share;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.util.List;

public class ShareStat {
	/**
	 * Status codes are sent as the status field; several come in positive and negative pairs such
	 * as 1 and -1, 2 and -2, 9 and -9.
	 */
	public static final int STATUS_SHARE_LIST = 1;
	public static final int STATUS_SHARE_LIST_BACK = -1;
	public static final int STATUS_SHARE_OUT = 2;
	public static final int STATUS_SHARE_OUT_CANCEL = -2;
	
	public static final int STATUS_SAVE_IMAGE_TO_LOCAL =3;
	public static final int STATUS_CLICK_INVITE_FRIEND_BUTTON =4;
	public static final int STATUS_CLICK_COPY_LINK =5;
	public static final int STATUS_SUCC = 9;
	public static final int STATUS_FAIL = -9;
	public static final int STATUS_OPEN_APP_FROM_BROSWER = 10;


	public static final int STATUS_GET_CONFIG_FAIL = -101;
	public static final int STATUS_SHARE_OUT_CANCEL_NOT_INSTALL_APP = -102;
	public static final int STATUS_GET_PRICE_CONFIG_FAIL = -103;

	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static ShareStat instance = new ShareStat();
	
	private ShareStat() {
	}
	
	public static ShareStat getInstance() {
		return instance;
	}
	
	/**
	 * Sends an empty error message.
	 */
	public void shareStat(final Context context, FNShareItem shareItem, int status) {
		shareStat(context, shareItem, status, "");
	}

	public void shareStat(final Context context, FNShareItem shareItem, int status, String errMsg) {
		// Nothing is sent for a null item, since every identifying field comes from it.
		if(shareItem==null) {
			LogUtil.e("shareStat cancel, item is null!!");
			return;
		}

		final String uid = shareItem.uid;
		final String roleId = shareItem.roleId;
		final String roleName = shareItem.roleName;
		final String sid = shareItem.serverId;
		
		LogUtil.i("shareStat, uid = " + uid + ", share " + shareItem.shareType + " to " + shareItem.shareTo + " in " + shareItem.shareScene);
		
		final SsjjFNParameters params = new SsjjFNParameters();
		
		// An exception while filling params stops adding further fields, but the request below is
		// still sent with those already added.
		try {
			String fnpid = FNInfo.getFNPid();
			String fngid = FNInfo.getFNGid();
			String did = SsjjFNLogManager.getInstance().getmDid();
			// Unix time in whole seconds, e.g. 1700000000123 ms becomes "1700000000"; the same
			// string is sent and signed.
			String time = System.currentTimeMillis()/1000 + "";
			
			params.add("fnpid", fnpid);
			params.add("fnpidraw", FNInfo.getRawFNPid());
			params.add("game_id", fngid);
			params.add("uid", uid);
			params.add("server_id", sid);
			params.add("role_id", roleId);
			params.add("role_name", roleName);
			
			params.add("share_to", shareItem.shareTo+"");
			params.add("share_type", shareItem.shareType+"");
			
			params.add("share_scene", shareItem.shareScene+"");
			params.add("share_action", shareItem.action+"");
			
			params.add("status", status+"");
			params.add("happened_time", time);
			params.add("did", did);
		
			// Raw concatenation in this fixed order with no separators; a null field contributes
			// the four characters null, e.g. a null uid adds "null" between did and roleId.
			String str = fngid + fnpid + sid + did + uid + roleId + status + shareItem.shareTo + shareItem.shareType + shareItem.shareScene + time;
			String sign = SsjjFNUtility.md5(str);
			params.add("sign", sign);
			
			// Extra item entries are added after the sign is computed and are not covered by it.
			List<String> keys = shareItem.keys();
			if(keys!=null && keys.size() >0) {
				for (String key : keys) {
					params.add(key+"", shareItem.get(key)+"");
				}
			}
			
			params.add("channel", FNInfo.getFNChannel());
			params.add("channelSy", FNInfo.getSYChannel());

			SsjjFNLogManager.getInstance().fillParam(params);

			params.add("deviceType", "android");
			params.add("err_msg", errMsg==null? "":errMsg);
			params.add("mno", SsjjFNLogManager.getInstance().getMno());
			params.add("nm", SsjjFNLogManager.getInstance().getNm());
			// A null context only empties pkgName here.
			params.add("pkgName", context==null?"":context.getPackageName());
			params.add("device", Build.MODEL==null? "" : Build.MODEL);
			params.add("appVersion", SsjjFNLogManager.getInstance().getAppVersion() );
		}catch (Exception e) {
		}
		
		final String url = SsjjFNLang.URL_SHARE_STAT;
		
		// params and url are final so the anonymous task can capture them for the background
		// request.
		AsyncTask<String, String, String> shareTask = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... args) {
				String result = null;
				try {
					// A SsjjFNException is printed and leaves result null.
					result = SsjjFNUtility.openUrl(context, url, "GET", params);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				reportResult(result);
			};
			
			protected void reportResult(String result) {
				// Appending "" turns a null result into the string "null", so a failed request
				// takes the fail branch and logs null.
				result = result + "";
				if ("1".equalsIgnoreCase(result)) {
					LogUtil.i("shareStat succ");
				} else {
					LogUtil.e("shareStat fail: " + result);
				}
			}
		};
		
		// No arguments are passed; doInBackground reads everything from the captured variables.
		shareTask.execute();
	}
}
