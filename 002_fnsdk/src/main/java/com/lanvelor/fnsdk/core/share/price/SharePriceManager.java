/*
 * Fetches share-for-discount settings from a server, keeps the returned per-action image layouts,
 * and builds a share image from them. getSharePriceConfig sends a signed GET through
 * requestShareAction on a background task. parseShareConfig then fills actionList and the price
 * fields, and createShareImage picks the matching action, caches every image it references via
 * preloadImages, and hands off to MergeUtil. initOrStopSharePrice uses the same request path with
 * type init or stop and only reports the server's verdict. The singleton's actionList, loginData
 * and thread pool are shared by all calls, so createShareImage needs a successful config reply
 * first.
 */
package com.lanvelor.fnsdk.core.share.price;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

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
import com.lanvelor.fnsdk.core.share.page.SharePageConfig;
import com.lanvelor.fnsdk.core.share.process.ActionData;
import com.lanvelor.fnsdk.core.share.process.CfgData;
import com.lanvelor.fnsdk.core.share.process.CfgItem;
import com.lanvelor.fnsdk.core.share.process.DownloadTask;
import com.lanvelor.fnsdk.core.share.process.MergeUtil;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One eagerly created instance serves every caller. Results from network paths reach listeners
 * from AsyncTask.onPostExecute, which runs on the main thread. Validation failures are reported at
 * once on the caller's thread.
 */
public class SharePriceManager {
	
	 /* 线程池 */
	 private ExecutorService executor = Executors.newFixedThreadPool(5);

	 /**
	  * Action layouts from the last successful config reply, in server order. It is cleared by
	  * init and at the start of each code-1 reply, and read by createShareImage.
	  */
	 private final List<ActionData> actionList;
	 
	 /**
	  * Built when the class loads, so getInstance never returns null.
	  */
	 private static SharePriceManager instance = new SharePriceManager();
	 
	 /**
	  * Only getSharePriceConfig sets this, so failure stats from initOrStopSharePrice carry the
	  * identity of the last config request, or none if there was none.
	  */
	 private LoginData loginData = null;
	    
	/**
	 * 执行异步线程，若SDK版本不支持线程池，则使用AsyncTask.execute()方法执行
	 * @param task
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	public <Params, Progress, Result> void execAsyncTask(AsyncTask<Params, Progress, Result> task, Params... args) {
		// API 11 and up have executeOnExecutor, which lets tasks run in parallel on the
		// five-thread pool instead of the shared default executor.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			try {
				// 使用自有线程池并行执行
				task.executeOnExecutor(executor, args);
			} catch (Throwable t) {
				// 不支持时退回到普通的 AsyncTask.execute(Object...)
				task.execute(args);
			}
		} else {
			// Older platforms only have the plain execute path.
			task.execute(args);
		}
	}
	
	/**
	 * Private so that getInstance is the only way in.
	 */
	private SharePriceManager()
	{
	  actionList = new ArrayList<ActionData>();
	}
	
	public static SharePriceManager getInstance()
	{
		return instance;
	}
	
