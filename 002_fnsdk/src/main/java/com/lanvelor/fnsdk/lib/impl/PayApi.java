/*
 * Builds an SsjjFNProduct from the payment fields in param and starts a channel payment through
 * SsjjFNSDK. The outcome comes back through SsjjFNPayListener and is mapped for back: 1 on
 * success, -1 with the channel's message on failure, and -2 on cancel, each with the original
 * param.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.app.Activity;

import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

/**
 * 支付相关接口
 */
public class PayApi extends ApiClass {
    
	/**
	 * 支付
	 */
	public void pay(final FNParam param, final FNBack back) {
        // A null param is rejected with -1 before any field is read, since every field below comes
        // from it.
        if(param==null){
            if(back!=null)back.onBack(-1,"param is null",null);
            return;
        }

        SsjjFNProduct product = new SsjjFNProduct();
        
        product.uid = param.get("uid");
        product.productName = param.get("productName");
        product.productDesc = param.get("productDesc");
        product.price = param.get("price");
        product.productCount = param.get("productCount");
        // rate is read with 10 as the default passed to get, which applies when the key is
        // missing.
        product.rate = param.get("rate", 10);
        
        product.productId = param.get("productId");
        product.coinName = param.get("coinName");
        product.callbackInfo = param.get("callbackInfo");
        product.serverId = param.get("serverId");
        product.roleName = param.get("roleName");
        product.roleId = param.get("roleId");
        product.level = param.get("level");
        // The level key wins, and roleLevel is read only when level is missing.
        if(product.level==null)product.level = param.get("roleLevel");

		Activity activity = FNSDK.getActivity(param);
		SsjjFNSDK.getInstance().pay(activity, product, new SsjjFNPayListener() {
			
			@Override
			public void onSucceed() {
				if(back!=null)back.onBack(1,"succ",param);
			}
			
			@Override
			public void onFailed(String msg) {
                if(back!=null)back.onBack(-1,msg,param);
			}
			
			@Override
			public void onCancel() {
                if(back!=null)back.onBack(-2,"cancel",param);
			}
		});
		
	}
	
}
