/*
 * Singleton delegate for an optional special adapter, loaded by its fixed class name; when that
 * class is absent, no delegate is set.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

public class SsjjFNSpecial extends SpecialAdapterDelegate {
	private static SsjjFNSpecial instance = null;
	
	private SsjjFNSpecial(){}
	
	public static SsjjFNSpecial getInstance(){
		if (instance == null){
			instance = new SsjjFNSpecial();
		}
		
		return instance;
	}	
	
	@Override
	public void init(Activity activity, SsjjFNAdapter adapter) {
		SsjjFNSpecialAdapter specialAdapter = null;
		
		String adapterClassName ="com.lanvelor.fnsdk.platform.FNSpecialAdapter";
		try {
			Class<?> adapterClass = Class.forName(adapterClassName);
			specialAdapter = (SsjjFNSpecialAdapter)adapterClass.getConstructor().newInstance();
		} catch (Exception e) {
			// 未提供特殊适配器时不做处理
		}
		
		// The delegate is set before super.init so that init can use it. If init throws, the
		// delegate is cleared again, leaving no delegate in place.
		if (specialAdapter != null){
			setDelegate(specialAdapter);
			try{
				super.init(activity, adapter);
			} catch (Exception e) {
				setDelegate(null);
			}
		}
	}
}
