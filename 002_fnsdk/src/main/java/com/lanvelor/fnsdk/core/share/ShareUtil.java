/*
 * Loads share images from app assets, files, app resources or URLs, and turns them into bitmaps or
 * encoded byte arrays. The two fit-32k methods first return small files as raw bytes. Otherwise
 * they call extractThumbNail at falling sizes, encode each result with bitmapToByte and stop at
 * the first one under 32 KB. extractThumbNail and the byte helpers use isInRes and resPathToId to
 * tell resource references from file paths. Failures are logged and end in a null result rather
 * than an exception.
 */
package com.lanvelor.fnsdk.core.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

public class ShareUtil {
	/**
	 * Asset folder prefix: getShareIcon turns the name "icon" into the asset path
	 * "fnres/share/icon.png".
	 */
	public static final String SHARE_ICON_DIR = "fnres/share/";

	/**
	 * 读取assets图片
	 * 
	 * @param name 图片名，不需要扩展名
	 */
	public static Bitmap getShareIcon(Context context, String name) {
		return getImageFromAssets(context, SHARE_ICON_DIR + name + ".png");
	}

	/**
	 * 从assets目录中获取图片资源
	 */
	public static Bitmap getImageFromAssets(Context context, String fileName) {
		// Stays null when the asset cannot be opened; decodeStream can also leave it null if the
		// data is not a decodable image.
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			LogUtil.e("not found " + fileName + " in assets");
		}
		// The close runs after the try block, so a stream that opened but failed to decode is
		// still closed.
		try {
			if (null != is) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	public static byte[] readImageByteForShare(String path) {
		return readByteFromFile(path);
	}

	public static byte[] readByteFromFile(String path) {
		// A length of -1 means read the whole file from offset 0.
		return readByteFromFile(path, 0, -1);
	}

	public static byte[] readByteFromFile(String path, int offset, int len) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		if (!f.exists()) {
			return null;
		}
		// The -1 sentinel becomes the file size, so an empty file gives len 0 and is rejected as
		// invalid below.
		if (len == -1) {
			len = (int) f.length();
		}
		if (offset < 0) {
			LogUtil.e("readFromFile invalid offset:" + offset);
			return null;
		}
		if (len <= 0) {
			LogUtil.e("readFromFile invalid len:" + len);
			return null;
		}
		// Rejects ranges that run past the end: offset 10 with len 20 on a 25-byte file gives 30 >
		// 25 and returns null.
		if (offset + len > (int) f.length()) {
			LogUtil.e("readFromFile invalid file len:" + f.length());
			return null;
		}

		byte[] b = null;
		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(path, "r");
			b = new byte[len];
			rf.seek(offset);
			rf.readFully(b);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Closing is a separate step so the file is released even when seeking or reading threw.
		try {
			if (rf != null) {
				rf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {

		// Draws at the drawable's intrinsic size. ARGB_8888 keeps alpha for non-opaque drawables,
		// and opaque ones use the smaller RGB_565.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Same as the one-argument version, but the drawable is stretched to the given width and
	 * height.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static byte[] bitmapToByte(Bitmap bitmap) {
		// Defaults to JPEG at quality 50.
		return bitmapToByte(bitmap, CompressFormat.JPEG, 50);
	}

    /**
     * 图片转byte[]
     * @param quality 可忽略，png格式是不受这个参数限制
     */
    public static byte[] bitmapToByte(Bitmap bitmap, String path, int quality) {
		// PNG is picked when the path ends in "png" in any case, or when it is a resource
		// reference. Any other path encodes as JPEG.
		CompressFormat checkType = CompressFormat.JPEG;
		if (path.toLowerCase().endsWith("png") || ShareUtil.isInRes(path)) {
			checkType = CompressFormat.PNG;
		}
		return bitmapToByte(bitmap, checkType, quality);
	}

	/**
	 * A null or recycled bitmap gives null, and an exception during compression also leaves the
	 * result null.
	 */
	public static byte[] bitmapToByte(Bitmap bitmap, CompressFormat compressFormat, int quality) {
		if (bitmap == null) {
			return null;
		}
		if (bitmap.isRecycled()) {
			LogUtil.e("ERROR: bitmapToByte -> bitmap isRecycled");
			return null;
		}

		byte[] b = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 注意：png格式是不受quality参数的限制，多少都是没有影响的
			bitmap.compress(compressFormat, quality, baos);
			b = baos.toByteArray();
			baos.close();
		} catch (Exception e) {

		}
		return b;
	}

	/**
	 * True for a purely numeric name after trimming, such as "2131230720", or a name starting with
	 * "R.drawable." or "R.raw.". A path like "/sdcard/a.png" gives false.
	 */
	public static boolean isInRes(String filename) {
		if (filename == null) {
			return false;
		}
		try {
			Integer.valueOf(filename.trim());
			return true;
		} catch (NumberFormatException e) {
			return filename.startsWith("R.drawable.") || filename.startsWith("R.raw.");
		}
	}

	/**
	 * Returns 0 for non-resource names. It strips the prefix and looks the rest up as a raw
	 * resource for "R.raw." names and as a drawable otherwise.
	 */
	public static int resPathToId(Context context, String filename) {
		if (!isInRes(filename)) {
			return 0;
		}
		String resName = filename.replace("R.drawable.", "");
		resName = resName.replace("R.raw.", "");
		String type = "drawable";
		if (filename.startsWith("R.raw.")) {
			type = "raw";
		}
		return context.getResources().getIdentifier(resName, type, context.getPackageName());
	}

	/**
	 * Decodes in two passes: bounds only, then the real decode with a sample size. It then scales
	 * to keep the aspect ratio and, when crop is set, cuts the centre to exactly width by height.
	 */
	public static Bitmap extractThumbNail(Context context, String filename, int height, int width, boolean crop) {
		if (filename == null || filename.equals("") || height <= 0 || width <= 0) {
			return null;
		}

		Bitmap buf;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			buf = null;

			// A numeric filename is used directly as the resource id, and any other resource name
			// is resolved through resPathToId.
			boolean bRes = ShareUtil.isInRes(filename);
			int resId = 0;
			try {
				resId = Integer.valueOf(filename.trim());
				bRes = true;
			} catch (NumberFormatException e) {
			}
			if (bRes) {
				// a numeric filename is already a resource id
				if (resId == 0) {
					resId = resPathToId(context, filename);
				}
				buf = BitmapFactory.decodeResource(context.getResources(), resId, options);
			} else {
				buf = BitmapFactory.decodeFile(filename, options);
			}
			// With inJustDecodeBounds set the decode only fills outWidth and outHeight, and this
			// guard frees a bitmap if one was returned anyway.
			if (buf != null) {
				buf.recycle();
			}
			buf = null;

			double scale;
			// Crop takes the smaller ratio so the image covers the box, and fit takes the larger.
			// For a 1000x500 image into 100x100, heightScale=5 and widthScale=10: crop uses 5 and fit uses
			// 10.
			double heightScale = options.outHeight * 1.0 / height;
			double widthScale = options.outWidth * 1.0 / width;
			if (crop) {
				if (heightScale > widthScale) {
					scale = widthScale;
				} else {
					scale = heightScale;
				}
			} else {
				if (heightScale < widthScale) {
					scale = widthScale;
				} else {
					scale = heightScale;
				}
			}
			// The ratio is truncated to an int, so the 1000x500 crop example samples by 5. Ratios
			// below 1 are raised to 1 just after.
			options.inSampleSize = (int) scale;

			if (options.inSampleSize <= 1) {
				options.inSampleSize = 1;
			}

			// Caps decoded pixels at 720*3840 = 2,764,800. For a 4000x3000 image, 12,000,000/4 is
			// still too large and 12,000,000/5 = 2,400,000 is not, so the sample size ends at 5.
			while (options.outHeight * options.outWidth / options.inSampleSize > 720 * 3840) {
				options.inSampleSize++;
			}

			int nwidth = width;
			int nheight = height;

			// Keeps the aspect ratio. Cropping 1000x500 into 100x100 takes the else branch: nwidth
			// = 100*1000/500 = 200 and nheight = 100. Fitting gives 100x50.
			if (crop) {
				if (heightScale > widthScale) {
					nheight = (int) (nwidth * 1.0 * options.outHeight / options.outWidth);
				} else {
					nwidth = (int) (nheight * 1.0 * options.outWidth / options.outHeight);
				}
			} else {
				if (heightScale < widthScale) {
					nheight = (int) (nwidth * 1.0 * options.outHeight / options.outWidth);
				} else {
					nwidth = (int) (nheight * 1.0 * options.outWidth / options.outHeight);
				}
			}

			options.inJustDecodeBounds = false;
			buf = null;
			if (bRes) {
				buf = BitmapFactory.decodeResource(context.getResources(), resId, options);
			} else {
				buf = BitmapFactory.decodeFile(filename, options);
			}
			if (buf == null) {
				LogUtil.e("bitmap decode failed");
				return null;
			}

			Bitmap temp = Bitmap.createScaledBitmap(buf, nwidth, nheight, true);
			if (temp != null) {
				buf = temp;
			}

			if (crop) {
				// Minus binds tighter than the shift, so the offsets centre the crop. A 200x100
				// bitmap cropped to 100x100 starts at x = (200-100)>>1 = 50, y = 0.
				Bitmap cropped = Bitmap.createBitmap(buf, buf.getWidth() - width >> 1, buf.getHeight() - height >> 1, width, height);
				if (cropped == null) {
					return buf;
				}
				buf = cropped;
			}
		} catch (OutOfMemoryError er) {
			er.printStackTrace();
			buf = null;
		}
		return buf;
	}

	/**
	 * Files under 16 KB are returned as raw bytes. Larger files and resources are tried as square
	 * cropped thumbnails of 96, 72, 64 and 48 pixels.
	 */
	public static byte[] getBitmapByteArrayFit32kForShareLink(Context context, final String filename) {
		if (filename == null || filename.trim().length() == 0) {
			return null;
		}

		byte[] buf = null;
		boolean bRes = ShareUtil.isInRes(filename);
		if (!bRes) {
			File tf = new File(filename);
			if (!tf.exists()) {
				return null;
			}

			if (tf.length() < 16 * 1024) {
				buf = readByteFromFile(filename);
				if (buf != null) {
					LogUtil.i("extract buf, size = " + buf.length);
					return buf;
				}
			}
		}
		long time = System.currentTimeMillis();

		int[] sizes = new int[] { 96, 72, 64, 48 };
		int size = 1;
		for (int i = 0; i < sizes.length; i++) {
			int currIndex = i;
			// Height and width are the same entry, so every attempt is a square.
			Bitmap bmp = extractThumbNail(context, filename, sizes[i], sizes[currIndex], true);
			buf = bitmapToByte(bmp, filename, 50);
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				bmp = null;
			}
			LogUtil.i("extract " + sizes[currIndex] + ", size = " + (buf == null ? 0 : (buf.length)));
			// With size 1 the limit is 32768 bytes. The loop continues only while the encoding is
			// at least that large. It stops at a null result, and if every size is too large the
			// 48-pixel bytes are returned.
			if (buf != null && buf.length >= 32 * size * 1024) {
				continue;
			}
			break;
		}
		LogUtil.i("extract use " + (System.currentTimeMillis() - time) + "ms");
		return buf;
	}

	/**
	 * Same search as the link variant, but the raw-file shortcut applies below 32 KB, and the crop
	 * flag and longer size lists are used.
	 */
	public static byte[] getBitmapByteArrayFit32k(Context context, final String filename, boolean crop) {
		if (filename == null || filename.trim().length() == 0) {
			return null;
		}

		byte[] buf = null;
		boolean bRes = ShareUtil.isInRes(filename);
		if (!bRes) {
			File tf = new File(filename);
			if (!tf.exists()) {
				return null;
			}

			if (tf.length() < 32 * 1024) {
				buf = readByteFromFile(filename);
				if (buf != null) {
					LogUtil.i("extract buf, size = " + buf.length);
					return buf;
				}
			}
		}
		long time = System.currentTimeMillis();

		// The starting size depends on crop and a "png" ending: 220 for neither, 192 for crop or
		// PNG alone, 160 for both. PNG encoding ignores quality, so it starts smaller.
		int[] sizes = new int[] { 220, 192, 160, 144, 128, 114, 96, 72, 64, 48 };
		if (crop) {
			sizes = new int[] { 192, 160, 144, 128, 114, 96, 72, 64, 48 };
		}
		if (filename.toLowerCase().endsWith("png")) {
			if (crop) {
				sizes = new int[] { 160, 144, 128, 114, 96, 72, 64, 48 };
			} else {
				sizes = new int[] { 192, 160, 144, 128, 114, 96, 72, 64, 48 };
			}
		}

		int size = 1;
		for (int i = 0; i < sizes.length; i++) {
			int currIndex = i;
			Bitmap bmp = extractThumbNail(context, filename, sizes[i], sizes[currIndex], crop);
			buf = bitmapToByte(bmp, filename, 50);
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				bmp = null;
			}
			LogUtil.i("extract " + sizes[currIndex] + ", size = " + (buf == null ? 0 : (buf.length)));
			if (buf != null && buf.length >= 32 * size * 1024) {
				continue;
			}
			break;
		}
		LogUtil.i("extract use " + (System.currentTimeMillis() - time) + "ms");
		return buf;
	}

