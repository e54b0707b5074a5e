/*
 * Contract each share platform plugin implements, keyed by a shareTo platform name; FNShare
 * creates implementations by reflection through a public no-argument constructor and hands them to
 * addApi.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;

public interface FNShareApi {
	public void init(Activity activity);

	public void release(Activity activity);

	public boolean isSurport(String shareTo);
	
	public List<String> getSurportList();

	public Bitmap getIcon(String shareTo);

	public String getName(String shareTo);

	public boolean checkShare(String shareTo);
	
	public void share(Activity activity, String shareTo, FNShareItem item, FNShareListener listener);
}
