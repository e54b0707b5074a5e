/*
 * A singleton that starts camera capture, gallery pick, file pick and crop activities and reports
 * each outcome to a per-request listener. Each pick method stores its listener and the calling
 * activity, then starts an activity with its own request code. The host activity must forward
 * onActivityResult here. That call matches the code, calls onPick or onCancel once, and clears
 * that listener. Failed checks or launches show a toast, call onCancel, or both.
 */
package com.lanvelor.fnsdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;

import java.io.File;

public class FNImagePicker {

	/**
	 * Defaults to cropping at a 1:1 aspect. Values of zero or below are left out of the crop
	 * intent.
	 */
	public static class CropOption {
		public boolean crop;
		public int aspectX;
		public int aspectY;
		public int outputX;
		public int outputY;
		public CropOption() {
			crop = true;
			aspectX = 1;
			aspectY = 1;
			outputX = 0;
			outputY = 0;
		}
	}

	private static FNImagePicker instance = new FNImagePicker();
	public static FNImagePicker getInstance() {
		return instance;
	}
	private FNImagePicker() {

	}

	public interface FNImagePickerListener {
		void onPick(String path);
		void onCancel();
	}

	/**
	 * Distinct codes let onActivityResult route each result to the listener that started it.
	 */
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 0x7001;
	private static final int REQUEST_CODE_IMAGE_PICK = 0x7002;
	private static final int REQUEST_CODE_IMAGE_CROP = 0x7003;
	private static final int REQUEST_CODE_FILE_PICK = 0x7004;

	/**
	 * Shared by all requests; the most recent caller's activity is used for permission checks and
	 * for resolving picked URIs.
	 */
	private Activity activity = null;
	private String cameraPath = "";
	private String cropPath = "";

	private FNImagePickerListener cameraListener = null;
	private FNImagePickerListener localImageListener = null;
	private FNImagePickerListener cropListener = null;
	private FNImagePickerListener fileListener = null;

	public void pickImageFromCamera(Activity act, String path, FNImagePickerListener listener) {
		cameraListener = listener;
		activity = act;
		if(path == null || path.trim().length() == 0) {
			toast(activity, "拍照取消：保存路径为空");
			if(cameraListener != null) {
				cameraListener.onCancel();
			}
			cameraListener = null;
			return;
		}

		// The SD card and storage permission checks apply only when the target path lies under
		// external storage.
		boolean needSD = path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
		if(needSD && !hasSDCard()) {
			toast(activity, "没有SD卡");
			if(cameraListener != null) {
				cameraListener.onCancel();
			}
			cameraListener = null;
			return;
		}

	 	if(needSD && !hasStoragePermission()) {
			toast(activity, "没有SD存储权限");
			if(cameraListener != null) {
				cameraListener.onCancel();
			}
			cameraListener = null;
			return;
		}

		if(!hasCameraPermission()) {
			toast(activity, "没有相机权限");
			if(cameraListener != null) {
				cameraListener.onCancel();
			}
			cameraListener = null;
			return;
		}

		// create dir
		File destDir = new File(path).getParentFile();
		if(!destDir.exists()) {
			destDir.mkdirs();
		}

		cameraPath = path;

		try {
			// Failing to build the URI or start the camera cancels the request instead of leaving
			// the listener pending.
			Uri uri = toFileUri(activity, cameraPath);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			activity.startActivityForResult(cameraIntent, REQUEST_CODE_IMAGE_CAPTURE);
		} catch(Exception e) {
			e.printStackTrace();
			if(cameraListener != null) {
				cameraListener.onCancel();
			}
			cameraListener = null;
		}
	}

	private boolean hasStoragePermission() {
		return PermissionMgr.getInstance().checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private boolean hasCameraPermission() {
		return PermissionMgr.getInstance().checkSelfPermission(activity, Manifest.permission.CAMERA);
	}

	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public void pickImageFromLocal(Activity act, FNImagePickerListener listener) {
		localImageListener = listener;
		activity = act;

		Intent intent = null;
		// Below API 19 a generic GET_CONTENT image chooser is used; from 19 on, PICK runs against
		// the external images provider.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		try {
			activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
		} catch (Exception e) {
			e.printStackTrace();
			if(localImageListener != null) {
				localImageListener.onCancel();
			}
			localImageListener = null;
		}
	}

	public void pickFileFromLocal(Activity act, String type, FNImagePickerListener listener) {
		fileListener = listener;
		activity = act;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// A null or blank type lets any file type be chosen.
		if(type == null || type.trim().length() <= 0) {
			intent.setType("*/*");
		} else {
			intent.setType(type);
		}

		try {
			activity.startActivityForResult(intent, REQUEST_CODE_FILE_PICK);
		} catch (Exception e) {
			e.printStackTrace();
			if(fileListener != null) {
				fileListener.onCancel();
			}
			fileListener = null;
		}
	}