	/**
	 * 清空配置列表并重建线程池
	 * @param context
	 */
	public void init(Context context)
	{
		// After this, createShareImage fails with the empty-config message until a new config
		// reply arrives.
		actionList.clear();
		if(!executor.isShutdown())
		{
			// shutdown lets tasks already submitted finish but rejects new ones, so a fresh pool
			// takes its place for later calls.
			executor.shutdown();
		}
		executor = Executors.newFixedThreadPool(5);
		
		return;
	}
	
	
	/**
	 * 获取分享页面配置信息，<b>并且生成图片</b>
	 * 
	 * @param SsjjFNParams(必须) ：
	 * 必须加的字段："uid", "roleId", "roleName", "roleLevel", "serverId", "serverName"
	 * 可选字段："callbackInfo"
	 * "action" ：动作标识，用于选用相应的配置项（忽略大小写）
	 * 其余字段会传给图片生成，值为url的字段会被下载用于显示图片
	 * 
	 * @param listener(回调) 
	 * 成功返回：code为0，data中带参数
	 * "url" ： 本页面对应的分享内容链接
	 * "iconurl"： 本页面对应的分享内容图标链接
	 * "title"： 本页面对应的分享内容标题
	 * "desc"： 本页面对应的分享内容介绍
	 * "qrcode" ： 本页面二维码扫描内容（通常可以不用）
	 * "savePath" 分享图片文件路径
	 * 
	 * 出错返回：code为1，msg记录了出错信息
	 */
	public void getSharePriceConfig(final Context context, final SsjjFNParams params, final SsjjFNListener listener)
	{
		final String uid = params.get("uid");
		final String roleId = params.get("roleId");
		final String roleName = params.get("roleName");
		final String roleLevel = params.get("roleLevel");
		final String serverId = params.get("serverId");
		final String serverName = params.get("serverName");
		final String callbackInfo = params.get("callbackInfo");
		
		// Overwritten on every call, so stats always describe the most recent config request.
		loginData = new LoginData();
		loginData.uid = uid;
		loginData.roleId = roleId;
		loginData.roleName = roleName;
		loginData.roleLevel = roleLevel;
		loginData.serverId = serverId;
		loginData.serverName = serverName;
		
		// The type "default" selects the config request, and the reply is parsed by
		// parseShareConfig instead of parseActionResult.
		requestShareAction(context, uid, roleId, roleName, roleLevel, serverId, serverName, callbackInfo, "default", SsjjFNLang.URL_GET_SHARE_PRICE_CFG, new SsjjFNListener()
		{
			@Override
			public void onCallback(int code, String msg, final SsjjFNParams data)
			{
				// Code 0 here means the reply had server code 1 and a price block, so data already
				// holds url, iconurl, title, desc and qrcode.
				if(code == 0)
				{
					 SsjjFNParams createParams = new SsjjFNParams();
					 for (String key : params.keys())
					 {
						 if(!key.equals("uid") && !key.equals("roleId") && !key.equals("roleName")
								 && !key.equals("roleLevel") && !key.equals("serverId") && !key.equals("serverName")
								 && !key.equals("callbackInfo"))
						  createParams.add(key, params.get(key));
					 }
					 
					createShareImage(context, createParams, new SsjjFNListener()
					{
						@Override
						 public void onCallback(int code, String msg, SsjjFNParams imageData)
						 {
							if(code == 0)
							{
								String savePath = imageData.get("savePath");
								// Adds the image path to the config data so one callback carries
								// both.
								data.add("savePath", savePath);
								
								if(listener != null)
									listener.onCallback(0, msg, data);
							}
							else
							{
								// On image failure the image step's message is passed on with
								// empty params, and the config data is not returned.
								if(listener != null)
									listener.onCallback(1, msg, new SsjjFNParams());
							}
						 }
					});
				}
				else
				{
					// The detailed message from parseShareConfig is replaced by a fixed text here.
					if(listener != null)
						listener.onCallback(1, "加载配置失败", new SsjjFNParams());
				}
			}
		});
	}
	
	
	/**
	 * "type"不可为空
	 * 初始化或暂停减价分享功能
	 * @param SsjjFNParams(必须) ：
	 * 必须字段："uid", "roleId", "roleName", "roleLevel", "serverId", "serverName"
	 * 可选字段："callbackInfo"
	 * 必须字段"type"：取值范围"init"---初始化，"stop"---取消
	 * @param listener(回调) 
	 * 成功返回：code为0
	 * 出错返回：code为1，msg记录了出错信息
	 */
	public void initOrStopSharePrice(final Context context, final SsjjFNParams params, final SsjjFNListener listener)
	{
		String url = SsjjFNLang.URL_INIT_SHARE_PRICE;
		final String uid = params.get("uid");
		final String roleId = params.get("roleId");
		final String roleName = params.get("roleName");
		final String roleLevel = params.get("roleLevel");
		final String serverId = params.get("serverId");
		final String serverName = params.get("serverName");
		final String callbackInfo = params.get("callbackInfo");
		final String type = params.get("type");
		
		// The type value from params is forwarded unchanged; requestShareAction rejects it if
		// empty and parseActionResult uses it to choose the failure message.
		requestShareAction(context, uid, roleId, roleName, roleLevel, serverId, serverName, callbackInfo, type, url, listener);
	}
	
	
	/**
	 * 请求分享动作，获取相关配置（拉取分享图片网址）或执行动作（初始化和停止）
	 * 
	 * @param uid 必填
	 * @param roleId 必填
	 * @param roleName 必填
	 * @param roleLevel 必填
	 * @param serverId 必填
	 * @param serverName 必填
	 * @param callbackInfo
	 * @param type 值为："default", "init", "stop"
	 * @param url
	 * @param listener
	 */
	private void requestShareAction(final Context context, String uid, String roleId, String roleName, String roleLevel,
			String serverId, String serverName, String callbackInfo, String type, String url, final SsjjFNListener listener)
	{
		
		// This failure passes null as data, unlike the parse failures, which pass an empty
		// SsjjFNParams.
		if (context == null)
		{
			
			if (listener != null)
			{
				listener.onCallback(1, "请先初始化蜂鸟sdk", null);
			}
			
			return;
		}
		
		// params 非空验证
		String empty = "";
		// Every invalid field is added to one message so the caller sees them all at once. uid and
		// roleId also reject "0": uid "0" appends "\nuid: 0" and the request is refused.
		if (!isNonZeroValue(uid))
			empty += "\nuid: " + uid;
		
		if (!isNonZeroValue(roleId))
			empty += "\nroleId: " + roleId;
		
		if (!isNonEmptyValue(roleName))
			empty += "\nroleName: " + roleName;
		
		if (!isNonEmptyValue(roleLevel))
			empty += "\nroleLevel: " + roleLevel;
		
		if (!isNonEmptyValue(serverId))
			empty += "\nserverId: " + serverId;
		
		if (!isNonEmptyValue(serverName))
			empty += "\nserverName: " + serverName;
		
		// type非空验证
		if (!isNonEmptyValue(type))
			empty += "\ntype: " + type;
		
		// empty is never null; any appended line makes the trimmed length positive.
		if (empty != null && empty.trim().length() > 0)
		{
			if (listener != null)
			{
				listener.onCallback(1, "输入有误，请重新设值：" + empty, null);
			}
			return;
		}
		
		// Holds the query for the background GET. It is built here, before the task, so the task
		// only sends it.
		final SsjjFNParameters params = new SsjjFNParameters();

		try {

			// 系统数据
			params.add("fnpid", FNInfo.getFNPid());
			params.add("fnpidraw", FNInfo.getRawFNPid());
			params.add("client_id", FNInfo.getFNGid());
			params.add("uid", uid);
			params.add("roleId", roleId);
			params.add("roleName", roleName);
			params.add("roleLevel", roleLevel);
			params.add("serverName", serverName);
			params.add("serverId", serverId);
			// The MD5 of roleId, roleName, uid, fnpid, serverName and the game id concatenated
			// with no separators. Changing the order or the fields changes the signature.
			params.add("sign", SsjjFNUtility.md5(roleId + roleName + uid
					+ FNInfo.getFNPid() + serverName + FNInfo.getFNGid()));
			// The same device id is sent under both did and device_id.
			params.add("did", SsjjFNLogManager.getInstance().getmDid());
			params.add("device_id", SsjjFNLogManager.getInstance().getmDid());
			params.add("appVersion", SsjjFNLogManager.getInstance().getAppVersion());
			params.add("osVersion", android.os.Build.VERSION.RELEASE == null ? ""
					: android.os.Build.VERSION.RELEASE);
			params.add("device", Build.MODEL == null ? "" : Build.MODEL);
			params.add("mno", SsjjFNLogManager.getInstance().getMno());
			params.add("nm", SsjjFNLogManager.getInstance().getNm());
			params.add("channel", FNInfo.getFNChannel());
			params.add("channelSy", FNInfo.getSYChannel());

			SsjjFNLogManager.getInstance().fillParam(params);

			params.add("pkgName", context == null ? "" : context.getPackageName());
			params.add("os", "android");
			params.add("deviceType", "android");
			
			params.add("callback_info", callbackInfo == null ? "" : callbackInfo);
			// Config requests leave the type field out; init and stop send it.
			if (type.equalsIgnoreCase("default"))
			{ }
			else
			{
				params.add("type", type);
			}

		} catch (Exception e) {
			LogUtil.e("throw exception");
			if (listener != null) {
				listener.onCallback(1, "throw exception", new SsjjFNParams());
			}
		}
		
		// The GET runs off the main thread. On SsjjFNException the result stays null, which both
		// parse methods treat as an empty reply.
		execAsyncTask(new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... args) {

				String result = null;

				try {

					result = SsjjFNUtility.openUrl(context, url, "GET", params);

				} catch (SsjjFNException e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				
				if (type != null)
				{
					// Only the config request has type "default", so it alone goes to
					// parseShareConfig.
					if (type.equalsIgnoreCase("default"))
					{
						parseShareConfig(context, result, listener);
					}
					else
					{
						parseActionResult(context, result, type, listener);
					}
				}
				else
				{
					if (listener != null)
					{
						listener.onCallback(1, "type is null", new SsjjFNParams());
					}
				}
			}
		}, new String[0]);
		
	}
	
	
	/**
	 * 解析初始化和停止分享功能的返回结果
	 * @param context
	 * @param jsonResult
	 * @param listener
	 */
	private void parseActionResult(Context context, String jsonResult, String type, SsjjFNListener listener)
	{
		 // The same empty params object is returned on success and on server failure.
		 SsjjFNParams data = new SsjjFNParams();
		 
		if (jsonResult != null && jsonResult.trim().length() != 0)
		{
			JSONObject json;
			int code;
			String msg = "";
			try
			{
				json = new JSONObject(jsonResult);
				code = json.getInt("code");
				if (json.has("msg"))
				{
					msg = json.getString("msg");
				}
				
				// The server uses code 1 for success, which is mapped to listener code 0.
				if(code == 1)
				{
					if(listener != null)
					{
						listener.onCallback(0, msg, data);
					}
				}
				else
				{
					// For init and stop a fixed failure text replaces the server message; any
					// other type keeps the server's msg.
					if(type.equalsIgnoreCase("init"))
						msg = "初始化减价分享失败";
					else if(type.equalsIgnoreCase("stop"))
						msg = "停止减价分享失败";
					
					if(listener != null)
					{
						listener.onCallback(1, msg, data);
					}
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				if(listener != null)
				{
					// A reply that is not valid JSON or lacks an integer code ends here, with the
					// raw reply in the message.
					listener.onCallback(1, "get Json error " + jsonResult, new SsjjFNParams());
				}
			}
		}
		else
		{
			// An empty or null reply is reported to ShareStat with status -101, tagged with the
			// last login identity if there is one.
			FNShareItem shareItem = FNShareFactory.createText("");
			shareItem.shareType = "";
			if(loginData != null)
			{
				shareItem.uid = loginData.uid;
				shareItem.roleId = loginData.roleId;
				shareItem.roleName = loginData.roleName;
				shareItem.serverId = loginData.serverId;
			}
			ShareStat.getInstance().shareStat(context, shareItem, -101, "返回值为空");
			
			if (listener != null)
			{
				listener.onCallback(1, "返回值为空", data);
			}
		}
		
	}
	
	
	/**
	 * 解析减价分享图片配置数据
	 * @param context
	 * @param jsonResult
	 * @param listener
	 */
	private void parseShareConfig(Context context, String jsonResult, final SsjjFNListener listener)
	{
		 SsjjFNParams data = new SsjjFNParams();
		 
		if (jsonResult != null && jsonResult.trim().length() != 0)
		{
			// It becomes true only after the data array and the optional price block parse without
			// an exception.
			boolean noErr = false;
			JSONObject json;
			int code;
			String msg = "获取失败";
			SharePriceConfig priceCfg = null;
			try
			{
				json = new JSONObject(jsonResult);
				code = json.getInt("code");
				if (json.has("msg"))
				{
					msg = json.getString("msg");
				}
				
				if(code == 1)
				{
					// A missing or non-array data field throws and goes to the catch branch as a
					// failure.
					JSONArray arr = json.getJSONArray("data");
					//先清空list
					actionList.clear();
					for (int i = 0; i < arr.length(); i++)
					{
						ActionData aData = parseActionData(arr.getJSONObject(i));
						// Entries missing required fields come back null and are skipped, so one
						// bad action does not drop the others.
						if(aData == null)
							continue;
						actionList.add(aData);
						
						//加日志记录
						String log = "action = " + aData.action + ", key = ";
						if(aData.list != null)
						{
							for(CfgItem item : aData.list)
							{
								log += item.key + "/";
							}
						}

						LogUtil.i(log);
					}
					
					//解析价格配置信息
					if(json.has("price"))
					{
						JSONObject priceObj = json.getJSONObject("price");
						priceCfg = parsePriceConfig(priceObj);
					}
					
					noErr = true;
				}
				else
				{
					// Prefixes the server code, so code 2 with msg "x" becomes "(2) x".
					msg = "(" + code + ") " + msg;
				}
			}
			catch(Exception e)
			{
				// The message carries both the exception text and the raw reply.
				msg = e.getMessage() + ":\n" + jsonResult;
				LogUtil.e("get share img cfg err: " + msg);
			}
			
			if(!noErr)
			{
				FNShareItem shareItem = FNShareFactory.createText("");
				shareItem.shareType = "";
				if(loginData != null)
				{
					shareItem.uid = loginData.uid;
					shareItem.roleId = loginData.roleId;
					shareItem.roleName = loginData.roleName;
					shareItem.serverId = loginData.serverId;
				}
				// Failure is recorded with STATUS_GET_PRICE_CONFIG_FAIL even when the server
				// itself answered. The listener then gets the same message.
				ShareStat.getInstance().shareStat(context, shareItem, ShareStat.STATUS_GET_PRICE_CONFIG_FAIL, ""  + msg);
				
				if (listener != null)
				{
					listener.onCallback(1, "" + msg, data);
				}
			}
			else
			{
				if (listener != null)
				{
					// A code-1 reply without price still refills actionList but reaches the
					// listener as code 1 with the server message.
					if(priceCfg != null)
					{
						data.add("url", priceCfg.url);
						data.add("iconurl", priceCfg.iconurl);
						data.add("title", priceCfg.title);
						data.add("desc", priceCfg.desc);
						data.add("qrcode", priceCfg.qrcode);
						
						if (listener != null)
						{
							listener.onCallback(0, "" + msg, data);
						}
					}
					else
					{
						if (listener != null)
						{
							listener.onCallback(1, "" + msg, data);
						}
					}
				}
			}
		}
		else
		{
			FNShareItem shareItem = FNShareFactory.createText("");
			shareItem.shareType = "";
			if(loginData != null)
			{
				shareItem.uid = loginData.uid;
				shareItem.roleId = loginData.roleId;
				shareItem.roleName = loginData.roleName;
				shareItem.serverId = loginData.serverId;
			}
			// Same stat path as a parse failure, but with a fixed empty-reply message.
			ShareStat.getInstance().shareStat(context, shareItem, ShareStat.STATUS_GET_PRICE_CONFIG_FAIL, "返回值为空");
			
			if (listener != null)
			{
				listener.onCallback(1, "返回值为空", data);
			}
		}
		
	}
	
	/**
	 * 组装一张分享图片，路径保存在回调data参数的"savePath"字段中
	 * @param context 上下文
	 * @param params SsjjFNParams不可为空，可加字段如下：
	 * "action" ：action标识（必须），用于选用相应的配置项
	 * "savePath" ：图片保存路径，不填则使用默认路径
	 * 与配置项key同名且值为url的字段会被下载用于显示图片
	 * @param listener
	 */
	public void createShareImage(final Context context, final SsjjFNParams params, final SsjjFNListener listener)
	{
		// Checks run in order: params, action, config list, then a matching action. The first
		// failure is logged and returned with null data.
		String log = "";
		if(params == null)
		{
			log = "param 不能为null";
			LogUtil.e(log);
			if(listener != null)
				listener.onCallback(1, log, null);
			return;
		}
		
		String actionName = params.get("action");
		if(!isNonEmptyValue(actionName))
		{
			log = "action 字段不能为空";
			LogUtil.e(log);
			if(listener != null)
				listener.onCallback(1, log, null);
			return;
		}
		
		// actionList is final and built in the constructor, so in practice only the size check
		// matters. It is empty until a config reply succeeds or after init.
		if(actionList == null || actionList.size() == 0)
		{
			log = "分享配置项为空";
			LogUtil.e(log);
			if(listener != null)
				listener.onCallback(1, log, null);
			return;
		}
		
		ActionData actionData = null;
		// Matching ignores case, and the first matching entry wins if the server sent duplicates.
		for(ActionData aData : actionList)
		{
			if(actionName.equalsIgnoreCase(aData.action))
			{
				actionData = aData;
				break;
			}
		}
		if(actionData == null)
		{
			log = "无此action配置项: " + actionName;
			LogUtil.e(log);
			if(listener != null)
				listener.onCallback(1, log, null);
			return;
		}
		
		final ActionData targetData = actionData;
		//预加载所有网络图片到本地缓存
		preloadImages(context, targetData, params, new SsjjFNListener()
		{
			@Override
			public void onCallback(int code, String msg, SsjjFNParams data)
			{
				if(code == 0)
				{
					String savePath = params.get("savePath");
					// The default path is external storage plus /game_share/p<game
					// id>_<action>.jpg. For example game id 123 and action "a" give
					// …/game_share/p123_a.jpg, so repeat calls for one action overwrite the same
					// file.
					if(!isNonEmptyValue(savePath))
					{
						//若未指定存储路径，则使用默认存储路径
						savePath = Environment.getExternalStorageDirectory() + "/game_share/p" + FNInfo.getFNGid() + "_" + targetData.action + ".jpg";
					}
					
					final String finalPath = savePath;
					// MergeUtil works from the images cached by preloadImages. On success the path
					// chosen here is returned, not anything from the merge result.
					MergeUtil.processImageAsync(context, savePath, targetData, params, new SsjjFNListener()
					{
						@Override
						public void onCallback(int code, String msg, SsjjFNParams data)
						{
							if(listener != null)
							{
								if(code == 0)
								{
									SsjjFNParams reData = new SsjjFNParams();
									reData.add("savePath", finalPath);
									
									listener.onCallback(0, msg, reData);
								}
								else
								{
									String log = "处理图片失败";
									LogUtil.e(log);
									listener.onCallback(1, log, null);
								}
							}
						}
					});
				}
				else
				{
					String log = "下载资源失败 " + msg;
					LogUtil.e(log);
					if(listener != null)
						listener.onCallback(1, log, null);
				}
			}
		});
	}
	
	///////////////////////////////////          下面是方法块分界线          /////////////////////////////////////////////////
	
	private ActionData parseActionData(JSONObject actionObj)
	{
		// action, bgw, bgh, list and each item's key, type, defval, forceshow and cfg are
		// required. Any missing one throws, and the action becomes null and is skipped.
		// copywriters is optional.
		ActionData aData = new ActionData();
		try
		{
			aData.action = actionObj.getString("action");
			aData.bgw = actionObj.getInt("bgw");
			aData.bgh = actionObj.getInt("bgh");
			aData.list = new ArrayList<CfgItem>();
			
			JSONArray list = actionObj.getJSONArray("list");
			for(int i = 0; i < list.length(); i++)
			{	
				JSONObject json = list.getJSONObject(i);
				
				CfgItem item = new CfgItem();
				item.key = json.getString("key");
				item.type = json.getString("type");
				item.defval = json.getString("defval");
				
				// Only the text "1" turns forceShow on; any other value turns it off.
				item.forceShow = "1".equalsIgnoreCase(json.getString("forceshow"));
				
				item.data = parseCfgData(json.getJSONObject("cfg"));
				
				aData.list.add(item);
			}
			
			//初始化列表
			aData.pageConfigs = new ArrayList<SharePageConfig>();
			//加载分享页面标题显示配置
			if(actionObj.has("copywriters"))
			{
				JSONArray pages = actionObj.getJSONArray("copywriters");
				for(int i = 0; i < pages.length(); i++)
				{
					JSONObject jsonPage = pages.getJSONObject(i);
					SharePageConfig pageConfig = parsePageConfig(jsonPage);
					aData.pageConfigs.add(pageConfig);
				}
			}
			
			return aData;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	/**
	 * Every layout field is optional and falls back to 0, 0f or "". Color is set only when
	 * present, and an unparsable value falls back to black.
	 */
	private CfgData parseCfgData(JSONObject cfgObj)
	{
		CfgData data = new CfgData();
		
		try
		{
			data.x = getIntField(cfgObj, "x");
			data.y = getIntField(cfgObj, "y");
			data.w = getIntField(cfgObj, "w");
			data.h = getIntField(cfgObj, "h");
			data.size= getIntField(cfgObj, "size");
			data.align = getStringField(cfgObj, "align");
			data.font = getStringField(cfgObj, "font");
			data.style = getStringField(cfgObj, "style");
			data.rotation = getFloatField(cfgObj, "rotation");
			data.fixType = getStringField(cfgObj, "fixtype");
			
			String color = getStringField(cfgObj, "color");
			if(isNonEmptyValue(color))
			{
				try
				{
					// Color.parseColor accepts HTML-style hex such as "#RRGGBB".
					data.color = Color.parseColor(color);
				}
				catch(Exception e)
				{
					LogUtil.e("color value is not correct: " + color);
					//颜色请使用html标准的#16进制RGB值
					data.color = Color.BLACK;
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * size, font, style and text fall back to 0 or "" when absent. Color is set only when a
	 * non-empty value is given.
	 */
	private SharePageConfig parsePageConfig(JSONObject json)
	{
		SharePageConfig pageConfig = new SharePageConfig();
		try
		{
			pageConfig.size = getIntField(json, "size");
			String color = getStringField(json, "color");
			if(isNonEmptyValue(color))
			{
				//TODO:如果传值不对，需要进行出错处理
				pageConfig.color = Color.parseColor(color);
			}
			
			pageConfig.font = getStringField(json, "font");
			pageConfig.style = getStringField(json, "style");
			pageConfig.text = getStringField(json, "text");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return pageConfig;
	}
	
	
	/**
	 * Each missing price field becomes "", so the listener always receives all five keys.
	 */
	private SharePriceConfig parsePriceConfig(JSONObject json)
	{
		SharePriceConfig priceCfg = new SharePriceConfig();
		
		try
		{
			priceCfg.url = getStringField(json, "url");
			priceCfg.iconurl = getStringField(json, "iconurl");
			priceCfg.title = getStringField(json, "title");
			priceCfg.desc = getStringField(json, "desc");
			priceCfg.qrcode = getStringField(json, "qrcode");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return priceCfg;
	}
	
	
	private  String getStringField(JSONObject cfg, String fName)
	{
		return getStringFieldOr(cfg, fName, "");
	}
	
	/**
	 * Values are read with getString, so JSON numbers arrive as text for the numeric helpers to
	 * parse.
	 */
	private  String getStringFieldOr(JSONObject cfg, String fName, String defVal)
	{
		String value = defVal;
		if(cfg.has(fName))
		{
			try {
				value = cfg.getString(fName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	private  int getIntField(JSONObject cfg, String fName)
	{
		return getIntFieldOr(cfg, fName, 0);
	}
	
	/**
	 * The value is parsed from its text: "12" gives 12, while "12.5" or "abc" throw inside, are
	 * caught, and leave the default 0.
	 */
	private  int getIntFieldOr(JSONObject cfg, String fName, int defVal)
	{
		int value = defVal;
		String sValue = getStringField(cfg, fName);
		if(isNonEmptyValue(sValue))
		{
			try
			{
				value = Integer.parseInt(sValue);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return  value;
	}
	
	private float getFloatField(JSONObject cfg, String fName)
	{
		return getFloatFieldOr(cfg, fName, 0f);
	}
	
	/**
	 * The same scheme as getIntFieldOr: "45" gives 45.0, and unparsable text keeps the default.
	 */
	private float getFloatFieldOr(JSONObject cfg, String fName, float defVal)
	{
		float value = defVal;
		String sValue = getStringField(cfg, fName);
		if(isNonEmptyValue(sValue))
		{
			try
			{
				value = Float.parseFloat(sValue);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return  value;
	}
	
	
	/**
	 * Blank strings and the text "null" in any case count as empty, so "  " and "NULL" both return
	 * false.
	 */
	private boolean isNonEmptyValue(String value)
	{
		if(value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Like isNonEmptyValue, but the exact text "0" is also rejected; "00" passes.
	 */
	private boolean isNonZeroValue(String value)
	{
		if(value != null && value.trim().length() > 0 && !"0".equalsIgnoreCase(value) && !"null".equalsIgnoreCase(value))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 加载输入参数和配置项中的图片资源，并保存到本地缓存路径
	 * @param context
	 * @param actionData
	 * @param params 输入参数
	 * @param listener 全部下载结束后回调
	 */
	private void preloadImages(final Context context, ActionData actionData, final SsjjFNParams params, final SsjjFNListener listener)
	{
		// Keyed by URL so that a URL used by several items is downloaded once.
		Map<String, String> urls = new HashMap<String, String>();
		
		if(actionData.list != null)
		{
			for(CfgItem item : actionData.list)
			{
				// Three sources are collected per item: a defval that is a URL, a font given by
				// URL, and a caller value stored under the item's key.
				if(isUrl(item.defval))
				{
					urls.put(item.defval, item.defval);
				}
				
				if(item.data != null)
					if(isUrl(item.data.font))
					{
						urls.put(item.data.font, item.data.font);
					}
				
				//额外把输入参数里的图片也加载进来
				if(params != null)
				{
					String url = null;
					String tempKey = item.key;
					url = params.get(tempKey);
					if(isUrl(url))
					{
						urls.put(url, url);
					}
					
				}
			}
		}
		
		// With nothing to fetch, the callback comes at once on the caller's thread.
		Set<String> urlKeys = urls.keySet();
		if(urlKeys == null || urlKeys.size() == 0)
		{
			listener.onCallback(0, "没url下载", null);
			return;
		}
		
		//下载图片
		final CountDownLatch latch = new CountDownLatch(urlKeys.size());
		for(String url : urlKeys)
		{
			// Each download is queued before the waiting task below, so on the pool they get
			// threads ahead of it.
			downloadIfUrl(context, url, new SsjjFNListener()
			{
				@Override
				public void onCallback(int code, String msg, SsjjFNParams data) {
					latch.countDown();
				}
			});
		}
		
		// The wait runs on a pool thread so the caller is not blocked. onPostExecute reports code
		// 0 on the main thread without the results of the single downloads.
		execAsyncTask(new AsyncTask<String, Integer, String>()
		{
			@Override
			protected void onPostExecute(String result)
			{
				if(listener != null)
					listener.onCallback(0, "", null);
			}
			
			@Override
			protected String doInBackground(String... params)
			{
				try
				{
					latch.await();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return null;
			}
		}, new String[0]);
	}
	
	/**
	 * A case-insensitive "http" prefix covers both http and https; null returns false.
	 */
	public static boolean isUrl(String url)
	{
		if(url != null && url.toLowerCase().startsWith("http"))
			return true;
		else
			return false;
	}
	
	/**
	 * 若为url则下载到本地缓存，结束后回调listener（code为0表示成功）
	 * @param url
	 * @param listener
	 */
	private void downloadIfUrl(Context context, String url, SsjjFNListener listener)
	{
		// The failure path here still calls the listener, so a latch counting these callbacks is
		// always counted down.
		if(isUrl(url))
		{
			downloadFile(context, url, listener);
		}
		else
		{
			listener.onCallback(1, "url无效 " + url, null);
		}
	}
	
	/**
	 * The name is deterministic: the same URL always maps to f<md5>.0 in the cache folder, which
	 * lets later calls reuse a file. The folder is created as a side effect.
	 */
	public static  String getFilePath(Context context, String url)
	{
		String name = "f" + SsjjFNUtility.md5(url) + ".0";
		String path = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName();
		path += "/fnshare_cache";

		// 文件夹不存在则创建
		File directory = new File(path);
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		
		return path + "/" + name;
	}
	
	
	/**
	 * 下载文件到getFilePath()返回的路径，已存在则跳过，结束后回调listener（code为0表示成功）
	 * @param imgurl
	 * @param listener
	 */
	private void downloadFile(Context context, String imgurl, SsjjFNListener listener)
	{
		final String path = getFilePath(context, imgurl);
		
		File tempFile = new File(path);
		// A cache hit is reported at once on the caller's thread, without a network request.
		if(tempFile.exists())
		{
			LogUtil.i("下载取消。已下载: " + imgurl);
			listener.onCallback(0, "", null);
		}
		else
		{
			final String url = imgurl;
			// The download goes to a .tmp file and is renamed only after success. A file at the
			// final path therefore always holds a finished download, which makes the existence
			// check above a valid cache hit.
			final String tmpPath = path + ".tmp";
			DownloadTask task = new DownloadTask(context, url, tmpPath)
			{
				@Override
				protected void finishDownload(Boolean result)
				{
					boolean success = false;
					if(result)
					{
						File tempFile = new File(tmpPath);
						tempFile.renameTo(new File(path));
						// Success is judged by the final file existing rather than by the return
						// value of renameTo.
						if(new File(path).exists())
						{
							success = true;
						}
					}
					
					if(listener != null)
					{
						if(success)
							listener.onCallback(0, "下载成功", null);
						else
							listener.onCallback(1, "下载失败", null);
					}
				}
			};
			
			// The download is an AsyncTask and runs on the same pool as the other tasks.
			execAsyncTask(task, new String[0]);
		}
	}
}
