/*
 * Manages share features for a game: it fetches per-"action" image templates from a server,
 * reports deep-link clicks back to a server, and produces share images from those templates.
 * loadShareConfig validates the role data, sends a signed GET request on the shared executor, and
 * on the main thread fills the actions list, which later calls read. createShareImage and
 * mergeTextToImage look up an action, download every referenced URL into a per-URL cache file, and
 * only then hand the cached file paths to image merging. postLink reads the launching Intent and
 * posts the clicked link with role data. init clears the cached actions and replaces the executor.
 */
package com.lanvelor.fnsdk.core.share.process;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.lanvelor.fnsdk.core.EnvConfig;
import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.LoginData;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.share.FNShareFactory;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.ShareStat;
import com.lanvelor.fnsdk.core.share.page.SharePage;
import com.lanvelor.fnsdk.core.share.page.SharePageConfig;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one shared state per process: the parsed actions and the configLoaded flag are written by
 * fetchShareConfig's completion callback and read by the lookup and image methods.
 */
public class ShareManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static ShareManager instance = new ShareManager();

	/**
	 * Runs every AsyncTask started through execAsyncTask: config and link requests, each download
	 * and the wait for a batch of downloads.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	
	/**
	 * Filled only after a config response with code 1; a failed or empty reload leaves the
	 * previous entries in place.
	 */
	private final List<ActionData> actions = new ArrayList<ActionData>();

	/**
	 * Lets callers tell "config never arrived" from "config arrived but held no actions", since
	 * fetchShareConfig sets it true for any response.
	 */
	private boolean configLoaded = false;
	
	public static ShareManager getInstance() {
		return instance;
	}
	
	private ShareManager() {
	}
	
	/**
	 * Resets the cached config and swaps in a new five-thread pool; shutdown stops the old pool
	 * from taking new tasks, but tasks already queued there still run.
	 */
	public void init(Context context) {
		actions.clear();
		configLoaded = false;
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
		executor = Executors.newFixedThreadPool(5);
	}
	
	/**
	 * Copies the role fields out of param and hands them to fetchShareConfig; a missing key
	 * reaches validation as whatever param.get returns, and validation rejects null.
	 */
	public void loadShareConfig(Context context, SsjjFNParams param, final SsjjFNListener listener) {
		String uid = param.get("uid");
		String roleId = param.get("roleId");
		String roleName = param.get("roleName");
		String roleLevel = param.get("roleLevel");
		String serverId = param.get("serverId");
		String serverName = param.get("serverName");
		String callbackInfo = param.get("callbackInfo");

		fetchShareConfig(context, uid, roleId, roleName, roleLevel, 
				serverId, serverName, callbackInfo, listener);
	}
	
	/**
	 * Returns the action names in the order the server sent them, under "actionList"; with no
	 * actions it still passes the empty list but with code 1.
	 */
	public void getShareImageActionList(Context context,
			SsjjFNParams param, final SsjjFNListener listener) {
		SsjjFNParams p = new SsjjFNParams();
		String msg = null;
		List<String> keys = new ArrayList<String>();
		if (actions.size() > 0) {
			for (ActionData d : actions) {
				keys.add(d.action);
			}
		}
		p.addObj("actionList", keys);
		
		if (listener != null) {
			if (keys.size() == 0) {
				msg = "无action列表，或未获取配置";
				listener.onCallback(1, msg, p);
			} else {
				listener.onCallback(0, "", p);
			}
		}
	}

	/**
	 * Looks up one action by its exact name and returns its layer definitions under "keyList"; an
	 * unknown or blank action gives code 1 with an empty list.
	 */
	public void getShareImageActionKeyList(Context context,
			SsjjFNParams param, final SsjjFNListener listener) {
		String act = null;
		if (param != null) {
			act = param.get("action");
		}
		
		String msg = null;
		SsjjFNParams p = new SsjjFNParams();
		List<String> keys = new ArrayList<String>();
		// This match is case-sensitive, unlike the lookup in createShareImage and
		// mergeTextToImage, so "Invite" here does not find "invite".
		if (act != null && act.trim().length() > 0) {
			boolean find = false;
			for (ActionData d : actions) {
				if (act.equals(d.action)) {
					find = true;
					if (d.list != null) {
						for (CfgItem ci : d.list) {
							// Each entry packs three fields with "|" separators, for example key
							// "title", type "text", default "Hi" gives "title|text|Hi".
							keys.add(ci.key + "|" + ci.type + "|" + ci.defval);
						}
					}
					break;
				}
			}
			
			if (!find) {
				msg = "无此action：" + act;
			}
			
		} else {
			msg = "传入action参数有误";
		}

		p.addObj("keyList", keys);
		if (listener != null) {
			if (msg != null) {
				listener.onCallback(1, msg + "", p);
			} else {
				listener.onCallback(0, "", p);
			}
		}
	}
	
	/**
	 * Prefers the shared pool so tasks run in parallel on up to five threads; any failure of
	 * executeOnExecutor falls back to the platform default execute.
	 */
	public <Params, Progress, Result> void execAsyncTask(AsyncTask<Params, Progress, Result> task, Params... params) {
		// executeOnExecutor exists only from API level 11, so older devices go straight to
		// execute.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				task.executeOnExecutor(executor, params);
			} catch (Throwable ex) {
				task.execute(params);
			}
		} else {
			task.execute(params);
		}
	}
	
	/**
	 * 获取启动此页面的URL超链接地址
	 * @return URL地址. 若未启用 url scheme 跳转, 则返回 ""不为null. 
	 */	
	public String getClickLink(Intent intent) {
		Intent from = intent;
		if (from != null) {
			// Only a VIEW intent in the BROWSABLE category counts as a link click; a launcher
			// start or a plain VIEW intent without that category yields "".
			if (Intent.ACTION_VIEW.equals(from.getAction())) {
				Set<String> cates = from.getCategories();
				if (cates != null && cates.contains(Intent.CATEGORY_BROWSABLE)) {
					Uri uri = from.getData();
					if (uri != null) {
						return uri.toString();
					}
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Acts only when there is a context, an intent and a logged-in uid; a link must contain "://",
	 * so a value such as "game:abc" is ignored.
	 */
	public void postLink(Context context, Intent intent, LoginData loginData) {
		if (intent == null || context == null) {
			return ;
		}
		
		if (loginData == null || loginData.uid == null) {
			return ;
		}
		
		String uuid = loginData.uid;
		String roleId = loginData.roleId;
		String roleName = loginData.roleName;
		String serverId = loginData.serverId;
		String serverName = loginData.serverName;
		
		ShareManager sm = ShareManager.getInstance();
		String url = sm.getClickLink(intent);
		
		if (url != null && url.trim().length() > 0 && 
				url.contains("://")) {
			LogUtil.i("open from url: " + url);
			
			String info = EnvConfig.getConfig("app_link_callback_info", ""); // 透传
			
			// The check listener is taken from EnvConfig and called at once with code 0, before
			// and whatever the server post does.
			Object checkObj = EnvConfig.getConfigObj("app_link_on_check_listener");
			if (checkObj != null && checkObj instanceof SsjjFNListener) {
				SsjjFNListener checkListener = (SsjjFNListener) checkObj;
				SsjjFNParams paramRet = new SsjjFNParams();
				paramRet.add("fromUrl", url);
				paramRet.add("callbackInfo", info);
				paramRet.add("uid", uuid);
				paramRet.add("roleId", roleId);
				paramRet.add("roleName", roleName);
				paramRet.add("serverId", serverId);
				paramRet.add("serverName", serverName);
				
				checkListener.onCallback(0, "succ", paramRet);
			}
			
			SsjjFNListener postListener = null;
			Object l = EnvConfig.getConfigObj("app_link_on_post_listener");
			if (l != null && l instanceof SsjjFNListener) {
				postListener = (SsjjFNListener) l;
			}

			// A link containing "fnnp=1" still triggers the check listener above but is not posted
			// to the server.
			if (!url.contains("fnnp=1")) {
				postLinkToServer(context, uuid, roleId, roleName, loginData.roleLevel, 
						serverId, serverName, info, url, postListener);
			}
		}
	}
	
	/**
	 * Sends the clicked link with device and role data, then reports the server reply to listener
	 * on the main thread; a null context fails at once with code 1.
	 */
	private void postLinkToServer(final Context context, final String uid, final String roleId,
			final String roleName, final String roleLevel, final String serverId, 
			final String serverName, final String info, final String url, final SsjjFNListener listener) {
		if (context == null) {
			if (listener != null) {
				listener.onCallback(1, "请先初始化螭麟sdk", new SsjjFNParams());
			}
			return ;
		}
		
		final String surl = SsjjFNLang.URL_POST_LINK;
		final SsjjFNParameters sparams = new SsjjFNParameters();
		try {
			sparams.add("fnpid", FNInfo.getFNPid());
			sparams.add("fnpidraw", FNInfo.getRawFNPid());
			sparams.add("client_id", FNInfo.getFNGid()); 
			sparams.add("uid", uid);
			sparams.add("roleId", roleId); 
			sparams.add("roleName", roleName); 
			sparams.add("roleLevel", roleLevel); 
			sparams.add("serverName", serverName); 
			sparams.add("serverId", serverId); 
			
			// The sign is md5 of roleId, roleName, uid, pid, serverName, gid and the raw url
			// joined in that fixed order, for example "r7" + "hero" + "42" + ... + url; changing
			// the order or a field changes the sent sign.
			String beforeDesEnc = roleId + roleName + uid + FNInfo.getFNPid() + serverName + FNInfo.getFNGid() + url;
			
			sparams.add("sign", SsjjFNUtility.md5(beforeDesEnc)); 
			sparams.add("device_id", SsjjFNLogManager.getInstance().getmDid());
			sparams.add("callback_info", (info==null?"":info) + ""); 
			// The url is sent encoded, while the sign above is computed over the unencoded url.
			sparams.add("url", SsjjFNUtility.encodeUrlWord(url + "")); 
			sparams.add("channel", FNInfo.getFNChannel());
			sparams.add("channelSy", FNInfo.getSYChannel());
			
			sparams.add("os", "android");
			sparams.add("appVersion", SsjjFNLogManager.getInstance().getAppVersion());
			String osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
			sparams.add("osVersion", osVersion);
			String device = Build.MODEL == null ? "" : Build.MODEL;
			sparams.add("device", device);
			String did = SsjjFNLogManager.getInstance().getmDid();
			sparams.add("did", did);
			String mno = SsjjFNLogManager.getInstance().getMno();
			sparams.add("mno", mno);
			String nm = SsjjFNLogManager.getInstance().getNm();
			sparams.add("nm", nm);
			
			// fillParam may add further shared fields after the ones set here.
			SsjjFNLogManager.getInstance().fillParam(sparams);
			
			String pkgName = context == null ? "" : context.getPackageName();
			sparams.add("pkgName", pkgName);
			sparams.add("deviceType", "android");
		} catch (Exception e) {
		}
		
		execAsyncTask(new AsyncTask<String, String, String>() {
			
			@Override 
			protected String doInBackground(String ... args) {
				String ret = null;
				try {
					// Runs on an executor thread; a SsjjFNException leaves ret null, which
					// onPostExecute treats as failure with "fail".
					ret = SsjjFNUtility.openUrl(context, surl, "GET", sparams);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
				return ret;
			}
			
			@Override
			protected void onPostExecute(String rt) {
				String ret = rt;
				
				// The result starts as failure and becomes code 0 only when the reply carries
				// "code": 1; any other code is appended to the message, for example msg "bad" and
				// code 3 give "bad (3)".
				int errCode = 1;
				String errDesc = "fail";
				String data = "";
				if (ret != null && ret.trim().length() > 0) {
					try {
						JSONObject o = new JSONObject(ret);
						if (o.has("msg")) {
							errDesc = o.getString("msg");
						}
						if (o.has("code")) {
							if (o.getInt("code") == 1) {
								errCode = 0;
							} else {
								errDesc += " (" + o.getInt("code") + ")";
							}							
						}
						 
						if (o.has("data")) {
							data = o.getString("data");
						}

						// An empty JSON array in "data" is treated as no data, so rawData becomes
						// "".
						if (data != null && data.equals("[]")) {
							data = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				
				if (listener != null) {
					SsjjFNParams paramRet = new SsjjFNParams();
					paramRet.add("fromUrl", url);
					paramRet.add("callbackInfo", info);
					paramRet.add("uid", uid);
					paramRet.add("roleId", roleId);
					paramRet.add("roleName", roleName);
					paramRet.add("serverId", serverId);
					paramRet.add("serverName", serverName);
					paramRet.add("rawData", data);
					
					// When data is a JSON object each top-level key is also copied as a string,
					// for example {"gift":"5"} adds gift = "5" next to rawData; data that is not
					// an object is skipped and only rawData carries it.
					if (data != null && data.length() > 0) {
						try {
							JSONObject j = new JSONObject(data);
							Iterator<String> keys = j.keys();
							if (keys != null) {
								while (keys.hasNext()) {
									String k = keys.next();
									paramRet.add(k, j.getString(k));
								}
							}
						} catch (Throwable e) {
						}
					}
					
					listener.onCallback(errCode, errDesc, paramRet);
				}
				
			} 
		}, new String[] {});
	}
	
	// 获取配置....
	private void fetchShareConfig(final Context context, final String uid, final String roleId, final String roleName,
			final String roleLevel, final String serverId, final String serverName,
			final String callbackInfo, final SsjjFNListener listener) {
		// Cleared at the start so image calls made while this request is in flight report the
		// config as not loaded if no actions are cached.
		configLoaded = false;
		
		// listener is used without a null check in these two early returns, so callers must pass
		// one.
		if (context == null) {
			listener.onCallback(1, "请先初始化螭麟sdk", null);
			return ;
		}
		
		boolean valid = true;
		String errTips = "";
		// Ids reject "0" as well as blank or "null"; text fields reject only blank or "null";
		// every bad field is collected so one message lists them all.
		if (!isValidId(uid)) {
			errTips += "\nuid: " + uid;
			valid = false;
		}
		if (!isValidId(roleId)) {
			errTips += "\nroleId: " + roleId;
			valid = false;
		}
		if (!isValidText(roleName)) {
			errTips += "\nroleName: " + roleName;
			valid = false;
		}
		if (!isValidText(roleLevel)) {
			errTips += "\nroleLevel: " + roleLevel;
			valid = false;
		}
		if (!isValidText(serverId)) {
			errTips += "\nserverId: " + serverId;
			valid = false;
		}
		if (!isValidText(serverName)) {
			errTips += "\nserverName: " + serverName;
			valid = false;
		}
		
		if (!valid) {
			listener.onCallback(1, "输入有误，请重新设值：" + errTips, null);
			return ;
		}
		
		final String surl = SsjjFNLang.URL_GET_SHARE_CFG;
		final SsjjFNParameters sparams = new SsjjFNParameters();
		try {
			sparams.add("fnpid", FNInfo.getFNPid());
			sparams.add("fnpidraw", FNInfo.getRawFNPid());
			sparams.add("client_id", FNInfo.getFNGid()); 
			sparams.add("uid", uid);
			sparams.add("roleId", roleId); 
			sparams.add("roleName", roleName); 
			sparams.add("roleLevel", roleLevel); 
			sparams.add("serverName", serverName); 
			sparams.add("serverId", serverId); 
			// Same field order as the link sign but without a url: roleId, roleName, uid, pid,
			// serverName, gid.
			String beforeDesEnc = roleId + roleName + uid + FNInfo.getFNPid() + serverName + FNInfo.getFNGid();
			String sign = SsjjFNUtility.md5(beforeDesEnc);
			sparams.add("sign", sign); 
			
			String did = SsjjFNLogManager.getInstance().getmDid();
			sparams.add("did", did);
			
			sparams.add("device_id", SsjjFNLogManager.getInstance().getmDid());
			String appVersion = SsjjFNLogManager.getInstance().getAppVersion();
			sparams.add("appVersion", appVersion);
			String osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
			sparams.add("osVersion", osVersion);
			String device = Build.MODEL == null ? "" : Build.MODEL;
			sparams.add("device", device);
			String mno = SsjjFNLogManager.getInstance().getMno();
			sparams.add("mno", mno);
			String nm = SsjjFNLogManager.getInstance().getNm();
			sparams.add("nm", nm);
			sparams.add("channel", FNInfo.getFNChannel()); 
			sparams.add("channelSy", FNInfo.getSYChannel()); 
			
			SsjjFNLogManager.getInstance().fillParam(sparams);
			
			// pkgName
			String pkgName = context == null ? "" : context.getPackageName();
			sparams.add("pkgName", pkgName);
			sparams.add("os", "android");
			sparams.add("deviceType", "android");
			
			// A null callbackInfo is sent as an empty string rather than omitted.
			sparams.add("callback_info", (callbackInfo==null?"":callbackInfo));
		} catch (Exception e) {
		}
	
		execAsyncTask(new AsyncTask<String, String, String>() {
			
			@Override 
			protected String doInBackground(String ... args) {
				String ret = null;
				try {
					ret = SsjjFNUtility.openUrl(context, surl, "GET", sparams);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
				return ret;
			}
			
			@Override
			protected void onPostExecute(String rt) {
				String ret = rt;
				// Set for any response, success or not, so later errors report an empty config
				// instead of an unloaded one.
				configLoaded = true;
				
				SsjjFNParams paramRet = new SsjjFNParams();
				
				// A null or blank reply is logged through ShareStat with an empty text item
				// carrying the role ids, then reported with code 1.
				if (ret == null || ret.trim().length() == 0) {
					FNShareItem item = FNShareFactory.createText("");
					item.shareType = "";
					item.uid = uid;
					item.roleId = roleId;
					item.roleName = roleName;
					item.serverId = serverId;
					ShareStat.getInstance().shareStat(context, item, ShareStat.STATUS_GET_CONFIG_FAIL, "返回值为空");
					if (listener != null) {
						listener.onCallback(1, "返回值为空", paramRet);
					}
					return ;
				}
				
				boolean isSucc = false;
				String msg = "获取失败";
				try {
					JSONObject j = new JSONObject(ret);
					int code = 0;
					code = j.getInt("code");
					if (j.has("msg")) {
						msg = j.getString("msg");
					}

					// Only code 1 replaces the cached actions; "data" must then be a JSON array or
					// the parse exception below turns this into a failure.
					if (code == 1) {
						JSONArray arr = j.getJSONArray("data");

						// Cleared only after code 1 and a readable data array, so earlier actions
						// survive a failing reply.
						actions.clear();
						for (int i=0; i<arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							ActionData act = parseActionData(o);
							// An action whose required fields are missing is dropped and the rest
							// of the array is still used.
							if (act == null) {
								continue;
							}
							
							actions.add(act);
							String keys = "action = " + act.action + ", key = ";
							if (act.list != null) {
								for (CfgItem d : act.list) {
									keys += d.key + "/";
								}
							}
							LogUtil.i(keys);
						}
						
						isSucc = true;
					} else {
						msg =  "(" + code + ") "+ msg;
					}
				} catch (Exception e) {
					msg = e.getMessage() + ":\n" + ret;
					LogUtil.e("get share img cfg err: " + msg);
				}
				
				// Failures are recorded through ShareStat with the same placeholder item as the
				// empty-reply case before the listener is told.
				if (!isSucc) {
					FNShareItem item = FNShareFactory.createText("");
					item.shareType = "";
					item.uid = uid;
					item.roleId = roleId;
					item.roleName = roleName;
					item.serverId = serverId;
					ShareStat.getInstance().shareStat(context, item, ShareStat.STATUS_GET_CONFIG_FAIL, msg + "");
					if (listener != null) {
						listener.onCallback(1, msg + "", paramRet);
					}
				} else {
					if (listener != null) {
						listener.onCallback(0, msg + "", paramRet);
					}
				}
			} 
		}, new String[] {});		
	}
	
	/**
	 * Requires "action", "bgw", "bgh" and "list", and each list item needs "key", "type",
	 * "defval", "forceshow" and "cfg"; any one missing throws and the whole action is returned as
	 * null.
	 */
	private ActionData parseActionData(JSONObject o) {
		ActionData act = new ActionData();
		try {
			act.action = o.getString("action");
			act.bgw = o.getInt("bgw");
			act.bgh = o.getInt("bgh");
			act.list = new ArrayList<CfgItem>();
			
			
			JSONArray arr = o.getJSONArray("list");
			for (int i=0; i<arr.length(); i++) {
				JSONObject ao = arr.getJSONObject(i);
				
				CfgItem item = new CfgItem();
				item.key = ao.getString("key");
				item.type = ao.getString("type");
				item.defval = ao.getString("defval");
				// forceshow counts as true only for the string "1", compared without case.
				item.forceShow = "1".equalsIgnoreCase(ao.getString("forceshow"));
				item.data = parseCfgData(ao.getJSONObject("cfg"));
				act.list.add(item);
			}
			
			act.pageConfigs = new ArrayList<SharePageConfig>();
			// "copywriters" is optional; without it pageConfigs stays an empty list, which
			// mergeTextToImage then rejects.
			if (o.has("copywriters")) {
				JSONArray copywriterArr = o.getJSONArray("copywriters");
				for (int i=0; i<copywriterArr.length(); i++) {
					JSONObject cj = copywriterArr.getJSONObject(i);
					SharePageConfig pc = parsePageConfig(cj);
					
					act.pageConfigs.add(pc);
				}
			}
			
			return act;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Every field is optional: numbers missing or unparsable become 0 and strings become "", so a
	 * partial cfg object still yields a CfgData.
	 */
	private CfgData parseCfgData(JSONObject o) {
		CfgData cd = new CfgData();
		try {
			cd.x = getIntValue(o, "x");
			cd.y = getIntValue(o, "y");
			cd.w = getIntValue(o, "w");
			cd.h = getIntValue(o, "h");
            cd.size = getIntValue(o, "size");
            cd.align = getStringValue(o, "align");
            cd.font = getStringValue(o, "font");
            cd.style = getStringValue(o, "style");
            cd.rotation =  getFloatValue(o, "rotation");
            cd.fixType =  getStringValue(o, "fixtype");
            String colorTxt =  getStringValue(o, "color");
            // A color such as "#FF0000" is parsed; an unparsable one is logged and replaced with
            // black, and a blank one leaves the CfgData default.
            if (isValidText(colorTxt)) {
            	try {
					cd.color = Color.parseColor(colorTxt);
				} catch (Exception e) {
					LogUtil.e("color value is not correct: " + colorTxt);
					cd.color = Color.BLACK;
				}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cd;
	}
	
	/**
	 * A color rejected by Color.parseColor throws out of the try block, so size stays set but
	 * font, style and text keep the SharePageConfig defaults while the config is still returned.
	 */
	private SharePageConfig parsePageConfig(JSONObject o) {
		SharePageConfig cd = new SharePageConfig();
		try {
            cd.size = getIntValue(o, "size");
            String colorTxt =  getStringValue(o, "color");
            if (isValidText(colorTxt)) {
				cd.color = Color.parseColor(colorTxt);
            }
            cd.font = getStringValue(o, "font");
            cd.style = getStringValue(o, "style");
            cd.text = getStringValue(o, "text");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cd;
	}

	private String getStringValue(JSONObject o, String key) {
		return getStringValueOr(o, key, "");
	}

	/**
	 * Returns def only when the key is absent; a present key whose read fails returns def too,
	 * after the stack trace is printed.
	 */
	private String getStringValueOr(JSONObject o, String key, String def) {
		String ret = def;
		if (o.has(key)) {
			try {
				ret = o.getString(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	private int getIntValue(JSONObject o, String key) {
		return getIntValueOr(o, key, 0);
	}

	/**
	 * Reads the value as a string first so both 12 and "12" give 12; "12.5" or "abc" fails
	 * parseInt and keeps def.
	 */
	private int getIntValueOr(JSONObject o, String key, int def) {
		int ret = def;
		String str = getStringValue(o, key);
		if (isValidText(str)) {
			try {
				ret = Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	private float getFloatValue(JSONObject o, String key) {
		return getFloatValueOr(o, key, 0);
	}

	/**
	 * Same string-first approach as getIntValueOr, so "45" and 45.0 both parse, while a blank
	 * value keeps def.
	 */
	private float getFloatValueOr(JSONObject o, String key, float def) {
		float ret = def;
		String str = getStringValue(o, key);
		if (isValidText(str)) {
			try {
				ret = Float.parseFloat(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	/**
	 * Rejects null, whitespace-only text and the literal "null" in any case, but accepts "0".
	 */
	private boolean isValidText(String t) {
		return t != null && t.trim().length() > 0 && !"null".equalsIgnoreCase(t);
	}
	
	/**
	 * Like isValidText but also rejects "0", so uid "0" fails while "10" passes.
	 */
	private boolean isValidId(String id) {
		return id != null && id.trim().length() > 0 
				&& !"0".equalsIgnoreCase(id) && !"null".equalsIgnoreCase(id);
	}
	

	// --------- 图片合成
    public void createShareImage(final Context context, final SsjjFNParams param, final SsjjFNListener listener) {
		// Each precondition failure is logged and reported with code 1 and null data before any
		// download starts.
		if (param == null) {
			String msg = "param 不能为null";
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		final String action = param.get("action");
		if (!isValidText(action)) {
			String msg = "action 字段不能为空";
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		// The message depends on configLoaded, so a caller can tell a missing load call from a
		// server config with no actions.
		if (actions == null || actions.size() == 0) {
			String msg = "分享配置项为空";
			if (!configLoaded) {
				msg = "分享配置未加载，请先调用 loadShareConfig 接口";
			}
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		ActionData found = null;
		for (ActionData a : actions) {
			// Action lookup here ignores case, so "INVITE" finds "invite".
			if (action.equalsIgnoreCase(a.action)) {
				found = a;
				break;
			}
		}
		final ActionData act = found;
		if (act == null) {
			String msg = "无此action配置项: " + action;
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		// 文件下载完成后合成图片
		downloadActionImages(context, act, param, new SsjjFNListener() {
			
			@Override
			public void onCallback(int paramInt, final String paramString, SsjjFNParams paramObj) {
				// Runs after every referenced URL has been attempted; failed downloads do not stop
				// this branch.
				if (paramInt == 0) {
					// 每个key优先取传入值，否则取默认值；url换成本地缓存文件
					SsjjFNParams mergeParam = new SsjjFNParams();
					if (act.list != null) {
						for (CfgItem item : act.list) {
							// A caller value wins over the layer default; a blank or "null" value
							// falls back to defval, for example key "avatar" with no caller value
							// uses its configured URL.
							String value = param.get(item.key);
							if (!isValidText(value)) {
								value = item.defval;
							}
							// Any URL value is swapped for its cache file path from getFilePath,
							// the same path downloadToCache writes to, so merging reads local
							// files.
							if (isUrl(value)) {
								value = getFilePath(context, value);
							}
							mergeParam.add(item.key, value);
						}
					}

					// Passed through from EnvConfig with "0" when unset, so merging always
					// receives the key.
					String pngDecode = EnvConfig.getConfig("fn_png_decode", "0");
					mergeParam.add("fn_png_decode", pngDecode);

					String savePath = param.get("savePath");
					// Without a caller path the output goes to a fixed file per game and action,
					// so a later call for the same action replaces the earlier image.
					if (!isValidText(savePath)) {
						savePath = Environment.getExternalStorageDirectory() + "/game_share/p" + FNInfo.getFNGid() + "_" + act.action + ".jpg";
					}
					final String finalPath = savePath;
					// finalPath is copied so the inner callback can return the path actually used.
					MergeUtil.processImageAsync(context, savePath, act, mergeParam, new SsjjFNListener() {

						@Override
						public void onCallback(int code, String msg, SsjjFNParams data) {
							if (listener == null) {
								return;
							}
							if (code == 0) {
								SsjjFNParams reData = new SsjjFNParams();
								reData.add("savePath", finalPath);
								listener.onCallback(0, msg, reData);
							} else {
								String log = "处理图片失败";
								LogUtil.e(log);
								listener.onCallback(1, log, null);
							}
						}
					});
				} else {
					String msg = "下载资源失败: " + paramString;
					LogUtil.e(msg);
					if (listener != null) {
						listener.onCallback(1, msg, null);
					}
				}
			}
		});
	}
	
	/**
	 * Uses the same validation and download steps as createShareImage, but requires text page
	 * configs and leaves drawing to SharePage.
	 */
	public void mergeTextToImage(final Context context, final SsjjFNParams param, final SsjjFNListener listener) {
		if (param == null) {
			String msg = "param 不能为null";
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		final String action = param.get("action");
		if (!isValidText(action)) {
			String msg = "action 字段不能为空";
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		if (actions == null || actions.size() == 0) {
			String msg = "分享配置项为空";
			if (!configLoaded) {
				msg = "分享配置未加载，请先调用 loadShareConfig 接口";
			}
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		ActionData act = null;
		for (ActionData a : actions) {
			if (action.equalsIgnoreCase(a.action)) {
				act = a;
				break;
			}
		}
		
		if (act == null) {
			String msg = "无此action配置项: " + action;
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		// pageConfigs come only from the optional "copywriters" array, so an action without it
		// fails here with code 1.
		if (act.pageConfigs == null || act.pageConfigs.size() == 0) {
			String msg = "后台没配置文本, 请联系螭麟技术配置";
			LogUtil.e(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
			return ;
		}
		
		final List<SharePageConfig> pageConfigs = act.pageConfigs;
		downloadActionImages(context, act, param, new SsjjFNListener() {
			
			@Override
			public void onCallback(int paramInt, String paramString, SsjjFNParams paramObj) {
				if (paramInt == 0) {
					// The original param is handed over unchanged; unlike createShareImage, no URL
					// is rewritten to a cache path here.
					SharePage.getInstance().mergeTextToImage(context, param, listener, pageConfigs);	
				} else {
					String msg = "下载资源失败 " + paramString;
					LogUtil.e(msg);
					if (listener != null) {
						listener.onCallback(1, msg, null);
					}
				}
			}
		});
	}
	
	/**
	 * The file name depends only on the URL's md5, so the same URL always maps to the same cache
	 * file and a second download is skipped; the folder is created if missing.
	 */
	public static String getFilePath(Context context, String url) {
		String fname = "f" + SsjjFNUtility.md5(url) + ".0";
		String rootFolder = Environment.getExternalStorageDirectory() + "/Android/data/" 
				+ context.getPackageName() + "/fnshare_cache";
		File rootCacheDir = new File(rootFolder);
		if (!rootCacheDir.exists()) {
			rootCacheDir.mkdirs();
		}

		return rootFolder + "/" + fname;
	}
	
	// 文件下载
	private void downloadActionImages(final Context context, final ActionData act,
			final SsjjFNParams param, 
			final SsjjFNListener listener) {
		// Keys are the URLs themselves, so a URL used by several layers, fonts or caller values is
		// downloaded once.
		Map<String, String> urls = new HashMap<String, String>();
		// 下载配置的图层
		if (act.list != null) {
			for (CfgItem item : act.list) {
				if (isUrl(item.defval)) { // 有效的url
					urls.put(item.defval, item.defval);
				}

				if (item.data != null) {
					if (isUrl(item.data.font)) {
						urls.put(item.data.font, item.data.font);
					}				
				}

				if (param != null) {
					String v = param.get(item.key);
					// Caller values are included as well, so an image URL supplied at call time is
					// cached before merging.
					if (isUrl(v)) {
						urls.put(v, v);
					}
				}
			}
		}
		
		Set<String> keys = urls.keySet();
		
		if (keys != null && keys.size() != 0) {
			// The latch counts one per unique URL, for example three distinct URLs need three
			// countDown calls before the wait ends.
			final CountDownLatch latch = new CountDownLatch(keys.size());
			for (String urlRefer : keys) {
				downloadImage(context, urlRefer, new SsjjFNListener() {
					
					@Override
					public void onCallback(int paramInt, String paramString, SsjjFNParams paramObj) {
						// Counts down on success and on failure alike, so one bad URL never blocks
						// the batch.
						latch.countDown();
					}
				});
			}
			
			// The wait runs on the shared executor so the calling thread is not blocked, and the
			// final callback arrives on the main thread.
			execAsyncTask(new AsyncTask<String, Integer, String>() {
	
				@Override
				protected String doInBackground(String... params) {
					try {
						// This wait holds one of the five executor threads until every download in
						// the batch has reported.
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					if (listener != null) {
						// Reports code 0 once all downloads have reported, whether or not each one
						// succeeded.
						listener.onCallback(0, "", null);
					}
				}
				
			}, new String[]{});
			
		} else {
			// With no URLs the listener is called at once and synchronously, still with code 0.
			listener.onCallback(0, "没url下载", null);
		}
		
	}
	
	public static boolean isUrl(String uri) {
		return uri != null && uri.toLowerCase().startsWith("http");
	}

	/**
	 * Non-URL input fails at once with code 1 and never reaches the cache.
	 */
	private void downloadImage(Context context, String url, SsjjFNListener listener) {
		if (isUrl(url)) {
			downloadToCache(context, url, listener);
		} else {
			listener.onCallback(1, "url无效 " + url, null);
		}
	}
	
	/**
	 * Uses the cache file as a completed marker: if it exists the listener gets code 0 at once
	 * with no network request.
	 */
	private void downloadToCache(Context context, String url, SsjjFNListener listener) {
		final String dest = getFilePath(context, url);

		File f = new File(dest);
		if (f.exists()) {
			LogUtil.i("下载取消。已下载: " + url);
			listener.onCallback(0, "", null);
		} else {
			// Downloading into a ".tmp" file first keeps a partial file away from the final name,
			// which the exists check above would otherwise treat as complete.
			final String tmpFileName = dest + ".tmp";
			DownloadTask task = new DownloadTask(context, url, tmpFileName) {
				@Override
				protected void finishDownload(Boolean result) {
					boolean success = false;
					// Success is judged by the final file existing after the rename, so a failed
					// rename is reported as a failed download.
					if (result) {
						File tmpFile = new File(tmpFileName);
						tmpFile.renameTo(new File(dest));

						if (new File(dest).exists()) {
							success = true;
						}
					}
					if (listener != null) {
						if (success) {
							listener.onCallback(0, "下载成功", null);
						} else {
							listener.onCallback(1, "下载失败", null);
						}
					}
				}
			};
			execAsyncTask(task, new String[] {});
		}
	}
	
}