	public void pickImageFromCrop(Activity act, String inputPath, String outPath, CropOption option, FNImagePickerListener listener) {
		cropListener = listener;
		activity = act;
		// Kept so a successful crop can report the output path.
		cropPath = outPath;

		Uri srcUri;
		try {
			srcUri = toFileUri(activity, inputPath);
		} catch(Exception e) {
			e.printStackTrace();
			if(cropListener != null) {
				cropListener.onCancel();
			}
			cropListener = null;
			return;
		}
		LogUtil.i("input Uri: " + srcUri);

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(srcUri, "image/*");

		intent.putExtra("crop", option.crop + "");
		if(option.aspectX > 0) {
			intent.putExtra("aspectX", option.aspectX);
		}
		if(option.aspectY > 0) {
			intent.putExtra("aspectY", option.aspectY);
		}
		if(option.outputX > 0) {
			intent.putExtra("outputX", option.outputX);
		}
		if(option.outputY > 0) {
			intent.putExtra("outputY", option.outputY);
		}

		Uri dstUri = Uri.fromFile(new File(outPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, dstUri);

		try {
			activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
		} catch (Throwable e) {
			// If no activity handles the crop action, the listener gets the uncropped input path
			// through onPick instead of onCancel.
			e.printStackTrace();
			if(cropListener != null) {
				cropListener.onPick(inputPath);
			}
			cropListener = null;
		}
	}

	/**
	 * Returns true only for this class's four request codes with RESULT_OK or RESULT_CANCELED. Any
	 * other case returns false and leaves listeners in place.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_IMAGE_CAPTURE:
					LogUtil.i("pick image from camera: " + cameraPath);
					if(cameraListener != null) {
						cameraListener.onPick(cameraPath);
						cameraListener = null;
					}
					result = true;
					break;
				case REQUEST_CODE_IMAGE_PICK:
					String path = "";
					if(data != null) {
						Uri uri = data.getData();
						if(uri != null) {
							// Turns the returned content URI into a file path for the listener;
							// with no data or URI, an empty string is reported.
							path = getPathFromUri(activity, uri);
						}
					}
					LogUtil.i("pick image from local: " + path);
					if(localImageListener != null) {
						localImageListener.onPick(path);
						localImageListener = null;
					}
					result = true;
					break;
				case REQUEST_CODE_IMAGE_CROP:
					LogUtil.i("pick image from crop: " + cameraPath);
					if(cropListener != null) {
						cropListener.onPick(cropPath);
						cropListener = null;
					}
					result = true;
					break;
				case REQUEST_CODE_FILE_PICK:
					String selectedFilePath = "";
					if(data != null) {
						Uri uri = data.getData();
						if(uri != null) {
							selectedFilePath = getPathFromUri(activity, uri);
						}
					}
					LogUtil.i("pick file from local: " + selectedFilePath);
					if(fileListener != null) {
						fileListener.onPick(selectedFilePath);
						fileListener = null;
					}
					result = true;
					break;
				default:
					break;
			}
		} else {
			// 0 is Activity.RESULT_CANCELED.
			if(resultCode == 0) {
				switch (requestCode) {
					case REQUEST_CODE_IMAGE_CAPTURE:
						if(cameraListener != null) {
							cameraListener.onCancel();
							cameraListener = null;
						}
						result = true;
						break;
					case REQUEST_CODE_IMAGE_PICK:
						if(localImageListener != null) {
							localImageListener.onCancel();
							localImageListener = null;
						}
						result = true;
						break;
					case REQUEST_CODE_IMAGE_CROP:
						if(cropListener != null) {
							cropListener.onCancel();
							cropListener = null;
						}
						result = true;
						break;
					case REQUEST_CODE_FILE_PICK:
						if(fileListener != null) {
							fileListener.onCancel();
							fileListener = null;
						}
						result = true;
						break;
					default:
						break;
				}
			}
		}

		if(result) {
			LogUtil.i("onActivityResult -> pick image true");
		}
		return result;
	}

	/**
	 * Queries the media DATA column for a file path. If no row is found, the value is null, or the
	 * file does not exist, it falls back to uri.getPath().
	 */
	private String getPathFromUri(Activity activity, Uri uri) {
		String[] projects = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projects, null, null, null);

		String path = "";
		if(cursor != null) {
			int columnIndex = cursor.getColumnIndex(projects[0]);
			if (columnIndex >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		if(path == null || !new File(path).exists()) {
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Appending "" turns a null tip into the text "null" instead of passing null.
	 */
	public static void toast(Context context, String tip) {
		Toast.makeText(context, tip + "", Toast.LENGTH_SHORT).show();
	}

	private Uri toFileUri(Context context, String path) {
		File out = new File(path);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		// getUriForFile throws unless a FileProvider is registered under this authority and the
		// file lies within one of its configured paths; callers catch that and cancel.
		return FNFileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", out);
	}
}
