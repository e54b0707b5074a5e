/*
 * Composes a share image from a list of configured items and saves it to a file off the main
 * thread. processImageAsync runs buildBitmap in an AsyncTask, writes the result to the given path
 * and reports back on the main thread. buildBitmap sizes a canvas, fills it white, then walks the
 * config list in order. For each item it reads the value from the input params by key and hands
 * text items to drawTextItem and image items to drawImageItem. drawImageItem loads the bitmap and
 * passes it to drawBitmapItem for placement, fitting and rotation. Items later in the list paint
 * over earlier ones.
 */
package com.lanvelor.fnsdk.core.share.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Base64;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class MergeUtil {
	
	/**
	 * 异步方式合并
	 */
	public static void processImageAsync(final Context context, final String path, final ActionData data, final SsjjFNParams input, final SsjjFNListener listener) {
		
		final long startTime = System.currentTimeMillis();
		
		// Building and saving run in the background; onPostExecute runs on the main thread, so the
		// listener is called there.
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				try {
					
					// A null bitmap, which comes from an empty config list, is reported as failure
					// without touching the file.
					Bitmap bm = buildBitmap(context, data, input);
					if(bm == null) return false;
						
					File dstFile = new File(path);
					if(dstFile.getParentFile().exists() == false)
						dstFile.getParentFile().mkdirs();
					
					// The format follows the file name: a name ending in .png, in any case, is
					// saved as PNG; any other name, such as photo.jpeg or one with no extension,
					// is saved as JPEG at quality 95.
					Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
					if(dstFile.getName().toLowerCase().endsWith(".png")) {
						format = Bitmap.CompressFormat.PNG; 
					}
					
					//保存处理结果
					OutputStream stream = new FileOutputStream(new File(path));
					bm.compress(format, 95, stream);
					stream.close();

					return true;
					
				} catch (Exception e) {
					// Any exception while building or saving, such as a zero canvas size or an
					// unwritable path, is printed and reported as failure.
					e.printStackTrace();
				}
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onSaveFinished(result);;
			}
			
			// The listener gets code 0 for success and 1 for failure, with an empty message and
			// null data; a null listener is allowed.
			private void onSaveFinished(Boolean result) {
				LogUtil.i("分享图片处理完成：" + (System.currentTimeMillis() - startTime) + "ms -> " + (result == true ? path : result));
				
				//回调通知
				if(listener != null)
					listener.onCallback(result == true ? 0 : 1, "", null);
			}
			
		}.execute();
	}
	
	private static Bitmap buildBitmap(Context context, ActionData data, SsjjFNParams input) {
		
		//配置数据
		List<CfgItem> list = data.list;
		if(list == null || list.size() == 0) {
			LogUtil.e("processImage fail!!! 配置列表为空");
			return null;
		}
		
		//创建画布bitmap
		int canvasW = data.bgw; //画布宽度
		int canvasH = data.bgh; //画布高度
		// Example: bgw=-1 with items of 200x100 and 150x300 gives a 200x300 canvas; only a
		// negative side is replaced, and items without data are ignored.
		if(canvasW < 0 || canvasH < 0) { //如果底图不存在，则以最大元素的尺寸作为画布大小
			int maxW = 0;
			int maxH = 0;
			for (CfgItem item : list) {
				if(item.data == null) continue; //组件数据为空，不作处理
				if(item.data.w > maxW) maxW = item.data.w;
				if(item.data.h > maxH) maxH = item.data.h;
			}
			if(canvasW < 0) canvasW = maxW;
			if(canvasH < 0) canvasH = maxH;
		}

		// An ARGB_8888 bitmap starts fully transparent; only the area painted below becomes white.
		Bitmap bm = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		
		//画布背景
		Rect rect = new Rect();
        rect.left = 0;
        // The white fill uses the configured bgw and bgh, not the computed canvas size.
        rect.right = data.bgw;
        rect.top = 0;
        rect.bottom = data.bgh;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);
		
		//绘制图像
		for (CfgItem item : list) {
    		
    		if(item.data == null) continue; //没有data属性，则不做处理 (底图为可选配置，无需实际绘制)
    		
    		String val = input.get(item.key); //传入的数据（字符串类型）
    		Object objVal = input.getObj(item.key); //输入的数据（对象类型）
    		// An item is drawn only if the input has a string or an object under its key, or if
    		// forceShow is set, which lets it fall back to its default value.
    		if(val == null && objVal == null && !item.forceShow) {
    			continue;  //没有模版属性，输入属性没有传入数据，不做处理
    		}
    		
    		//优先使用值，值为空则使用配置默认值
    		if(val == null || val.trim().length() == 0) {
    			// A blank string such as "  " counts as missing and is replaced by defval, which
    			// may itself be null.
    			val = item.defval;
			}
    		
    		if("text".equalsIgnoreCase(item.type)) {
    			
    			if(val == null) {
    				continue; //没有传入数据且没有默认值，不做处理
    			}

    			//字体
    			String fontPath = input.get(item.key + "_font");
    			// The font path comes from a companion input key, so key title reads title_font.
    			drawTextItem(context, item, val, fontPath, canvas);
    			
    		} else if("image".equalsIgnoreCase(item.type)) {
    		
    			// An image still needs a non-blank string value or default, even when a Bitmap
    			// object was passed under the key.
    			if(val == null || val.trim().length() == 0) {
    				continue; //没有模版属性，输入属性没有传入数据，不做处理
    			}
    			
    			drawImageItem(context, item, val, objVal, canvas);
    		}
		}

        canvas.save();
        canvas.restore();

		return bm;
	}

	private static void drawImageItem(Context context, CfgItem item, String val, Object objVal, Canvas canvas) {
		
		Bitmap resImg = null;
		
		try {
			// A Bitmap object in the input takes precedence over any string value.
			if(objVal != null && objVal instanceof Bitmap) {
				resImg = (Bitmap) objVal;
			} else if(val.startsWith("data:image/jpg;base64,") || val.startsWith("data:image/png;base64,")) {
				
				// Both accepted prefixes are 22 characters long, so cutting by the jpg prefix
				// length also strips the png one.
				String base64 = val.substring("data:image/jpg;base64,".length());
				resImg = base64ToBitmap(base64);
			} else {
				
				// URLs are not fetched here; the image must already sit at the path ShareManager
				// maps the URL to, or the item is skipped.
				if(ShareManager.isUrl(val)) {
					
					String path = ShareManager.getFilePath(context, val);
					File file = new File(path);
					if(file.exists()) {
						resImg = BitmapFactory.decodeFile(path);
					} else {
						LogUtil.i("draw " + item.key + " cancel, 未下载：" + val);
					}
				} else {
					// Any other value is treated as a local file path; decodeFile returns null for
					// a missing or undecodable file, which ends in the error log below.
					resImg = BitmapFactory.decodeFile(val);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//绘制bitmap
		if(resImg != null) {
			
			drawBitmapItem(resImg, item, canvas);
			LogUtil.i("draw " + item.key + " = " + val);

		} else {
			
			LogUtil.e("draw " + item.key + " cancel, bm is null, val = " + val);
		}
	}
	
	/** 将bitmap绘制到实际的画布 */
	private static void drawBitmapItem(Bitmap bitmap, CfgItem item, Canvas canvas) {
		
		Paint paint = new Paint();  
        paint.setAntiAlias(true);
		
		paint.setTextAlign(Paint.Align.CENTER); //居中显示
		
        //bitmap属性
        int srcW = bitmap.getWidth();  
		int srcH = bitmap.getHeight();
        
		Rect srcRect = new Rect();
		srcRect.left = 0;
		srcRect.right = srcW;
		srcRect.top = 0;
		srcRect.bottom = srcH;
		
        //目标区域属性
		Rect dstRect = new Rect();
		int x = item.data.x;
		int y = item.data.y;
		int w = item.data.w;
		int h = item.data.h;
		
        //需要进行高宽比计算，是否修改dstRect
        if(h == 0) {
            // A zero height is derived from the source aspect ratio, so a 400x200 bitmap with
            // w=100 gives h=50; a zero width is derived from the height in the same way.
            h = (int) (((float) srcH / srcW) * w);
        }
        if(w == 0) {
            w = (int) (((float) srcW / srcH) * h);
        }
        
        // align sets which point of the rectangle sits at (x, y): center is the middle, right is
        // the bottom-right corner, and anything else is the top-left. The halves use integer
        // division, so an odd w of 101 gives a rectangle 100 wide.
        if("center".equalsIgnoreCase(item.data.align)) {
        	dstRect.left = x - w / 2;
    		dstRect.right = x + w / 2;
    		dstRect.top = y - h / 2;
    		dstRect.bottom = y + h / 2;
        } else if("right".equalsIgnoreCase(item.data.align)) {
        	dstRect.left = x - w;
    		dstRect.right = x;
    		dstRect.top = y - h;
    		dstRect.bottom = y;
        } else {
        	dstRect.left = x;
    		dstRect.right = x + w;
    		dstRect.top = y;
    		dstRect.bottom = y + h;
        }

		//图像适应
		float widthRatio = srcW / (float)srcH;
		float displayRatio = w  / (float)h;
		
		// crop trims the source to the target aspect so it fills the target: a 400x200 source
		// drawn into 100x100 removes 200 columns and keeps columns 100 to 300.
		if("crop".equalsIgnoreCase(item.data.fixType)) {
			if(widthRatio > displayRatio) {
				int remove = srcRect.width() - (int)(srcH * displayRatio);
				srcRect.left += remove / 2;
				srcRect.right -= remove / 2;
			} else if (widthRatio < displayRatio) { //图片更高
				int remove = srcRect.height() - (int)(srcW / displayRatio);
				srcRect.top += remove / 2;
				srcRect.bottom -= remove / 2;
			}
		} else if("center".equalsIgnoreCase(item.data.fixType)) {
			if(widthRatio > displayRatio) {
				int remove = dstRect.height() - (int)(w / widthRatio);
				dstRect.top += remove / 2;
				dstRect.bottom -= remove / 2;
			} else if (widthRatio < displayRatio) { //图片更高
				int remove = dstRect.width() - (int)(h * widthRatio);
				dstRect.left += remove / 2;
				dstRect.right -= remove / 2;
			}
		}
		
		// The rotation is in degrees around the target centre and is undone right after drawing,
		// so later items are not rotated.
		if(item.data.rotation != 0) {
			//旋转
			canvas.rotate(item.data.rotation, dstRect.centerX(), dstRect.centerY());
			
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			
			//恢复
			canvas.rotate(-item.data.rotation, dstRect.centerX(), dstRect.centerY());
		} else {
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
	}

	/** 将文本绘制到画布 */
	private static void drawTextItem(Context context, CfgItem item, String val, String fontPath, Canvas canvas) {
		
		// A size of 0 takes the item height, and any size below 10 becomes 10; both are written
		// back into item.data, so they stay in the config object.
		Paint paint = new Paint();
		
		//字体大小
		if(item.data.size == 0)
			item.data.size = item.data.h;
		//最小size
		if(item.data.size < 10)
			item.data.size = 10;
		
		//字体属性
		paint.setColor(item.data.color);
		paint.setTextSize(item.data.size);
		paint.setAntiAlias(true);
		
		try {
			// Font priority: a supplied font file if it exists, otherwise the configured font
			// name. With no supplied path, a URL font is loaded from its cached file, otherwise a
			// non-blank name is used as a family. A failed load is printed and the default
			// typeface stays.
			if(fontPath != null && fontPath.trim().length() > 0) { //已下载字体文件
				if(new File(fontPath).exists()) {
					paint.setTypeface(Typeface.createFromFile(fontPath));
				} else {
					paint.setTypeface(Typeface.create(item.data.font, Typeface.NORMAL));
				}
			} else if(ShareManager.isUrl(item.data.font)) {
				paint.setTypeface(Typeface.createFromFile(ShareManager.getFilePath(context, item.data.font)));
			} else if (!isBlank(item.data.font)) {
				paint.setTypeface(Typeface.create(item.data.font, Typeface.NORMAL));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//样式
		if(!isBlank(item.data.style)) {
			// Styles match by substring, so "bold italic" applies both; italic is simulated with a
			// -0.5 skew.
			String style = item.data.style.toLowerCase();
			if(style.contains("bold")) paint.setFakeBoldText(true);
			if(style.contains("italic")) paint.setTextSkewX(-0.5f);
			if(style.contains("underline")) paint.setUnderlineText(true);
			if(style.contains("strikethrough")) paint.setStrikeThruText(true);
		}
		
		if(isBlank(item.data.align)) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else {
			if(item.data.align.equalsIgnoreCase("left")) paint.setTextAlign(Paint.Align.LEFT);
			if(item.data.align.equalsIgnoreCase("center")) paint.setTextAlign(Paint.Align.CENTER);
			if(item.data.align.equalsIgnoreCase("right")) paint.setTextAlign(Paint.Align.RIGHT);
		}
		
		//获取文本宽基
		Rect bounds = new Rect();
		paint.getTextBounds(val, 0, val.length(), bounds);
        //计算文本基线
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Centres the font height in a box of height size that starts at data.y: with y=100,
		// size=40, top=-42 and bottom=11, the baseline is (100+100+40-11+42)/2 = 135.
		int y = (item.data.y + item.data.y + item.data.size - fm.bottom - fm.top) / 2;

		int borderColor = item.data.strokeColor;
		float borderLineW = item.data.strokeWidth;
		// A negative strokeWidth swaps colours: the fill uses strokeColor and a hairline outline
		// of width 0 uses the original colour. Zero means no outline, and a positive width draws
		// an outline in strokeColor.
		if(borderLineW < 0) {
			borderLineW = 0;
			borderColor = paint.getColor();
			paint.setColor(item.data.strokeColor);
		} else if(borderLineW == 0) {
			borderLineW = -1;
		}
		
        canvas.drawText(val, item.data.x, y, paint);
        
        // The outline is drawn after the fill with the same alignment, so it sits on top of it.
        if(borderLineW > -1) {
        	//描边设置
        	Paint borderPaint = new Paint(); 
	        borderPaint.setColor(item.data.strokeColor);
	        borderPaint.setTextSize(item.data.size);
	        borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			borderPaint.setStrokeWidth(item.data.strokeWidth);
	        borderPaint.setTextAlign(paint.getTextAlign());
			
			borderPaint.setStrokeWidth(borderLineW);
			borderPaint.setColor(borderColor); //描边颜色
			canvas.drawText(val, item.data.x, y, borderPaint);
        }
        
        
        LogUtil.i("draw " + item.key + " = " + val);
	}

	private static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
	
	/**
	 * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
	 * returns null for bytes that are not an image; drawImageItem catches the first and logs the
	 * second.
	 */
	public static Bitmap base64ToBitmap(String base64Data) {
	    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
}
