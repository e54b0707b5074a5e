package com.lanvelor.fnsdk.core.update.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.IOException;

/**
 * Static helpers for reading bundled assets.
 */
public class AssetsLoader {

	/**
	 * Loads an image from assets.
	 * @param context context whose assets are read
	 * @param filePath path of the image inside assets
	 * @return the decoded bitmap, or null if the file can't be opened
	 */
	public static Bitmap loadBitmap(Context context, String filePath) {
		Bitmap bitmap = null;
		AssetManager assetManager = context.getAssets();
		try {
			// Only an IOException from open is caught. A file that opens but is not an image makes
			// decodeStream return null.
			bitmap = BitmapFactory.decodeStream(assetManager.open(filePath));
		} catch (IOException e) {
			LogUtil.i("can not found the file " + filePath);
		}

		return bitmap;
	}
}
