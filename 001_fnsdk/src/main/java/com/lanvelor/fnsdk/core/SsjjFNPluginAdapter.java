/*
 * Fans every SDK call out to one main platform adapter and then, in list order, to plugin tool
 * adapters created by reflection from a configured name list. init loads the plugins, starts the
 * main adapter and makes sure the plugins are started at most once per init; lifecycle, login, pay
 * and log calls then forward to the same adapters. Shared state ties the calls together: activity
 * is set by init and used by dialogs, loginFinished and uid come from logLoginFinish, and
 * logEnterGame turns them into loginData for share links. setSsjjFNAdapter must run before
 * anything that touches mainAdapter, and logLoginFinish is expected before the other log methods.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.cz.SsjjFNDjPayManager;
import com.lanvelor.fnsdk.core.entity.LoginData;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListenerImpl;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListenerImpl;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListenerImpl;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListenerImpl;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListenerImpl;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.core.share.process.ShareManager;
import com.lanvelor.fnsdk.core.update.FNUpdateManager;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 把各接口调用分发给主平台适配器和插件工具适配器
 */
class SsjjFNPluginAdapter extends SsjjFNAdapter
{
	/**
	 * Set by init and read later by reportCallOrderError, onNewIntent, logEnterGame, exit and
	 * LogOrderErrorDialog; null until init runs.
	 */
	Activity activity;
	
	/**
	 * Null until setSsjjFNAdapter; init, isSurportFunc and logEnterGame check it for null, the
	 * other methods call it directly.
	 */
	private SsjjFNAdapter mainAdapter = null;
	/**
	 * Filled by loadPluginTools in the order the names are listed, and that order is the order
	 * every forwarded call visits them.
	 */
	private final List<SsjjFNAdapter> pluginAdapters = new ArrayList<SsjjFNAdapter>();
	/**
	 * Guards initPlugins so plugin init runs once per init call, whether triggered by the main
	 * adapter's callback or by init itself; loadPluginTools clears it.
	 */
	private boolean pluginsInitialized = false;

	/**
	 * Wrapped listener from setUserListener, also read by LoginCloseDialog when its button is
	 * pressed and used as the fallback in getUserListener.
	 */
	SsjjFNUserListener userListener = null;
	/**
	 * Cleared by login and set by logLoginFinish; while false, each log call reports an order
	 * error.
	 */
	private boolean loginFinished = false;
	/**
	 * Kept from logLoginFinish so logEnterGame can put it into loginData; empty until then.
	 */
	private String uid = "";
	/**
	 * Built by logEnterGame and passed to share-link handling in onNewIntent; null before the
	 * first logEnterGame.
	 */
	private LoginData loginData = null;
	
	/**
	 * 设置主平台适配器
	 */
	public void setSsjjFNAdapter(SsjjFNAdapter adapter)
	{
		mainAdapter = adapter;
	}
	
	/**
	 * 获取主平台适配器
	 */
	public SsjjFNAdapter getSsjjFNAdapter()
	{
		return mainAdapter;
	}
	
