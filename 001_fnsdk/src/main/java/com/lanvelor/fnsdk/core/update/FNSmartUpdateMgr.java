/*
 * Computes two checksums of the installed apk, adds them to request parameters, and applies
 * downloaded patches to build a new apk on a background thread. The checksums and the match object
 * live in this singleton; they are cached in shared preferences together with the apk's
 * modification time. fillSmartUpdateParams normally fills them before patching starts, and
 * PatchRunnable then reads them; if no match exists yet, the runnable creates one. Patch results
 * reach the caller through PatchListener, posted on the main looper. getSaveDir and
 * checkAndDeleteSaveFile manage the folders that hold patch files and merged apks.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.CommentHandler;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.update.match.ISmartUpdateMatch;
import com.lanvelor.fnsdk.core.update.match.MatchFactory;
import com.lanvelor.fnsdk.core.update.util.Md5Utils;
import com.lanvelor.fnsdk.core.util.ApkUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class FNSmartUpdateMgr {
	public static final String PATCH_SAVE_FOLDER = "FNSU";  // smart update
	
	/**
	 * Empty means not computed; srcApkMd5 comes from the match object, while rawApkMd5 is taken
	 * over the apk file itself.
	 */
	private String srcApkMd5 = "";
	private String rawApkMd5 = "";
	private ISmartUpdateMatch match;
	private static FNSmartUpdateMgr instance = new FNSmartUpdateMgr();
	private FNSmartUpdateMgr() {}
	public static FNSmartUpdateMgr getInstance() {
		return instance;
	}
	
	public String getSrcApkMd5() {
		return srcApkMd5;
	}
	
	public String getRawApkMd5() {
		return rawApkMd5;
	}
	
	public ISmartUpdateMatch getMatch() {
		return match;
	}
	
	/**
	 * Reuses the cached checksums only when both are set and the apk's lastModified equals the
	 * saved time; otherwise it rebuilds the match and recomputes both before adding them to
	 * params.
	 */
	public void fillSmartUpdateParams(Context context, SsjjFNParameters params) {
		SharedPreferences pre = context.getSharedPreferences("_FNSUMGR_", Context.MODE_PRIVATE);
		// After a process restart or clearMd5 the fields are empty, so the saved values are
		// loaded; getString may return null, which TextUtils.isEmpty also treats as empty.
		if (TextUtils.isEmpty(srcApkMd5) || TextUtils.isEmpty(rawApkMd5)) {  // 内存中没有md5时读取已保存的值
			srcApkMd5 = pre.getString("fn_md5", null);
			rawApkMd5 = pre.getString("fn_md5r", null);
		}
		
		String srcApkPath = ApkUtil.getSrcApkPath(context);
		if (srcApkPath == null) {
			LogUtil.e("Get src apk file fail");
			return;
		}
		
		File srcApkFile = new File(srcApkPath);
		if (!srcApkFile.exists()) {
			LogUtil.e("Src apk file is not exist");
			return;
		}
		
		// The default of -1 applies when nothing was ever saved. In that case the comparison with
		// the file's lastModified normally fails and forces recomputation.
		long saveTime = pre.getLong("fn_file_sava_time", -1);
		if (saveTime != srcApkFile.lastModified() || TextUtils.isEmpty(srcApkMd5) || TextUtils.isEmpty(rawApkMd5)) {
			// apk文件有变化或md5为空时，重新生成match并计算md5
			match = MatchFactory.createMatch(srcApkPath);
			rawApkMd5 = Md5Utils.md5(srcApkFile, 0);
			// The source checksum depends on the raw one, so the raw checksum must be computed
			// first.
			srcApkMd5 = match.getSrcApkMd5(srcApkPath, rawApkMd5);
			saveMd5Prefs(context);
		}
		
		params.add("md5", srcApkMd5);
		params.add("md5r", rawApkMd5);
		params.add("channelyd", SsjjFNLogManager.getInstance().getYdChannel());
		params.add("channelydOld", SsjjFNLogManager.getInstance().getOldYdChannel());
	}
	
	/**
	 * Persisting empty values makes the next fillSmartUpdateParams call recompute both checksums
	 * even if the apk has not changed.
	 */
	public void clearMd5(Context context) {
		srcApkMd5 = "";
		rawApkMd5 = "";
		saveMd5Prefs(context);
	}
	
	/**
	 * Stores the apk's current lastModified alongside the checksums, or -1 if the file is missing,
	 * so later calls can tell whether the cache still matches the file.
	 */
	private void saveMd5Prefs(Context context) {
		String apkPath = ApkUtil.getSrcApkPath(context);
		File file = new File(apkPath);
		long lastModified = -1;
		if (file != null && file.exists()) {
			lastModified = file.lastModified();
		}
		SharedPreferences pre = context.getSharedPreferences("_FNSUMGR_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString("fn_md5", srcApkMd5);
		editor.putString("fn_md5r", rawApkMd5);
		editor.putLong("fn_file_sava_time", lastModified);
		editor.apply();
	}
	
	void startPatchThread(Context context, List<PatchInfo> patches, boolean clean, PatchListener listener) {
		Thread t = new Thread(new PatchRunnable(context, patches, clean, listener), "FNSU-patchThread");
		t.start();
	}
	
	private class PatchRunnable implements Runnable {
		private Context context;
		private List<PatchInfo> patches;
		private PatchListener listener;
		/**
		 * Created on the patch thread but bound to the main looper, so listener callbacks always
		 * run on the main thread.
		 */
		private Handler mainHandler = new Handler(Looper.getMainLooper());
		
    	PatchRunnable(Context context, List<PatchInfo> patches, boolean clean, PatchListener listener) {
    		this.context = context;
			this.patches = patches;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			if (patches == null || patches.size() == 0) {
				LogUtil.i("增量更新失败：找不到Patch包");
				notifyFailure("增量更新失败：找不到Patch包");
				return;
			}
			
			String rawApkPath = ApkUtil.getSrcApkPath(context);
			if (match == null) {
				match = MatchFactory.createMatch(rawApkPath);
			}
			// The first patch is applied to the apk path that the match returns, not necessarily
			// the installed apk path itself.
			String srcApkPath = match.getPatchApk(rawApkPath);
			// These start as the installed apk's checksums and are replaced after each patch, so
			// every patch is checked against the output of the one before.
			String rawMd5 = getInstance().getRawApkMd5();
			String srcMd5 = getInstance().getSrcApkMd5();
			for (PatchInfo info : patches) {
				LogUtil.i(info.toString());
				
				String savePatchApk = info.apkSavePath;
				// A merged apk already on disk with exactly newSize bytes is reused without
				// merging again, but it still goes through the checksum check below.
				boolean isMergeSuccess = !isSizeMismatch(savePatchApk, info.newSize);
				
				if (!isMergeSuccess) { // 如果合并apk已存在，并且size一致则不再合并
					String patchPath = info.patchSavePath;
					// If the patch was built against the raw checksum, it is applied with a
					// comment length of 0.
					if (!TextUtils.isEmpty(rawMd5) && rawMd5.equalsIgnoreCase(info.oldMd5)) {
						LogUtil.i("Patch apk with raw apk");
						int ret = runPatch(srcApkPath, savePatchApk, patchPath, 0);
						if (ret != 0) {  // 合并失败
							LogUtil.i("增量更新失败：合成apk失败");
							notifyFailure("增量更新失败：合成apk失败");
							return;
						}
					} else if (!TextUtils.isEmpty(srcMd5) && srcMd5.equalsIgnoreCase(info.oldMd5)) {
						LogUtil.i("Patch apk with source apk");
						// If the patch was built against the source checksum, the length of the
						// apk's comment is passed to the native merge.
						int commentLen = (int) CommentHandler.getCommentLength(new File(srcApkPath));
						int ret = runPatch(srcApkPath, savePatchApk, patchPath, commentLen);
						if (ret != 0) {
							LogUtil.i("增量更新失败：合成apk失败");
							notifyFailure("增量更新失败：合成apk失败");
							return;
						}
					} else {
						LogUtil.i("增量更新失败：md5校验失败");
						LogUtil.i("serverMd5=" + info.oldMd5 + ", srcMd5=" + srcMd5 + ", rawMd5=" + rawMd5);
						notifyFailure("增量更新失败：md5校验失败");
						return;
					}
				}
				
				File apkFile = new File(savePatchApk);
				rawMd5 = Md5Utils.md5(apkFile, 0);
				// The merged apk is accepted if either its raw or its source checksum equals
				// newMd5; a mismatch on both stops the whole chain.
				srcMd5 = MatchFactory.createMatch(savePatchApk).getSrcApkMd5(savePatchApk, rawMd5);
				if (!rawMd5.equalsIgnoreCase(info.newMd5) && !srcMd5.equalsIgnoreCase(info.newMd5)) {
					LogUtil.i("newMd5=" + info.newMd5 + ", srcMd5=" + srcMd5 + ", rawMd5=" + rawMd5);
					LogUtil.i("增量更新失败：合成后Apk md5校验失败");
					notifyFailure("增量更新失败：合成后Apk md5校验失败");
					return;
				}
				// The next patch in the list takes this merged apk as its input, so the list order
				// must match the order of versions.
				srcApkPath = savePatchApk;
			}
			
			LogUtil.i("增量更新成功");
			notifySuccess(srcApkPath);
		}		
		
		/**
		 * The first argument is the apk being patched. Any non-zero native result, or any
		 * Throwable, becomes -1.
		 */
		private int runPatch(String newApk, String patchApk, String patchFile, int commentLen) {
			try {
				int result = FNUpdateJni.patchApk(newApk, patchApk, patchFile, commentLen);
				if (result == 0) { // 0 合并成功
					return 0;
				} else {
					return -1;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return -1;
		}
		
		/**
		 * Returns true for a missing file or any length other than size, for example a partly
		 * written apk.
		 */
		private boolean isSizeMismatch(String file, long size) {
			File f = new File(file);
			if (f == null || !f.exists() || f.length() != size) {
				return true;
			}
			return false;
		}
		
	    private void notifySuccess(String path) {
			mainHandler.post(new Runnable() {
				public void run() {
					listener.onSuccess(path);
				}
			});
		}
		
	    private void notifyFailure(String errMsg) {
			mainHandler.post(new Runnable() {
				public void run() {
					listener.onFailed(errMsg);
				}
			});
		}	
	}
	
	/**
	 * Picks external storage root when not internal and the storage check passes, otherwise the
	 * app cache dir, then appends FNSU and the package name, creating the folders if needed.
	 */
	public String getSaveDir(Context appContext, boolean isInternal) {
		String mainCacheDir = null;  // 外部存储根目录
		if (!isInternal && UpdateUtil.checkSD(appContext)) {
			mainCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			mainCacheDir = appContext.getCacheDir().getAbsolutePath(); // /data/data/包名/cache
		}
		String cacheDir = mainCacheDir + File.separator + PATCH_SAVE_FOLDER;  // FNSU
		cacheDir = cacheDir + File.separator + appContext.getPackageName();  // com.xxx.xx
		
		File dir = new File(cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return cacheDir;
	}
	
	// 删除过期的增量更新包
	public void checkAndDeleteSaveFile(Context context) {
		String pathOut = getInstance().getSaveDir(context, false);
		String pathIn = getInstance().getSaveDir(context, true);
		String[] dirs = null;
		// When external storage is unavailable both calls resolve to the cache folder, so it is
		// scanned once.
		if (pathOut.equalsIgnoreCase(pathIn)) {
			dirs = new String[] { pathOut };
		} else {
			dirs = new String[] { pathOut, pathIn };
		}

		final long now = System.currentTimeMillis();
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int before widening.
		final long MaxAge = 7 * 24 * 60 * 60 * 1000; // 7天

		for (String path : dirs) {
			File outFile = new File(path);
			if (outFile.exists() && outFile.isDirectory()) {
				File[] files = outFile.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						// Only patch files (.p) and merged apks whose last modification is more
						// than seven days old are selected for deletion.
						if (filename.endsWith(".p") || filename.endsWith(".apk")) {
							File f = new File(dir, filename);
							long fileSaveTime = f.lastModified();
							if (now - fileSaveTime > MaxAge) {
								return true;
							}
						}
						return false;
					}
				});

				if (files != null && files.length > 0) {
					LogUtil.i("Delete useless update file");
					for (File f : files) {
						f.delete();
					}
				}
			}
		}
	}
	
	public interface PatchListener {
		void onSuccess(String apk);
		void onFailed(String msg);
	}
}
