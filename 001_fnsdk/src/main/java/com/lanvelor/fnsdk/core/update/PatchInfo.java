/*
 * Holds one patch description parsed from JSON: the patch URL, md5 and size, plus the md5, size
 * and version of the base apk and the patched apk. Only when patchUrl starts with http and both
 * versions are dotted digit strings does it build two save paths in the update directory. These
 * are named from the package, the new version and the md5 of patchUrl, ending in .p and .apk. The
 * download-state methods compare the .p file's length with patchSize, and compareTo orders patches
 * by new version.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.SsjjFNUtility;

import java.io.File;

import org.json.JSONObject;

public class PatchInfo implements Comparable<PatchInfo>{
	
	public String patchMd5;		//补丁文件md5
	public long patchSize;		//补丁大小
	public String patchUrl;		//补丁下载地址
	public String oldMd5;		//基准包md5
	public long oldSize;		//基准包大小
	public String oldVer;		//基准包versionname
	public String newMd5;		//打补丁后的apk文件md5
	public long newSize;		//打补丁后的apk文件字节数
	public String newVer;		//打补丁后的apk文件versionname
	public String patchSavePath;	//补丁下载保存路径
	public String apkSavePath;	//合并补丁后的apk路径
	
	public PatchInfo(Context context,JSONObject patchJson){
		this.patchMd5 	= getJsonString(patchJson, "patch_md5", "");
		// Sizes arrive as strings. Missing or non-digit values become 0.
		this.patchSize 	= parseSize(getJsonString(patchJson, "patch_size", "0"));
		this.patchUrl 	= getJsonString(patchJson, "patch_url", "");
		this.oldMd5 	= getJsonString(patchJson, "old_md5", "");
		this.oldSize 	= parseSize(getJsonString(patchJson, "old_size", "0"));
		this.oldVer 	= getJsonString(patchJson, "old_ver", "");
		this.newMd5 	= getJsonString(patchJson, "new_md5", "");
		this.newSize 	= parseSize(getJsonString(patchJson, "new_size", "0"));
		this.newVer 	= getJsonString(patchJson, "new_ver", "");
		
		// An invalid entry leaves both save paths null, so getDownloadSize reports 0 for it.
		if(isValid()){
			String savePathBase = FNSmartUpdateMgr.getInstance().getSaveDir(context, false);
			
			// The md5 of the URL in the name gives different patches for the same version distinct
			// files.
			this.patchSavePath = savePathBase + File.separator 
					+ context.getPackageName()+"_"+newVer+"_"+SsjjFNUtility.md5(patchUrl) + ".p";
			
			this.apkSavePath = savePathBase + File.separator 
					+ context.getPackageName()+"_"+newVer+"_"+SsjjFNUtility.md5(patchUrl) + ".apk";
		}
	}
	
	public boolean isValid(){
		// startsWith is case-sensitive here, and https URLs also pass the check.
		if(TextUtils.isEmpty(patchUrl) || !patchUrl.startsWith("http") ||
				!isVersionValid(newVer) || !isVersionValid(oldVer)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * A missing file counts as 0 bytes, so it is incomplete whenever patchSize > 0. A file longer
	 * than patchSize is neither incomplete nor finished.
	 */
	public boolean isDownloadIncomplete(){
		if(getDownloadSize() < patchSize)
			return true;
		
		return false;
	}
	
	public boolean hasDownloadedFinish(){
		if(getDownloadSize() == patchSize)
			return true;
		
		return false;
	}
	
	public long getDownloadSize(){
		if(TextUtils.isEmpty(patchSavePath))
			return 0;
		
		File f = new File(patchSavePath);
		if(!f.exists())
			return 0;
		
		return f.length();
	}
	
	public void deleteCache(){
		File dip = new File(patchSavePath);
		if(dip.exists()){
			dip.delete();
		}
		
		File api = new File(apkSavePath);
		if(api.exists()){
			api.delete();
		}
	}
	
	/**
	 * A present key is read with optString, so a numeric JSON value comes back as text. A missing
	 * key gets the default.
	 */
	private String getJsonString(JSONObject json,String key,String defaultValue){
		String result = defaultValue;
		if(json.has(key))
			result = json.optString(key);
		return result;
	}
	
	private long parseSize(String s){
		long result = 0;
		// isDigitsOnly rejects signs and decimal points, so "-1" or "12.5" yields 0.
		if(!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)){
			return Long.parseLong(s);
		}
		return result;
	}
	
	@Override
	public int compareTo(PatchInfo another) {
		return compareVersions(this.newVer, another.newVer);
	}
	
	/**
	 * Null and non-numeric versions sort below valid ones. Valid versions are compared part by
	 * part as numbers, and if all shared parts are equal the longer version is greater. Example:
	 * 1.10 vs 1.9 gives 10-9=1, and 1.2 vs 1.2.0 gives -1.
	 */
	private int compareVersions(String version1, String version2) {
	    if (version1 == null && version2 == null) {
	      return 0;
	    } else if (version1 != null && version2 == null) {
	      return 1;
	    } else if (version1 == null && version2 != null) {
	      return -1;
	    }
	    boolean isValid1 = isVersionValid(version1);
	    boolean isValid2 = isVersionValid(version2);
	    if (!isValid1 && !isValid2) {
	      return 0;
	    } else if (isValid1 && !isValid2) {
	      return 1;
	    } else if (!isValid1 && isValid2) {
	      return -1;
	    } else {
	      String[] versionArr1 = version1.split("\\.");
	      String[] versionArr2 = version2.split("\\.");
	      int idx = 0;
	      int minLength = Math.min(versionArr1.length, versionArr2.length);
	      int diff = 0;
	      while ((idx < minLength)
	          && ((diff = Integer.parseInt(versionArr1[idx]) - Integer.parseInt(versionArr2[idx])) == 0)) {
	        ++idx;
	      }
	      diff = (diff != 0) ? diff : versionArr1.length - versionArr2.length;
	      return diff;
	    }
	}
	
	/**
	 * A version is valid only if it is not blank and each dot-separated part contains only digits.
	 */
	private boolean isVersionValid(String version) {
	    if (version == null || version.trim().length() == 0) {
	      return false;
	    }
	    String[] versionArr = null;
	    versionArr = version.split("\\.");
	    if (versionArr == null)
	      return false;
	    for (String s : versionArr) {
	      if (!TextUtils.isDigitsOnly(s)) {
	        return false;
	      }
	    }
	    return true;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(formatField("patchMd5",this.patchMd5));
		sb.append(formatField("patchSize",this.patchSize));
		sb.append(formatField("patchUrl",this.patchUrl));
		sb.append(formatField("oldMd5",this.oldMd5));
		sb.append(formatField("oldSize",this.oldSize));
		sb.append(formatField("oldVer",this.oldVer));
		sb.append(formatField("newMd5",this.newMd5));
		sb.append(formatField("newSize",this.newSize));
		sb.append(formatField("newVer",this.newVer));
		sb.append(formatField("patchSavePath",this.patchSavePath));
		sb.append(formatField("apkSavePath",this.apkSavePath));
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Every value is quoted, numbers and nulls included, and nothing is escaped.
	 */
	private String formatField(String key,Object value){
        return "\"" + key + "\":" + "\""+value+"\"";
    }
}