	/**
	 * 平台初始化
	 */
	@Override
	public void init(final Activity activity, SsjjFNInitListener listener)
	{
		LogUtil.log("init, lang = " + SsjjFNLang.TAG + "  sdkVersion = " + "3.1.6.7");
		// The wrapped listener is invoked only from the main adapter's callbacks, so without a
		// main adapter the caller gets no init result.
		final SsjjFNInitListener implListener = new SsjjFNInitListenerImpl(listener);

		this.activity = activity;
		
		final long startTime = System.currentTimeMillis();
		// Runs before loadPluginTools, which registers each plugin with the same SsjjFNCfg2
		// instance.
		SsjjFNCfg2.getInstance().init(activity);
		
		// Loading also clears pluginsInitialized, so a second init reloads and starts the plugins
		// again.
		loadPluginTools(activity);
		if (null != mainAdapter)
		{
			mainAdapter.init(activity, new SsjjFNInitListener()
			{
				@Override
				public void onSucceed()
				{
					TLog.log(100, "");
					
					// Success and failure both start the plugins; the guard flag turns the other
					// initPlugins call into a no-op.
					initPlugins(activity);
					
					LogUtil.log("init cb succ " + (System.currentTimeMillis() - startTime) + "ms");
					implListener.onSucceed();
				}
				
				@Override
				public void onFailed(String errorMsg)
				{
					initPlugins(activity);
					
					LogUtil.log("init cb fail " + (System.currentTimeMillis() - startTime) + "ms " + errorMsg);
					TLog.log(101, errorMsg);
					
					implListener.onFailed(errorMsg);
				}
			});
		}
		
		FNShare.getInstance().init(this.activity);
		
		// Starts the plugins even if the main adapter has not called back yet; if its callback
		// already ran, the flag makes this a no-op, otherwise the later callback's call is the
		// no-op.
		initPlugins(activity);
		
		SsjjFNCfg2.getInstance().getCfg();
		
		LogUtil.log("plat init end " + (System.currentTimeMillis() - startTime) + "ms");
	}
	