	/**
	 * Checks whether the permission is granted to this app's own package.
	 */
	public static boolean hasPermission(Context cxt, String permission) {
		PackageManager pm = cxt.getPackageManager();
		if (pm.checkPermission(permission, cxt.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

    /**
     * 压缩规则：先只解码获取宽高，
     * 1、若宽高均为负数则说明不需要压缩。
     * 2、否则按给定宽高计算采样率进行压缩。
     *
     * @param url 图片地址
     */
    public static Bitmap getBitmapFromUrl(String url, int width, int height) {
        // The URL is opened twice, because the bounds-only decode consumes the first stream and
        // the real decode needs a fresh one.
        InputStream is;
        try {
            URL linkURL = new URL(url);
            is = linkURL.openStream();
        } catch (Exception e) {
            LogUtil.e("image: " + url);
            LogUtil.e("load failed: " + e.getMessage());
            return null;
        }

        // Negative width and height together mean decode at full size with no bounds pass.
        if (width < 0 && height < 0) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            return bitmap;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        int wr = options.outWidth;
        int hr = options.outHeight;

        // Ceiling ratios: a 1000x800 image with a 300x300 target gives rw = 4 and rh = 3, and the
        // larger value 4 becomes the sample size.
        int rw = (int) Math.ceil((float) wr / (float) width);
        int rh = (int) Math.ceil((float) hr / (float) height);

        // When neither ratio exceeds 1, inSampleSize keeps its default and the image decodes at
        // full size.
        if (rw > 1 || rh > 1) {
            if (rw > rh) {
                options.inSampleSize = rw;
            } else {
                options.inSampleSize = rh;
            }
        }
        options.inJustDecodeBounds = false;

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            URL linkURL = new URL(url);
            is = linkURL.openStream();
        } catch (Exception e) {
            LogUtil.e("image: " + url);
            LogUtil.e("load failed: " + e.getMessage());
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

}
