/*
 * Gives games one entry point for guest (temporary) account features, passing each call to the
 * shared SsjjFNTempManager instance. guestLogin runs the temporary login. On success it builds a
 * user whose ext field is signed JSON and hands it to the SDK's user listener; otherwise it shows
 * a toast with the message and starts the normal SDK login.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNCheckBindListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.platform.FNConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class FNGuestManager
{

	/**
	 * Written into the user's ext JSON as "loginType".
	 */
	public int LOGINTYPE_TEMP = 3;
	
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static FNGuestManager instance = new FNGuestManager();

	public static FNGuestManager getInstance()
	{
		return instance;
	}

	/**
	 * 设置方式：<br>
	 * 
	 * FNGuestManager.getInstance().setCheckBindListener(new SsjjFNCheckBindListener() {
	 *  public void onCheckBind() {
	 *   FNGuestManager.getInstance().setCheckBindResult(true, "");
	 *   }
	 * });
	 * 
	 * @param listener
	 */
	public void setCheckBindListener(SsjjFNCheckBindListener listener)
	{
		SsjjFNTempManager.getInstance().setCheckBindListener(listener);
	}

	/**
	 * 设置方式：<br>
	 * 
	 * FNGuestManager.getInstance().setCheckBindResult(true, "");
	 * 
	 * @param canBind
	 * @param reason
	 */
	public void setCheckBindResult(boolean canBind, String reason)
	{
		SsjjFNTempManager.getInstance().onSetCheckBindResult(canBind, reason);
	}
	
	
	/**
	 * 是否可以显示"绑定账号"按钮
	 * 
	 * @return true: 可以绑定<br>false: 不可以绑定
	 */
	public boolean canShowBindButton()
	{
		// True exactly when checkCanPay returns false.
		return !SsjjFNTempManager.getInstance().checkCanPay();
	}
	
	/**
	 * 是否可以显示"游客登录"按钮
	 * 
	 * @param activity
	 */
	public boolean canShowGuestLoginButton(Activity activity)
	{
		return SsjjFNTempManager.getInstance().needShowTempLoginButton(activity);
	}
	
	/**
	 * 开始绑定游客账号
	 * 
	 * @param activity
	 */
	public void startBind(Activity activity)
	{
		LogUtil.i("startBind -> guest bind");
		SsjjFNTempManager.getInstance().trackEvent("temp_bind_login_start_by_game");
		SsjjFNTempManager.getInstance().runBindLogin(activity);
	}
	
	/**
	 * 清除本地游客数据，包括uid等
	 * 
	 * @param activity
	 */
	public void clearGuestLocal(Activity activity)
	{
		LogUtil.i("clearGuestLocal");
		// Clears the flag first, then the temporary account data.
		SsjjFNTempManager.getInstance().clearFlag(activity);
		SsjjFNTempManager.getInstance().clearTemp(activity);
	}
	
	/**
	 * 检查游客设备是否可以直接登录
	 * 
	 * @param activity
	 * @return true: 游客可以直接登录<br>false: 不能直接登录
	 */
	public boolean canGuestLoginDirectly(Activity activity)
	{
		LogUtil.i("canGuestLoginDirectly");
		return SsjjFNTempManager.getInstance().checkAuto(activity);
	}
	
	/**
	 * 游客登录
	 * 
	 * @param activity
	 */
	public void guestLogin(final Activity activity)
	{
		LogUtil.i("guestLogin");
		// Success needs code 0 and non-null data. Because deliverGuestUser returns true in every
		// case, any such callback counts as handled even when no user listener is set.
		SsjjFNTempManager.getInstance().tempLogin(activity, false, new SsjjFNListener()
		{
			@Override
			public void onCallback(int code, String message, SsjjFNParams data)
			{
				boolean ret = false;
				if(code == 0 && data != null)
				{
					message += "\ndata为空";
					SsjjFNUserListener userListener = SsjjFNSDK.getInstance().getUserListener();
					ret = deliverGuestUser(data, userListener);
				}

		        if(ret == false)
		        {
					// "" + message shows "null" when message is null; the fallback login starts
					// after the toast.
					Toast.makeText(activity, "" + message, Toast.LENGTH_SHORT).show();
		            SsjjFNSDK.getInstance().login(activity);
		        }
			}
		});
	}

	private boolean deliverGuestUser(SsjjFNParams data, SsjjFNUserListener listener)
	{
		// Reads the guest uid and name from the temporary login's result.
		String tempUid = data.get("temp_uid");
		String tempName = data.get("temp_name");
		


		JSONObject extJson = new JSONObject();
        try
        {
        	String did = SsjjFNLogManager.getInstance().getmDid();
            String channel = SsjjFNLogManager.getInstance().getChannel();
            // Seconds since the epoch: 12,345 ms gives "12".
            String time = (System.currentTimeMillis() / 1000) + "";
            extJson.put("loginType", LOGINTYPE_TEMP);
            extJson.put("fnUidType", "temp");
            extJson.put("tempUid", tempUid);
            extJson.put("did", did);
            extJson.put("channel", channel);
            extJson.put("time", time);
            // Signed over tempUid, did, channel and time joined in that order with no separators.
            extJson.put("sign", SsjjFNUtility.md5(tempUid + did + channel + time));
            extJson.put("fnpid", FNConfig.fn_platformId);
			extJson.put("fngid", FNConfig.fn_gameId);
			// Raw platform id and tag are added only when the configured platform id differs from
			// the one held by SsjjFNLogManager.
			if(!FNConfig.fn_platformId.equals(SsjjFNLogManager.fnPlatId)){
				extJson.put("fnpidraw", SsjjFNLogManager.fnPlatId);
				extJson.put("fntagraw", SsjjFNLogManager.fnPlatTag);
			}
			
        } catch (JSONException e) {
        	// A failure partway keeps the keys put so far, and the user is still delivered.
        	e.printStackTrace();
        }

		SsjjFNUser user = new SsjjFNUser();
		user.uid = tempUid;
		user.name = tempName;
		user.ext = extJson.toString();
		if (listener != null)
			listener.onLoginSucceed(user);

		// Returns true whether or not a listener was present.
		return true;
	}
}