	private void initPlugins(final Activity activity)
	{
		// The flag is set before the loop, so a nested or later call during the same init does
		// nothing even if some plugin failed.
		if (pluginsInitialized)
			return;
		
		pluginsInitialized = true;
		
		for (final SsjjFNAdapter adapter : pluginAdapters)
		{
			// Each plugin has its own try so one throwing plugin does not stop the rest; failures
			// reported through the listener are only logged with the plugin name.
			try {
				adapter.init(activity, new SsjjFNInitListener()
				{
					@Override
					public void onSucceed()
					{
					}
					
					@Override
					public void onFailed(String errorMsg)
					{
						TLog.log(102, adapter.platformName + ":" + errorMsg);
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Plugin names come from the string resource fn_plugin_tool_list, separated by '|'. The assets
	 * file is read only when that resource is missing or blank. Example: "a|b" loads
	 * com.lanvelor.fnsdk.tool.a.FNToolAdapter and com.lanvelor.fnsdk.tool.b.FNToolAdapter, each through a
	 * public no-arg constructor.
	 */
	private void loadPluginTools(Activity activity)
	{
		// Starts from an empty list each time, dropping adapters from any earlier init, and marks
		// them as not yet started.
		pluginAdapters.clear();
		pluginsInitialized = false;
		
		String[] pluginNames = null;
		
		try
		{
			int rid = SsjjFNUtility.getStringId(activity, "fn_plugin_tool_list");
			// Only a positive id is read; otherwise pluginNames stays null and the assets file is
			// tried.
			if (rid > 0)
			{
				CharSequence cs = activity.getText(rid);
				// Names are not trimmed, so "a| b" yields " b" and a class name that cannot load;
				// a blank resource leaves pluginNames null.
				if (cs.toString().trim().length() > 0) pluginNames = cs.toString().split("\\|");
			}
			
			if (null == pluginNames || pluginNames.length == 0)
			{
				String pluginList = SsjjFNUtility.readTextFromAssets(activity, "fnres/fn_plugin_tool.list");
				
				if (null != pluginList && pluginList.trim().length() > 0)
				{
					pluginNames = pluginList.split("\\|");
				}
			}
		}
		catch (Exception e)
		{
			// A failure here is only logged; with no names the method returns leaving the list
			// empty.
			LogUtil.e("plugin tool err: " + e.getMessage());
		}
		
		if (null == pluginNames || pluginNames.length <= 0)
			return;
		
		for (String pluginName : pluginNames)
		{
			String tag = "com.lanvelor.fnsdk.tool." + pluginName + ".FNToolAdapter";
			
			try
			{
				// Needs a public no-arg constructor and a subclass of SsjjFNAdapter; otherwise the
				// catch below skips this name.
				SsjjFNAdapter pluginAdapter = (SsjjFNAdapter) Class.forName(tag).getConstructor().newInstance();
				
				// Added before its name and id are set, so if the config lookup below throws, the
				// adapter stays in the list without a platformId and is not registered with
				// SsjjFNCfg2.
				pluginAdapters.add(pluginAdapter);
				
				pluginAdapter.platformName = pluginName;
				// The id comes from the static field fn_pluginId of the FNToolConfig class in the
				// plugin's own package.
				pluginAdapter.platformId = (String) RefUtil.getStaticField("com.lanvelor.fnsdk.tool." + pluginName + ".FNToolConfig", "fn_pluginId");
				SsjjFNCfg2.getInstance().add(pluginAdapter.platformId, pluginAdapter);
			}
			catch (Exception e)
			{
				LogUtil.e("plugin tool err: " + e.getMessage());
				LogUtil.e("plugin tool not fount: " + tag);
			}
		}
	}
	
	@Override
	public void onStart()
	{
		LogUtil.log("onStart");
		// onStart, onResume and onRestart mark the log manager foreground and onStop marks it
		// background; onPause and onDestroy leave the state as it is.
		SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_FOREGROUND;
		
		// One try covers all adapters, so an exception from the main adapter or any plugin skips
		// the remaining plugins and FNShare for this event.
		try
		{
			mainAdapter.onStart();
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onStart();
			}
			
			FNShare.getInstance().onStart();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume()
	{
		LogUtil.log("onResume");
		SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_FOREGROUND;
		
		try
		{
			mainAdapter.onResume();
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onResume();
			}
			
			FNShare.getInstance().onResume();
			
			FNUpdateManager.getInstance().onResume();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//从停止状态启动时执行
	@Override
	public void onRestart()
	{
		LogUtil.log("onRestart");
		SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_FOREGROUND;
		
		try
		{
			mainAdapter.onRestart();
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onRestart();
			}
			
			FNShare.getInstance().onRestart();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause()
	{
		LogUtil.log("onPause");
		
		try
		{
			mainAdapter.onPause();
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onPause();
			}
			
			FNShare.getInstance().onPause();
			
			FNUpdateManager.getInstance().onPause();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop()
	{
		LogUtil.log("onStop");
		SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_BACKGROUND;
		
		try
		{
			mainAdapter.onStop();
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onStop();
			}
			
			FNShare.getInstance().onStop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy()
	{
		LogUtil.log("onDestroy");
		
		try
		{
			mainAdapter.onDestroy();
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onDestroy();
			}
			
			FNShare.getInstance().onDestroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		LogUtil.log("onNewIntent, " + intent);
		
		try
		{
			mainAdapter.onNewIntent(intent);
	
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onNewIntent(intent);
			}
			
			FNShare.getInstance().onNewIntent(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Kept in its own try so share-link handling still runs when an adapter throws; loginData
		// is null until logEnterGame has run.
		try
		{
			ShareManager.getInstance().postLink(activity, intent, loginData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		LogUtil.log("onSaveInstanceState, " + outState);
		
		try
		{
			mainAdapter.onSaveInstanceState(outState);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onSaveInstanceState(outState);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 登录被关闭时弹出提示，否则调用各适配器的登录
	 */
	@Override
	public void login(final Activity activity)
	{
		LogUtil.log("login");
		// Resets the order check, so log calls made after a new login but before logLoginFinish
		// report an error again.
		loginFinished = false;
		
		try
		{
			if (SsjjFNConfig.getInstance().isDisabled(1))
			{
				SsjjFNLogManager.getInstance().sendEvent(activity, SsjjFNLogManager.fnPlatId, "close_login", "");
				
				String msg = "亲，系统维护，登录暂时关闭哦~~";
				
				// A non-blank message from the login config replaces the default text.
				if (null != SsjjFNConfig.getInstance().loginItem.msg && SsjjFNConfig.getInstance().loginItem.msg.trim().length() > 0)
				{
					msg = SsjjFNConfig.getInstance().loginItem.msg + "";
				}
				
				LogUtil.i("login close, " + msg);
				
				// The dialog reports the message through userListener.onLoginFailed when
				// confirmed; returning here means no adapter's login runs.
				activity.runOnUiThread(new LoginCloseDialog(this, activity, msg));
				return;
			}
		}
		catch (Exception e)
		{
			// If reading the config throws, the error is printed and login goes ahead normally.
			e.printStackTrace();
		}
		
		// Outside any try, so an exception from the main adapter or a plugin reaches the caller.
		mainAdapter.login(activity);
		
		for (SsjjFNAdapter adapter : pluginAdapters)
		{
			adapter.login(activity);
		}
	}

	/**
	 * 切换用户
	 */
	@Override
	public void switchUser(Activity activity)
	{
		LogUtil.log("switchUser");
		
		try
		{
			mainAdapter.switchUser(activity);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.switchUser(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 注销
	 */
	@Override
	public void logout(Activity activity)
	{
		LogUtil.log("logout");
		
		try
		{
			// Temp manager logout runs first; logoutAdapters skips this step.
			SsjjFNTempManager.getInstance().logout();
			
			mainAdapter.logout(activity);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.logout(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards logout to the adapters only, leaving SsjjFNTempManager untouched, and has no try,
	 * so adapter exceptions reach the caller.
	 */
	protected void logoutAdapters(Activity activity)
	{
		LogUtil.i("logout adapter only");
		
		mainAdapter.logout(activity);
		
		for (SsjjFNAdapter adapter : pluginAdapters)
		{
			adapter.logout(activity);
		}
	}

	/**
	 * 设置登录/注销监听
	 */
	@Override
	public void setUserListener(SsjjFNUserListener userListener)
	{
		LogUtil.log("setUserListener");
		
		// Every currently loaded adapter gets the same wrapper; plugins loaded by a later init do
		// not receive it unless this is called again.
		this.userListener = new SsjjFNUserListenerImpl(userListener);
		
		mainAdapter.setUserListener(this.userListener);
		
		for (SsjjFNAdapter adapter : pluginAdapters)
		{
			adapter.setUserListener(this.userListener);
		}
	}

	@Override
	public SsjjFNUserListener getUserListener()
	{
		LogUtil.i("getUserListener");
		
		SsjjFNUserListener listener = mainAdapter.getUserListener();
		// Prefers the main adapter's own listener and falls back to the wrapper stored here when
		// that returns null.
		return null == listener ? this.userListener : listener;
	}

	@Override
	public void setOauthData(Activity activity, String oauthData)
	{
		LogUtil.log("setOauthData");
		
		try
		{
			// The three managers receive the data before any adapter does.
			SsjjFNTempManager.getInstance().onSetOauthData(activity, oauthData);
			SsjjFNLogManager.getInstance().onSetOauthData(activity, oauthData);
			SsjjFNDjPayManager.getInstance().onSetOauthData(activity, oauthData);
			
			mainAdapter.setOauthData(activity, oauthData);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.setOauthData(activity, oauthData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 开始支付
	 */
	@Override
	public void pay(final Activity activity, SsjjFNProduct product, SsjjFNPayListener payListener)
	{
		LogUtil.i("pay, " + product);
		
		final SsjjFNPayListenerImpl payListenerImpl = new SsjjFNPayListenerImpl(payListener);
		// onStartPay fires before any check, so every pay call, even one that fails below, first
		// reports a start.
		payListenerImpl.onStartPay(product);
		
		try
		{
			// Pay is blocked only when SsjjFNConfig reports isDisabled(2) and the product's server
			// is in the configured list; an exception here is printed and payment proceeds.
			if (SsjjFNConfig.getInstance().isDisabled(2) && isServerAllowed(SsjjFNConfig.getInstance().payItem.servers, product.serverId))
			{
				showPayDisabled(activity, payListenerImpl);
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// If the temp manager refuses, a bind dialog is shown on the UI thread and the listener
		// gets no further callback.
		if (!SsjjFNTempManager.getInstance().checkCanPay())
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					SsjjFNTempManager.getInstance().showBindWhenPayDialog(activity);
				}
			});
			return;
		}
		
		if (null == product)
		{
			String msg = "productInfo 为 null";
			LogUtil.e(msg);
			
			payListenerImpl.onFailed(msg);
			return;
		}
		
		// A uid that is null, blank or "0" in any case is rejected with a toast and onFailed;
		// "10001" passes.
		if (product.uid == null || product.uid.trim().length() == 0 || "0".equalsIgnoreCase(product.uid))
		{
			final String msg = SsjjFNLang.MSG_UID_IS_INVAILID + ", 值为：" + product.uid;
			
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			});
			
			LogUtil.e(msg);
			
			payListenerImpl.onFailed(msg);
			return;
		}
		
		// A missing or blank price is set to "0" on the caller's own object before use.
		if (product.price == null || product.price.trim().length() == 0)
		{
			product.price = "0";
		}
		
		String newProductId = SsjjFNProductIdConvertManager.getInstance().convert(activity, product.productId);
		
		SsjjFNProduct realProduct = product;
		
		// When conversion changes the id, a new product built from the original carries the new
		// id, so the caller's productId field keeps its value; with a null productId the original
		// is used unchanged.
		if (null != product.productId && !product.productId.equals(newProductId))
		{
			realProduct = new SsjjFNProduct(product);
			realProduct.productId = newProductId;
		}
		
		// The main payment goes through payWithSwitch, while every plugin adapter also receives
		// pay with the same product and listener whichever route was chosen.
		payWithSwitch(activity, realProduct, payListenerImpl);
		
		for (SsjjFNAdapter adapter : pluginAdapters)
		{
			adapter.pay(activity, realProduct, payListenerImpl);
		}
	}
	
	private void payWithSwitch(final Activity activity, final SsjjFNProduct product, final SsjjFNPayListener listener)
	{
		// Both functions must be supported; the checkSwitch callback then decides, code 1 sending
		// the order to the cz plugin and any other code to the main adapter.
		if (SsjjFNSDK.getInstance().isSurportFunc("fncz_cz_checkSwitch") && SsjjFNSDK.getInstance().isSurportFunc("fncz_cz"))
		{
			SsjjFNSDK.getInstance().invoke(activity, "fncz_cz_checkSwitch", null, new SsjjFNListener()
			{
				@Override
				public void onCallback(int code, String subCode, SsjjFNParams params)
				{
					if (code == 1)
					{
						payByCzPlugin(activity, product, listener);
					}
					else
					{
						payByMainAdapter(activity, product, listener);
					}
				}
			});
		}
		else
		{
			payByMainAdapter(activity, product, listener);
		}
	}
	
	private void payByMainAdapter(Activity activity, SsjjFNProduct product, SsjjFNPayListener listener)
	{
		mainAdapter.pay(activity, product, listener);
	}
	
	private void payByCzPlugin(Activity activity, SsjjFNProduct product, @SuppressWarnings("unused") SsjjFNPayListener listener)
	{
		// Maps product fields to the parameter names fncz_cz receives: price becomes money and
		// callbackInfo becomes ext.
		SsjjFNParams params = new SsjjFNParams();
		params.put("money", product.price);
		params.put("ext", product.callbackInfo);
		params.put("name", product.productName);
		params.put("desc", product.productDesc);
		params.put("roleId", product.roleId);
		params.put("roleName", product.roleName);
		params.put("uid", product.uid);
		params.put("serverId", product.serverId);
		params.put("level", product.level);
		params.put("count", product.productCount);
		
		SsjjFNSDK.getInstance().invoke(activity, "fncz_cz", params, new SsjjFNListener()
		{
			@Override
			public void onCallback(int code, String msg, SsjjFNParams params)
			{
			}
		});
	}
	
	private boolean isServerAllowed(String servers, String serverId)
	{
		// A null serverId, or a null or blank list, counts as a match, as does "all" in any case.
		if (serverId == null || servers == null || servers.trim().length() <= 0)
			return true;
		
		if ("all".equalsIgnoreCase(servers))
			return true;
		
		// Otherwise the list is split on '|' and compared case-insensitively without trimming:
		// "s1|s2" matches serverId "S2" but not "s3", and "s1| s2" does not match "s2".
		String[] arr = servers.split("\\|");
		
		for (String x : arr)
		{
			if (serverId.equalsIgnoreCase(x))
				return true;
		}
		
		return false;
	}
	
	private void showPayDisabled(Activity activity, SsjjFNPayListener payListenerImpl)
	{
		StatManager.getInstance().sendEvent(activity, SsjjFNLogManager.fnPlatId, "pay_disable", "");
		
		String msg = "亲，系统维护，充值暂时关闭哦~~";
		
		// A non-blank message from the pay config replaces the default text; the dialog then calls
		// payListenerImpl.onFailed with it.
		if (null != SsjjFNConfig.getInstance().payItem.msg && SsjjFNConfig.getInstance().payItem.msg.trim().length() > 0)
		{
			msg = SsjjFNConfig.getInstance().payItem.msg + "";
		}
		
		LogUtil.i("pay close, " + msg);
		
		activity.runOnUiThread(new PayCloseDialog(this, activity, msg, payListenerImpl));
	}

	/**
	 * 调用平台自带的用户中心
	 */
	@Override
	public void showUserCenter(Activity activity)
	{
		LogUtil.log("showUserCenter");
		
		try
		{
			mainAdapter.showUserCenter(activity);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.showUserCenter(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void showGameCenter(Activity activity)
	{
		LogUtil.log("showGameCenter");
		
		try
		{
			mainAdapter.showGameCenter(activity);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.showGameCenter(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void showFloatBar(Activity activity)
	{
		LogUtil.log("showFloatBar");
		
		try
		{
			mainAdapter.showFloatBar(activity);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.showFloatBar(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void hideFloatBar(Activity activity)
	{
		LogUtil.log("hideFloatBar");
		
		try
		{
			mainAdapter.hideFloatBar(activity);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.hideFloatBar(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 退出，并释放相关资源
	 */
	@Override
	public void exit(SsjjFNExitListener exitListener)
	{
		LogUtil.log("exit");
		SsjjFNExitListener exitListenerImpl = new SsjjFNExitListenerImpl(exitListener);
		
		try
		{
			// The temp manager is released before the adapters exit, and FNShare and SsjjFNCfg2
			// after them, all inside one try.
			SsjjFNTempManager.getInstance().release();
			
			mainAdapter.exit(exitListenerImpl);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.exit(exitListenerImpl);
			}
			
			FNShare.getInstance().release(activity);
			
			SsjjFNCfg2.getInstance().release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent extras)
	{
		LogUtil.log("onActivityResult(" + reqCode + ", " + resultCode + ", " + extras + ")");
		
		try
		{
			// When the image picker consumes the result, no adapter, FNShare or UpdateUtil sees
			// it.
			if (FNImagePicker.getInstance().onActivityResult(reqCode, resultCode, extras))
				return;
			
			mainAdapter.onActivityResult(reqCode, resultCode, extras);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.onActivityResult(reqCode, resultCode, extras);
			}
			
			FNShare.getInstance().onActivityResult(reqCode, resultCode, extras);
			
			UpdateUtil.onActivityResult(reqCode, resultCode, extras);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isSurportFunc(String funcName)
	{
		// Without a main adapter nothing is reported as supported, even functions a plugin offers.
		if (null == mainAdapter)
			return false;
		
		boolean result = mainAdapter.isSurportFunc(funcName);
		
		if (!result)
		{
			// Plugins are asked in list order only after the main adapter says no; the first true
			// ends the search.
			for (SsjjFNAdapter adapter : this.pluginAdapters)
			{
				result = adapter.isSurportFunc(funcName);
				
				if (result)
					break;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean invoke(Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener)
	{
		boolean result = false;
		
		// Each adapter call is caught on its own and a throw counts as false, so the next plugin
		// is tried; the main adapter goes first and the first adapter returning true handles the
		// call alone.
		try {
			result = mainAdapter.invoke(activity, funcName, params, listener);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (!result)
		{
			for (SsjjFNAdapter adapter : this.pluginAdapters)
			{
				try {
					result = adapter.invoke(activity, funcName, params, listener);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				if (result)
					break;
			}
		}
		
		return result;
	}
	
	private void reportCallOrderError(String funcName)
	{
		// Only warns; the calling log method carries on and forwards to the adapters either way.
		if (loginFinished)
			return;
		
		for (int i = 0; i < 10; ++i)
		{
			LogUtil.e("调用错误：" + funcName + "() 接口调用顺序错误！请在 logLoginFinish(uid) 之后再调用！");
		}

		// Without an activity or with another platform id, only the log lines are written.
		if (null != activity && "0".equalsIgnoreCase(FNConfig.fn_platformId))
		{
			activity.runOnUiThread(new LogOrderErrorDialog(this, funcName));
		}
	}
	
	@Override
	public void logLoginFinish(String uid)
	{
		// Stored before forwarding so later log calls pass the order check even if an adapter
		// throws below.
		this.uid = uid;
		this.loginFinished = true;
		
		// The uid is logged only when it is null or shorter than three characters after trimming:
		// "ab" is printed, "12345" is not.
		if (null == uid || uid.trim().length() < 3)
		{
			LogUtil.log("logLoginFinish(" + uid + ")");
		}
		else
		{
			LogUtil.log("logLoginFinish");
		}
		
		try
		{
			mainAdapter.logLoginFinish(uid);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.logLoginFinish(uid);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void logSelectServer(String roleLevel, String userName, String serverId)
	{
		reportCallOrderError("logSelectServer");
		
		LogUtil.log("logSelectServer");
		
		String msg = "";
		msg += "roleLevel = " + roleLevel;
		msg += "\nuserName = " + userName;
		msg += "\nserverId = " + serverId;
		
		LogUtil.i(msg);
		
		try
		{
			mainAdapter.logSelectServer(roleLevel, userName, serverId);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.logSelectServer(roleLevel, userName, serverId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void logCreateRole(String roleId, String roleName, String serverId, String serverName)
	{
		reportCallOrderError("logCreateRole");
		
		LogUtil.log("logCreateRole");
		
		String msg = "";
		msg += "roleId = " + roleId;
		msg += "\nroleName = " + roleName;
		msg += "\nserverId = " + serverId;
		msg += "\nserverName = " + serverName;
		
		LogUtil.i(msg);
		
		try
		{
			// The role id reaches the log manager before the adapters are told.
			SsjjFNLogManager.getInstance().setRoleId(roleId);
			
			mainAdapter.logCreateRole(roleId, roleName, serverId, serverName);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.logCreateRole(roleId, roleName, serverId, serverName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void logRoleLevel(String roleLevel, String serverId)
	{
		reportCallOrderError("logRoleLevel");
		
		LogUtil.log("logRoleLevel");
		
		String msg = "";
		msg += "roleLevel = " + roleLevel;
		msg += "\nserverId = " + serverId;
		
		LogUtil.i(msg);
		
		try
		{
			mainAdapter.logRoleLevel(roleLevel, serverId);
			
			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.logRoleLevel(roleLevel, serverId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void checkAndUpdateVersion(final Activity activity, final SsjjFNUpdateListener listener)
	{
		LogUtil.log("checkAndUpdateVersion");
		
		// The wrapper forwards each update callback and drops it when the caller passed a null
		// listener, so adapters can always call it.
		final SsjjFNUpdateListener wrapper = new SsjjFNUpdateListener()
		{
			@Override
			public void onNotNewVersion()
			{
				if (null != listener)
					listener.onNotNewVersion();
			}

			@Override
			public void onNotSDCard()
			{
				if (null != listener)
					listener.onNotSDCard();
			}

			@Override
			public void onForceUpdateLoading()
			{
				if (null != listener)
					listener.onForceUpdateLoading();
			}

			@Override
			public void onCancelForceUpdate()
			{
				if (null != listener)
					listener.onCancelForceUpdate();
			}

			@Override
			public void onNormalUpdateLoading()
			{
				if (null != listener)
					listener.onNormalUpdateLoading();
			}

			@Override
			public void onCancelNormalUpdate()
			{
				if (null != listener)
					listener.onCancelNormalUpdate();
			}

			@Override
			public void onCheckVersionFailure()
			{
				if (null != listener)
					listener.onCheckVersionFailure();
			}

			@Override
			public void onNetWorkError()
			{
				if (null != listener)
					listener.onNetWorkError();
			}

			@Override
			public void onException(String msg)
			{
				if (null != listener)
					listener.onException(msg);
			}
		};
		
		// The Thread object serves only as a Runnable: its run executes on the UI thread and no
		// new thread is started.
		activity.runOnUiThread(new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					mainAdapter.checkAndUpdateVersion(activity, wrapper);
					
					for (SsjjFNAdapter adapter : pluginAdapters)
					{
						adapter.checkAndUpdateVersion(activity, wrapper);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void showBBS(Activity activity)
	{
		LogUtil.log("showBBS");

		try
		{
			mainAdapter.showBBS(activity);

			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.showBBS(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName)
	{
		reportCallOrderError("logEnterGame");
		
		LogUtil.log("logEnterGame");
		
		String msg = "";
		msg += "roleId = " + roleId;
		msg += "\nroleName = " + roleName;
		msg += "\nroleLevel = " + roleLevel;
		msg += "\nserverId = " + serverId;
		msg += "\nserverName = " + serverName;
		
		LogUtil.i(msg);
		
		// loginData is rebuilt on every call from the uid saved by logLoginFinish and these
		// arguments, and is kept for later onNewIntent calls.
		loginData = new LoginData();
		loginData.uid = uid;
		loginData.roleId = roleId;
		loginData.roleName = roleName;
		loginData.roleLevel = roleLevel;
		loginData.serverId = serverId;
		loginData.serverName = serverName;
		
		try
		{
			SsjjFNLogManager.getInstance().logEnterGame(roleId, roleName, roleLevel, serverId, serverName);

			// Unlike most forwarding methods this one checks mainAdapter for null, so plugins
			// still get the event without a main adapter.
			if (mainAdapter != null)
				mainAdapter.logEnterGame(roleId, roleName, roleLevel, serverId, serverName);

			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// Uses the activity's current intent; when init never ran, activity is null and a null
			// intent is passed.
			ShareManager.getInstance().postLink(activity, null == activity ? null : activity.getIntent(), loginData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void showPlatformExitDialog(final SsjjFNExitDialogListener listener)
	{
		LogUtil.log("showPlatformExitDialog");

		// The main adapter and every plugin receive this same wrapper object.
		SsjjFNExitDialogListener wrapper = new SsjjFNExitDialogListenerImpl(listener);

		try
		{
			mainAdapter.showPlatformExitDialog(wrapper);

			for (SsjjFNAdapter adapter : pluginAdapters)
			{
				adapter.showPlatformExitDialog(wrapper);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
