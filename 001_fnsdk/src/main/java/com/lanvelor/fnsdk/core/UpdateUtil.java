/*
 * Static helpers for installing a downloaded APK and for the update screens around it: size and
 * time formatting, version comparison, network and storage checks, and opening QQ chats or web
 * pages. installApk is the entry point for installation. It checks that the file exists and stores
 * weak references to the context and file. For APKs inside the app's cache directory it first runs
 * chmod through exec. It then starts the system installer via startInstallIntent, which calls
 * showInstallFailure when launching throws. The other helpers do not touch the two weak-reference
 * fields.
 */
package com.lanvelor.fnsdk.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateUtil {
    
    /**
     * Weak references, so these static fields do not keep the Context or File alive after
     * installApk returns.
     */
    private static  WeakReference<Context> contextRef;
    
      
    private static WeakReference<File> fileRef;
    
    public static void installApk(Context context, String fileName) {
        
        if (context == null) {
            LogUtil.e("Context is null!");
            return;
        }
    
        // String concatenation turns a null fileName into the text null, so the File constructor
        // does not throw on a null name.
        File fileInstall = new File(fileName + "");
        if (!fileInstall.exists()) {
            LogUtil.e("installApk err: not found " + fileName);
            return;
        }
        
        contextRef = new WeakReference<Context>(context);
        fileRef = new WeakReference<File>(fileInstall);
        
        // Only APKs whose path starts with the app's private cache directory get the chmod step.
        // Files in other locations go straight to the installer.
        String dir = context.getCacheDir().getAbsolutePath();
        if(fileName.startsWith(dir)) {//cache目录下的安装包，需要先修改权限才能安装
            LogUtil.i("install cacheDir apk");
            String cmd = "chmod";
            String per = "604";
            // Mode 604 gives the owner read and write, the group nothing and others read, so the
            // separate installer process can read the file. exec's combined output is only logged,
            // and a chmod failure does not stop the install.
            String[] exec = new String[]{cmd,per,fileName};
            String s = exec(exec);
            LogUtil.i("chmod ret=" + s);
        }
        
        startInstallIntent(context, fileName);
    }
    
    private static void startInstallIntent(Context context, String fileName){
        File file = new File(fileName);
        Intent intent = null;
        try {
            // API 14 and later use the dedicated install action. Older releases use a plain view
            // intent carrying the APK MIME type.
            if (Build.VERSION.SDK_INT >= 14) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
            }

            Uri apkuri;
            if (Build.VERSION.SDK_INT >= 24) {
                // Installing an empty VmPolicy replaces the process-wide StrictMode VM policy,
                // which also clears its file-URI exposure check.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build()); //* add for android n
    			// From API 24 a content URI with the authority <package>.fileprovider is used, and
    			// the read-permission flag below lets the installer open it.
    			apkuri = FNFileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkuri = Uri.parse("file://" + file.toString());
            }
            // NEW_TASK is needed because the context may not be an Activity; starting an activity
            // from a non-Activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
            // Any exception here, including ActivityNotFoundException when nothing handles the
            // intent, goes to the catch block and the manual-install toast.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            
            //打开安装失败
            showInstallFailure(context, fileName);
        }
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i("UpdateUtil --> requestCode="+requestCode + "resultCode=" + resultCode);
    }
    
    /**
     * Runs the command directly without a shell and returns stderr, then a newline, then stdout as
     * one string. The result stays empty if the process cannot start or reading fails, because it
     * is assigned only after both streams are read.
     */
    public static String exec(String[] command) {
        String result = "";

        InputStream stdin = null;
        InputStream stderr = null;

        ProcessBuilder builder = new ProcessBuilder(command);
        Process proc = null;
        try {
            int status = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            proc = builder.start();
            
            int i = 0;
            stderr = proc.getErrorStream();
            while ((i = stderr.read()) != -1) {
                baos.write(i);
            }
            // The newline separates the stderr text from the stdout text, so a process that
            // started and was read successfully never yields an empty result.
            baos.write('\n');

            i = 0;
            stdin = proc.getInputStream();
            while ((i = stdin.read()) != -1) {
                baos.write(i);
            }
            byte[] data = baos.toByteArray();
            result = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stderr != null) {
                    stderr.close();
                }
                if (stdin != null) {
                    stdin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proc != null) {
                proc.destroy();
            }
        }
        
        return result;
    }

    private static void showInstallFailure(Context context, String fileName) {
        // When storage is mounted, the external storage root is stripped from the path so the
        // toast shows the location relative to the SD card; a path elsewhere is shown in full. No
        // toast appears when storage is mounted but fileName is empty.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if(!TextUtils.isEmpty(fileName)){
                fileName = fileName.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
                
                Toast.makeText(context, "打开安装失败。您可以到SD卡目录下:\n"+fileName+" 安装新版游戏包~", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "打开安装失败。您可以咨询客服，或到官网上下载新版游戏包~", Toast.LENGTH_LONG).show();
        }
    }
    
    public static String getStringSize(long size) {
        return getStringSize(size, true);
    }
    
    public static String getStringSize(long size, boolean hasSuffix) {
        // Truncates to whole KB first and keeps the count in an int. Tracing it: 800 bytes gives 0
        // KB, so the text is "800B". 1,536 bytes gives "1KB". 1,048,576 bytes gives exactly 1024
        // KB, which is not above 1024, so "1024KB". 2,097,152 bytes gives 2048 KB, so "2.00MB".
        // Without a suffix, the KB case keeps the bare number, for example "512".
        int file_size = (int) (size/1024); //KB
        String sizeText = file_size + "";

        if (file_size > 1024) {
            float sizeMb = file_size/(float)1024;
            if(hasSuffix) {
                sizeText = String.format("%.2fMB", sizeMb);
            } else {
                sizeText = String.format("%.2f", sizeMb);
            }
        }
        else if (file_size > 0) {   
            if(hasSuffix) {
                sizeText = file_size + "KB";
            }
        }
        else {
            if(hasSuffix) {
                sizeText = size + "B";
            } else {
                sizeText = size + "";
            }
        }
        
        return sizeText;
    }
    
    /**
     * 获取以MB计的大小数字,不带单位
     */
    public static String getStringSizeKBNoUnit(long size) {
        String sizeText = "0.00";
        // Always MB with two decimals: 1,572,864 bytes becomes 1536 KB and then "1.50". Anything
        // under 1 KB gives "0.00". String.format follows the default locale, so the decimal
        // separator can differ by device.
        int file_size = (int) (size / 1024);
        
        float sizeValue = file_size/(float)1024;
        sizeText = String.format("%.2f", sizeValue);
        return sizeText;
    }
    
    public static String getStringTime(long time) {
        int time_seconds = (int) (time / 1000);
        
        // Builds "00:00:<seconds>" and relies on SimpleDateFormat's default lenient parsing to
        // carry extra seconds into minutes and hours: 3,725,000 ms is 3725 s, which gives
        // "01:02:05". Only HH is printed, so 25 hours wraps to "01:00:00".
        String format_hour = "00:00:" + time_seconds;
        SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        try {
            date = simpleDate.parse(format_hour);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        String strTime = simpleDate.format(date);
        return strTime;
    }
    
    /**
     * 获取剩余的时间，格式为HH:mm:ss
     */
    public static String getTimeLeftStr(long time) {
        int totalSecond = (int) (time / 1000);
        
        // Same lenient-parse conversion as getStringTime, so 61,000 ms gives "00:01:01".
        String format_hour = "00:00:" + totalSecond;
        SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        try {
            date = simpleDate.parse(format_hour);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        String strTime = simpleDate.format(date);
        return strTime;
    }
    
    public static android.app.AlertDialog.Builder getAlertDialogBuilder(final Context context){
        
        android.app.AlertDialog.Builder builder = null;

        // The themed path is tried only from Honeycomb (API 11); earlier releases always get the
        // plain Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {

                // Finds the nested AlertDialog class whose name ends in Builder and calls its
                // (Context, int) constructor. Any reflection failure leaves builder null, so the
                // single-argument Builder below is used instead.
                Class<?>[] tmpClasses = android.app.AlertDialog.class.getDeclaredClasses();
                for (Class<?> clz : tmpClasses) {
                    if (clz.getName().endsWith("Builder")) {
                        @SuppressWarnings("unchecked")
                        Constructor<AlertDialog.Builder> ctor = (Constructor<android.app.AlertDialog.Builder>) clz
                                .getConstructor(new Class[]{Context.class, int.class});

                        builder = ctor.newInstance(new Object[]{context, 5});//AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
                        break;
                    }
                }
            
            } catch (Exception e) {
                builder = null;
            }
        }


        if (builder == null) {
            builder = new android.app.AlertDialog.Builder(context);
        }
        
        return builder;
    }
    
    /*
     * 比较两个版本号 str1比str2大返回正数，相等返回0，小返回负数
     */
    public static int cmpVersion(String str1, String str2) {
        // A null version sorts below any non-null one, and two nulls compare equal.
        if (str1 == null && str2 == null) {
            return 0;
        }
        if (str1 != null && str2 == null) {
            return 1;
        }
        if (str1 == null && str2 != null) {
            return -1;
        }

        // Segments are compared pairwise up to the shorter length. Both sides are compared as
        // integers when they parse, otherwise with String.compareTo: "1.10" vs "1.9" gives 10 - 9
        // = 1, and "1.a" vs "1.b" gives -1. The value is a difference, so only its sign is
        // meaningful. If all shared segments are equal, the version with more segments is larger:
        // "1.0" vs "1.0.0" gives -1.
        String[] listDot1 = str1.split("\\.");
        String[] listDot2 = str2.split("\\.");
        int lenDot1 = listDot1.length;
        int lenDot2 = listDot2.length;
        int len = (lenDot1 < lenDot2) ? lenDot1 : lenDot2;
        int diff = 0;
        for (int i = 0; i < len; i++) {
            try {
                diff = Integer.valueOf(listDot1[i]) - Integer.valueOf(listDot2[i]);
            } catch (NumberFormatException e) {
                diff = listDot1[i].compareTo(listDot2[i]);
            }
            if (diff != 0) {
                break;
            }
        }
        if (listDot1.length != listDot2.length && diff == 0) {
            diff = listDot1.length < listDot2.length ? -1 : 1;
        }

        return diff;
    }
    
    public static boolean isWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            // True only for an active, connected Wi-Fi network. Any throwable, such as a
            // SecurityException from a missing permission, gives false.
            if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected()) {
                return true;
            } else {
                return false;
            }

        } catch (Throwable e) {

        }
        return false;
    }
    
    public static boolean checkSD(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        // Returns false when storage is not mounted or the write permission is not granted.
        // Returns true if the permission check itself throws, including errors such as a missing
        // class.
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } catch (Throwable e) {
        }

        return true;
    }
    
    public static void openDefaultQQ(Activity act) {
        String url = "mqqwpa://im/chat?chat_type=crm&uin=800000000&version=1&src_type=web&web_src=http:://wpa.b.qq.com";

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            act.startActivity(intent);
            Toast.makeText(act.getApplicationContext(), "正在为您打开QQ客服", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(act.getApplicationContext(), "请先安装手机QQ客户端，才能在QQ与客服聊天哦~", Toast.LENGTH_LONG).show();
            }

            e.printStackTrace();
        }
    }
    
    public static void openOcsQQ(Activity act, String qqNum) {
        // qqNum goes into the URI exactly as given. newOpenOcsQQ checks that it is all digits
        // before calling here, so direct callers must check it themselves.
        String url = "mqqwpa://im/chat?chat_type=wpa&uin="+qqNum+"&version=1";

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            act.startActivity(intent);
            Toast.makeText(act.getApplicationContext(), "正在为您打开QQ客服", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

            // Only ActivityNotFoundException, meaning no installed app handles the QQ chat URI,
            // produces a message for the user. Other failures are only printed.
            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(act.getApplicationContext(), "请先安装手机QQ客户端，才能在QQ与客服聊天哦~", Toast.LENGTH_LONG).show();
            }

            e.printStackTrace();
        }
    }
    
    public static void newOpenOcsQQ(Activity act, String qqNum) {
        // An empty, null or non-numeric number falls back to openDefaultQQ: "12345" goes to
        // openOcsQQ, while "12a45" or null goes to the default chat.
        if (TextUtils.isEmpty(qqNum) || !TextUtils.isDigitsOnly(qqNum)) {
            openDefaultQQ(act);
        } else {
            openOcsQQ(act, qqNum);
        }
    }
    
    /**
     * 打开网站
     */
    public static boolean openUrl(Activity act, String httpUrl) {
        // Any URL beginning with http, which includes https, is opened by whatever app handles
        // ACTION_VIEW. false means the URL was rejected or no activity could be started.
        if (!TextUtils.isEmpty(httpUrl) && httpUrl.startsWith("http")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri url = Uri.parse(httpUrl);
                intent.setData(url);
                act.startActivity(intent);
                
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * 判断SD卡空间是否足够
     * @param needBytes 需要的字节数
     * @return true表示足够
     */
    public static boolean isSDStorageEnough(long needBytes) {
        long available =  getSDStorageAvailable();
        
        // Unmounted storage reports -1, which is never greater than a non-negative need, so it
        // counts as not enough. A need exactly equal to the free space also counts as not enough.
        if(available > needBytes) {
            return true;
        }
        
        return false;
    }
    
    //获取SD卡可用空间（字节）, return -1 无法获取
    public static long getSDStorageAvailable() {
        File path = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {    
            path = Environment.getExternalStorageDirectory();
            
            StatFs stat = new StatFs(path.getPath()); //获取指定文件对应的存储空间的状态，如可用空间、块大小 
            long blockSize = stat.getBlockSize(); 
            long availableBlocks = stat.getAvailableBlocks(); 
            
            // Both counts are already long, so the product does not overflow int: 4096-byte blocks
            // times 1,000,000 free blocks gives 4,096,000,000 bytes.
            long availableSpare = availableBlocks*blockSize;
            return availableSpare;
        }
        
        return -1;
    }
}
