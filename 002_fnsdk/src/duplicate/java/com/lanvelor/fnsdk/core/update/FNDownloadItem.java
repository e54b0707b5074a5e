/*
 * Parses a JSON update descriptor into fields with fallbacks, rewrites the description's line
 * breaks as <br/>, and packs the values plus the item itself into an SsjjFNParams that
 * FNUpdateManager later reads back under PARAM_KEY_ITEM. When the download URL passes
 * isValidDownloadUrl, the constructor also prunes week-old .apk and .temp files in Download_Game
 * on external storage and fixes apkPath and tempPath there. Later calls then check, size and
 * delete those same two files.
 */
package com.lanvelor.fnsdk.core.update;

import android.os.Environment;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.UpdateUtil;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONObject;

public class FNDownloadItem {
	
	/**
	 * Key under which the constructor stores this object in params; FNUpdateManager reads it back
	 * with getObj to get the item.
	 */
	public static String PARAM_KEY_ITEM = "item"; 
	
	SsjjFNParams params ;
	
    String downloadUrl ="" ;
    String updateDesc ="" ;
    String sign ="" ;
    /**
     * A missing field keeps "1", which showExitDialog treats as forced.
     */
    String forceUpdate ="1"; // 是否强制更新（1：强制，0：非强制）;
    /**
     * The default "0" is one of the values hasNewVersion rejects, so an item whose version is
     * absent or failed to parse reports no update.
     */
    String versionName = "0";
    /**
     * Both paths stay empty unless the URL is valid, and isApkExists and isTempExists then return
     * false.
     */
    String apkPath ="";
	String tempPath="";
	String packageSize ="";          // 包大小 单位:byte
	String btnText="";
	String jumpLink="";

	@Override
	public String toString() {
		return versionName;
	}
	
    public FNDownloadItem(String content) {
        try {
            // If parsing throws, fields not yet assigned keep their declared defaults and
            // construction continues with them.
            JSONObject jsonObject = new JSONObject(content);
            this.versionName = jsonObject.has("versionName") ? jsonObject.getString("versionName") : "0";
            this.downloadUrl = jsonObject.has("downloadUrl") ? jsonObject.getString("downloadUrl") : "";
            this.forceUpdate = jsonObject.has("forceUpdate") ? jsonObject.getString("forceUpdate") : "1";
            this.updateDesc = jsonObject.has("updateDesc") ? jsonObject.getString("updateDesc") : "";
            this.sign = jsonObject.has("sign") ? jsonObject.getString("sign") : "";
            this.packageSize = jsonObject.has("packageSize") ? jsonObject.getString("packageSize") : "";
            this.btnText = jsonObject.has("btn_text") ? jsonObject.getString("btn_text") : "";
            this.jumpLink = jsonObject.has("jump_link") ? jsonObject.getString("jump_link") : "";
        } catch (Exception e) {
            LogUtil.e("getUpdateInfo err: " + e.getMessage());
            LogUtil.e(content + "");
        }

        if (TextUtils.isEmpty(updateDesc)) {
            this.updateDesc = "发现新版本";
        } else {
            // Order matters: "a<br />\nb" becomes "a<br/>\nb", then "a<br/>b", and only the
            // remaining bare newlines turn into <br/>, so one break never becomes two.
            this.updateDesc = updateDesc.replace("<br />", "<br/>");
            this.updateDesc = updateDesc.replace("<br/>\n", "<br/>");
            this.updateDesc = updateDesc.replace("\n", "<br/>");
        }
        
        params = new SsjjFNParams();
        params.add("version", versionName);
        params.add("url",downloadUrl);
        params.add("force",forceUpdate);
        params.add("desc",updateDesc);
        params.add("btn_text",btnText);
        params.add("btnJumpLink",jumpLink);
        
        // The item itself travels in params so the update check callback can hand it to
        // FNUpdateManager.
        params.addObj(PARAM_KEY_ITEM, this);
                    
        if(isValidDownloadUrl()){
            String apkDir = Environment.getExternalStorageDirectory() + "/Download_Game";
            File apkDirFile = new File(apkDir);
            if (!apkDirFile.exists()) {
                apkDirFile.mkdirs();
            }

            // 清理掉文件夹内过期文件，一周清理一次
            cleanExpiredFiles(apkDirFile);

            // The same URL always gives the same name, <pkg>_<md5 of URL>.apk, so a download
            // finished in an earlier run is found again; the partial file is that name plus
            // ".temp".
            apkPath = apkDir + "/" + buildFileName(downloadUrl)
            + ".apk";
            tempPath = apkPath + ".temp";
        }
    }
	
