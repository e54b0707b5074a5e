/*
 * Parses one update record from JSON into an upgrade that is fulfilled either by a whole APK or by
 * patches (smart update). The constructor reads the fields, prepares the APK cache path, chooses
 * between patch and full mode, and normalizes the description. Most getters then answer for
 * whichever mode smartUpdate selects, so path, MD5, version, URL, sizes, validity and cache
 * cleanup switch together. setPatchMode can flip the mode after construction. A parse failure is
 * logged and leaves the remaining fields at their defaults.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.update.util.Md5Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNDownloadItem {

	private String downloadUrl = "";
	private String updateDesc = "";
	private String sign = "";
	/**
	 * A missing forceUpdate defaults to "1", which isForceUpdate treats as forced.
	 */
	private String forceUpdate = "1";
	/**
	 * The default "0" makes hasNewVersion return false.
	 */
	private String versionName = "0";
	private String packageSize = "";

	private String apkSavePath = "";
	private String tempSavePath = "";

	String btnText = "";
	String jumpLink = "";
	String btnType = "";
	String btnVal = "";// 非空时覆盖 jump_link
	boolean channelFlag = true; // channel_type 为 "1" 时为 true

	public static final String PARAM_KEY_ITEM = "item";

	@Override
	public String toString() {
		return versionName;
	}

	public FNDownloadItem(Context context, String json) {
		try {
			JSONObject obj = new JSONObject(json);

			this.versionName = (obj.has("versionName") ? obj.getString("versionName") : "0");
			this.downloadUrl = (obj.has("downloadUrl") ? obj.getString("downloadUrl") : "");
			this.forceUpdate = (obj.has("forceUpdate") ? obj.getString("forceUpdate") : "1");
			this.updateDesc = (obj.has("updateDesc") ? obj.getString("updateDesc") : "");
			this.sign = (obj.has("sign") ? obj.getString("sign") : "");
			this.packageSize = (obj.has("packageSize") ? obj.getString("packageSize") : "");

			this.btnText = (obj.has("btn_text") ? obj.getString("btn_text") : "");
			this.btnType = (obj.has("btn_type") ? obj.getString("btn_type") : "");
			this.jumpLink = (obj.has("jump_link") ? obj.getString("jump_link") : "");
			this.btnVal = (obj.has("btn_val") ? obj.getString("btn_val") : "");
			if (!TextUtils.isEmpty(btnVal)) {
				jumpLink = btnVal;
			}
			boolean channelFlag = (obj.has("channel_type") ? obj.getString("channel_type") : "").equals("1");
			this.channelFlag = channelFlag;

			boolean hasPatch = false;
			// This local flag is true whenever the key exists, even for an empty array; hasPatch()
			// instead checks the parsed list.
			if (obj.has("patch")) {
				hasPatch = true;
				patches = parsePatches(context, obj.getJSONArray("patch"));
			}

			// 整包下载路径
			if (isApkUrlValid()) {
				// The cache directory is pruned even when external storage is chosen next, so old
				// files go from both places.
				String saveDir = context.getCacheDir().getAbsolutePath();
				cleanOldFiles(saveDir);
				// 外部
				if (UpdateUtil.checkSD(context)) {
					saveDir = Environment.getExternalStorageDirectory() + "/Download_Game";
					cleanOldFiles(saveDir);
				}

				LogUtil.i("download saveDir: " + saveDir);
				File dirFile = new File(saveDir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}

				// The name joins the package name, the MD5 of the URL and the raw APK MD5 from
				// FNSmartUpdateMgr, as pkg_urlmd5_rawmd5.apk; the package prefix is what
				// cleanOldFiles matches.
				apkSavePath = saveDir + "/" + buildFileName(downloadUrl)+"_"+FNSmartUpdateMgr.getInstance().getRawApkMd5() + ".apk";
				// Partial downloads go to this path; while it exists, the full download counts as
				// in progress.
				tempSavePath = apkSavePath + ".temp";
			}

			// Patch mode needs all four checks to pass, in this order; hasPatch() runs before
			// arePatchesValid, which iterates the list.
			smartUpdate = initSmartUpdate() && hasPatch() && arePatchesValid()	&& isPatchSizeAcceptable();
			if (smartUpdate) {
				// Sorted by PatchInfo's natural order; the last element is then taken as the final
				// patch, whose output path and newMd5 describe the result.
				Collections.sort(patches);
				PatchInfo lastPatchInfo = patches.get(patches.size() - 1);
				// String.replace removes every ".apk" in the path, not only the suffix.
				String oldPath = lastPatchInfo.apkSavePath.replace(".apk", "");

				patchSavePath = oldPath+"_"+FNSmartUpdateMgr.getInstance().getRawApkMd5() + ".apk";
				patchMd5 = lastPatchInfo.newMd5;

			}

			// 切换模式
			if (smartUpdate) {
				// A complete, MD5-verified full APK already on disk wins over patching.
				if (isApkValid(true)) {
					smartUpdate = false;
				}
			} else {
				if (hasPatch && isPatchValid(true)) {
					smartUpdate = true;
				}
			}

		} catch (Exception e) {
			// Fields assigned before the failing call keep their parsed values; the rest keep
			// their defaults.
			LogUtil.e("getUpdateInfo err: " + e.getMessage());
			LogUtil.e(json+"");
		}

		// An empty description gets a default text; otherwise line breaks are unified into <br/>.
		// Example: "a\nb<br />\nc" becomes "a\nb<br/>\nc", then "a\nb<br/>c", then
		// "a<br/>b<br/>c"; collapsing "<br/>\n" first keeps a break from being doubled.
		if (TextUtils.isEmpty(updateDesc)) {
			updateDesc = "发现新版本";
		} else {
			String desc = this.updateDesc;
			desc = desc.replace("<br />", "<br/>");
			desc = desc.replace("<br/>\n", "<br/>");
			desc = desc.replace("\n", "<br/>");
			this.updateDesc = desc;
		}
	}

	/* ---------------------------------------------- 增量升级 start ---------------------------------------------*/
	private List<PatchInfo> patches;
	private boolean smartUpdate = false;
	private String patchSavePath = "";
	private String patchMd5 = "";

	boolean isPatchMode() {
		return smartUpdate;
	}

	void setPatchMode(int patchMode){
		// Only 1 selects patch mode; any other value selects the full APK.
		if (patchMode == 1) {
			smartUpdate = true;
		} else {
			smartUpdate = false;
		}
	}

	String getApkPath() {
		return smartUpdate ? patchSavePath : apkSavePath;
	}

	String getTempPath() {
		// Always the APK temp path, even in patch mode.
		return tempSavePath;
	}

	String getMd5() {
		// In patch mode the MD5, version and URL all come from the last patch after sorting.
		return smartUpdate ? patches.get(patches.size() - 1).newMd5 : sign;
	}

	String getVersion() {
		return smartUpdate ? patches.get(patches.size() - 1).newVer : versionName;
	}

	String getDownloadUrl() {
		return smartUpdate ? patches.get(patches.size() - 1).patchUrl : downloadUrl;
	}

	String getUpdateDesc() {
		return updateDesc;
	}

	public long getTotalSize() {
		return smartUpdate ? getPatchSize() : getApkSize();
	}

	private long getApkSize() {
		long size = 0L;
		try {
			// An empty or non-numeric packageSize gives 0.
			size = Long.parseLong(packageSize);
		} catch (Exception e) {

		}
		return size;
	}

	private long getPatchSize() {
		long size = 0L;
		for (PatchInfo patchInfo : patches) {
			try {
				size += patchInfo.patchSize;
			} catch (Exception e) {

			}
		}
		return size;
	}

	public long getDownloadSize(){
		return smartUpdate ? getRemainingPatchSize() : getRemainingApkSize();
	}

	private long getRemainingApkSize() {
		long size = 0L;
		try {
			size = Long.parseLong(packageSize);
			File file = new File(tempSavePath);
			if(file.exists()){
				// Example: packageSize "1000" and a 300-byte temp file leave 700; a larger file is
				// clamped to 0 below.
				size-=file.length();
			}
		} catch (Exception e) {

		}
		if(size<0){
			size=0;
		}
		return size;
	}

	private long getRemainingPatchSize() {
		long size = 0L;
		for (PatchInfo patchInfo : patches) {
			try {
				// Each patch adds its declared size minus what PatchInfo reports as already
				// downloaded.
				size += (patchInfo.patchSize-patchInfo.getDownloadSize());
			} catch (Exception e) {

			}
		}
		if(size<0){
			size=0;
		}
		return size;
	}

	public long getHadDownloadedSize(){
		// Patch mode sums PatchInfo's counts; full mode uses the temp file's length, or 0 when it
		// is missing.
		if (smartUpdate){
			long size = 0L;
			for (PatchInfo patchInfo : patches) {
				size+=patchInfo.getDownloadSize();
			}
			return size;
		}else{
			long size = 0L;
			File file = new File(tempSavePath);
			if(file.exists()){
				size=file.length();
			}
			return size;
		}
	}

	List<PatchInfo> getPatches() {
		return patches;
	}

	void clearCache() {
		if (smartUpdate) {
			deletePatchFiles();
		} else {
			deleteApkFiles();
		}
	}


	private void deleteApkFiles(){
		File apkFile = new File(apkSavePath);
		if (apkFile.exists()) apkFile.delete();

		File tempFile = new File(tempSavePath);
		if (tempFile.exists()) tempFile.delete();
	}

	private void deletePatchFiles(){
		if (patches != null && patches.size()>0) {
			for (PatchInfo patch : patches) {
				patch.deleteCache();
			}
		}

		if (!TextUtils.isEmpty(patchSavePath)) {
			File patchFile = new File(patchSavePath);
			if (patchFile.exists()) patchFile.delete();
		}
	}

	boolean isFileValid(boolean sign) {
		// With sign false only existence is checked; with true the file's MD5 must also match,
		// ignoring case.
		return smartUpdate ? isPatchValid(sign) : isApkValid(sign);
	}

	private boolean isApkValid(boolean sign) {
		if (apkSavePath == null || apkSavePath.trim().length() <= 0) {
			return false;
		}

		File apkFile = new File(apkSavePath);
		if (!apkFile.exists()) {
			return false;
		}

		if (!sign) {
			return true;
		}

		// Without an expected MD5, a file is never accepted when verification is requested.
		if (TextUtils.isEmpty(this.sign)) {
			return false;
		}

		String md5 = Md5Utils.md5(apkFile);
		return this.sign.equalsIgnoreCase(md5);
	}

	private boolean isPatchValid(boolean sign) {
		if (patchSavePath == null || patchSavePath.trim().length() <= 0) {
			return false;
		}

		File patchFile = new File(patchSavePath);
		if (!patchFile.exists()) {
			return false;
		}

		if (!sign) {
			return true;
		}

		if (TextUtils.isEmpty(patchMd5)) {
			return false;
		}

		String md5 = Md5Utils.md5(patchFile);
		return patchMd5.equalsIgnoreCase(md5);
	}

	boolean isDownloaded() {
		return smartUpdate ? isPatchDownloaded() : isApkDownloaded();
	}

	private boolean isApkDownloaded() {
		// Only the .temp file counts; a finished file at apkSavePath alone returns false.
		if (tempSavePath != null && tempSavePath.trim().length() > 0) {
			File temp = new File(tempSavePath);
			if (temp.exists()) {
				return true;
			}
		}

		return false;
	}

	private boolean isPatchDownloaded() {
		if (patches == null || patches.size() == 0) {
			return false;
		}

		for (PatchInfo patchInfo : patches) {
			File temp = new File(patchInfo.patchSavePath);
			// True as soon as any patch file exists but is shorter than its declared size.
			if (temp.exists() && temp.length() < patchInfo.patchSize) { // 文件存在但未下载完整
				return true;
			}
		}

		return false;
	}

	boolean hasNewVersion() {
		String currentVersion = "";
		String appVersion = "";

		// An empty version, or one made only of zeros with up to five parts, means no update.
		if (versionName == null || versionName.trim().length() == 0 || "0".equalsIgnoreCase(versionName) || "0.0".equalsIgnoreCase(versionName) || "0.0.0".equalsIgnoreCase(versionName)
				|| "0.0.0.0".equalsIgnoreCase(versionName) || "0.0.0.0.0".equalsIgnoreCase(versionName)) {
			return false;
		}

		currentVersion = versionName;
		appVersion = SsjjFNLogManager.getInstance().getAppVersion();
		// Only a positive comparison against the app version from SsjjFNLogManager counts as
		// newer.
		if (UpdateUtil.cmpVersion(currentVersion, appVersion) > 0) {
			return true;
		}

		return false;
	}

	boolean isForceUpdate() {
		return "1".equalsIgnoreCase(forceUpdate);
	}

	long getRemainingSize() {
		return smartUpdate ? getPatchRemainingSize() : getApkRemainingSize();
	}

	private long getApkRemainingSize() {
		if (TextUtils.isEmpty(packageSize)) {
			return 0L;
		}

		// Unlike getRemainingApkSize, a non-numeric size throws here and the result is not clamped
		// at zero.
		Long total = Long.valueOf(packageSize);
		Long downloaded = 0L;
		if (new File(tempSavePath).exists()) {
			downloaded = new File(tempSavePath).length();
		}

		return total - downloaded;
	}

	private long getPatchRemainingSize() {
		if (patches == null || patches.size() == 0) {
			return 0L;
		}

		Long total = 0L;
		Long downloaded = 0L;
		for (PatchInfo patch : patches) {
			// Sums declared sizes and the lengths of the patch files on disk across all patches.
			total += patch.patchSize;

			File file = new File(patch.patchSavePath);
			if (file.exists()) {
				downloaded += file.length();
			}
		}

		return total - downloaded;
	}

	private List<PatchInfo> parsePatches(Context context, JSONArray patches) {
		List<PatchInfo> infos = new ArrayList<PatchInfo>();
		// An empty array yields an empty list, so hasPatch() returns false.
		if (patches == null || patches.length() == 0) {
			return infos;
		}
		try {
			for (int i = 0; i < patches.length(); i++) {
				PatchInfo info = new PatchInfo(context, patches.getJSONObject(i));
				infos.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}

	public boolean hasPatch(){
		if(patches != null && patches.size()>0){
			return true;
		}else{
			return false;
		}
	}

	/*-------------------------------------------------- 增量升级 end ------------------------------------------------------*/

	private String buildFileName(String url) {
		return SsjjFNLogManager.getInstance().getPkgName() + "_" + SsjjFNUtility.md5(url);
	}

	private void cleanOldFiles(String saveDir) {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name != null && name.startsWith(SsjjFNLogManager.getInstance().getPkgName() + "_")) {
					return true;
				}
				return false;
			}
		};

		File dir = new File(saveDir);
		File[] files = dir.listFiles(filter);
		if (files != null) {
			long now = System.currentTimeMillis();
			// 7*24*3600*1000 = 604,800,000 ms, one week, which still fits in an int; matching
			// files older than this are deleted, including any of this item's own files.
			long lastWeek = 7 * 24 * 3600 * 1000;
			for (File file : files) {
				if (now - file.lastModified() > lastWeek) {
					file.delete();
				}
			}
		}
	}

	public boolean isValidUrl() {
		return smartUpdate ? arePatchesValid() : isApkUrlValid();
	}

	private boolean isApkUrlValid() {
		boolean valid = false;
		if (this.downloadUrl != null && this.downloadUrl.trim().length() > 0) {
			if ((downloadUrl.toLowerCase().startsWith("http")) && downloadUrl.toLowerCase().contains(".apk")) {
				valid = true;
			}
		}
		return valid;
	}

	private boolean arePatchesValid() {
		// 有一个失效，全部失效
		for (PatchInfo patchInfo : patches) {
			if (!patchInfo.isValid()) {
				return false;
			}
		}
		return true;
	}

	// 小于阀值切换到整更
	private boolean isPatchSizeAcceptable() {
		// Patch size is the sum of every patch; an empty or non-numeric packageSize makes apkSize
		// 0.
		long patchesSize = getPatchSize();
		long apkSize = getApkSize();

		long smartThreshold = getSmartThreshold(apkSize);
		// Example: a 50 MB APK has threshold 0, so patches are accepted only if their total is at
		// most 50 MB; a 200 MB APK has threshold 20 MB, allowing up to 220 MB.
		boolean acceptable = patchesSize - apkSize <= smartThreshold;
		if (!acceptable) {
			LogUtil.i("小于阀值，切换到整更，patchsSize=" + patchesSize + ", apkSize=" + apkSize);
		}

		return acceptable;
	}

	private long getSmartThreshold(long apkSize) {
		// 100 * 1024 * 1024 = 104,857,600 bytes.
		if (apkSize < 100 * 1024 * 1024) {
			return 0L;
		} else {
			return apkSize / 10; // 10%
		}
	}

	private boolean initSmartUpdate() {
		boolean hasSmartUpdateSo = false;
		try {
			// Catching Throwable also covers link errors when the native library cannot be loaded,
			// so the result is then false.
			hasSmartUpdateSo = FNUpdateJni.init();
		} catch (Throwable t) {
		}

		LogUtil.i("Has smart update so ? " + hasSmartUpdateSo);
		return hasSmartUpdateSo;
	}
}