    void deleteFiles(){
        File file = new File(apkPath);
        if(file.exists())
            file.delete();
        
        file = new File(tempPath);
        if(file.exists())
            file.delete();
    }
    
	String buildFileName(String url){
		String pkg ="";
		pkg = SsjjFNLogManager.getInstance().getPkgName();
		// The name is the package name from the log manager, an underscore, then the MD5 of the
		// full URL.
		return pkg+"_"+SsjjFNUtility.md5(url);
	}
	
    // 清理掉文件夹内过期文件，一周清理一次
    void cleanExpiredFiles(File dir) {
        File[] filelist = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename != null && (filename.toLowerCase().endsWith(".apk") || filename.toLowerCase().endsWith(".temp"))) {
                    return true;
                }
                return false;
            }
        });
        if (filelist != null) {
            long now = System.currentTimeMillis();
            // 7*24*3600*1000L = 604,800,000 ms; the trailing L makes the final multiplication
            // long.
            final long MillisecondsOfWeek = 7 * 24 * 3600 * 1000L;
            for (File file : filelist) {
                // Only .apk and .temp files reach this loop; any one untouched for more than a
                // week is removed each time an item with a valid URL is built.
                if (now - file.lastModified() > MillisecondsOfWeek) {
                    file.delete();
                }
            }
        }
    }
    
    boolean isApkExists(){
        if(apkPath != null && apkPath.trim().length() >0)
            return new File(apkPath).exists();
        
        return false;
    }
    
    boolean isTempExists(){
        if(tempPath != null && tempPath.trim().length() >0)
            return new File(tempPath).exists();
        
        return false;
    }
    
    boolean isValidDownloadUrl(){
        if (downloadUrl != null && downloadUrl.trim().length() > 0 && downloadUrl.toLowerCase().startsWith("http") && downloadUrl.toLowerCase().contains(".apk")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 判断远程版本是否比本地版本新
     * 
     * @return true：远程版本合法且高于本地版本
     */
    boolean hasNewVersion() {
        // 远程版本不合法
        if(versionName ==null ||versionName.trim().length()==0 ||"0".equalsIgnoreCase(versionName)
           || "0.0".equalsIgnoreCase(versionName)|| "0.0.0".equalsIgnoreCase(versionName) 
           ||"0.0.0.0".equalsIgnoreCase(versionName) ||"0.0.0.0.0".equalsIgnoreCase(versionName)){
            return false;
        }
        
        // Only a strictly positive cmpVersion result counts as newer, so an equal remote version
        // gives false.
        String local = SsjjFNLogManager.getInstance().getAppVersion();
        
        // 远程版本高于本地版本
        if (UpdateUtil.cmpVersion(versionName, local) > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    long getRemainingSize() {
        // An empty packageSize yields 0 remaining bytes.
        if (TextUtils.isEmpty(packageSize)) {
            return 0;
        } else {
            // Bytes still to fetch are packageSize minus the partial file's length: 1000 with a
            // 400-byte .temp gives 600, and 1000 with no .temp gives 1000.
            return Long.valueOf(packageSize) - (new File(tempPath).exists() ? new File(tempPath).length() : 0);
        }
    }
}
