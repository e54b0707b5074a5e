/*
 * Handles apks for which CommentHandler reports a comment. Their source MD5 is computed with that
 * comment excluded, and on update the old apk's comment is copied onto the new apk.
 */
package com.lanvelor.fnsdk.core.update.match;

import com.lanvelor.fnsdk.core.CommentHandler;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.update.util.Md5Utils;

import java.io.File;
import java.io.IOException;

public class YdSmartUpdateMatch implements ISmartUpdateMatch {

    @Override
    public int apkType() {
        return TYPE_YD;
    }

    @Override
    public String getSrcApkMd5(String oldApk, String defaultMd5) {
        int skipBytes = (int) CommentHandler.getCommentLength(new File(oldApk));
        String md5;
        // A zero length means there is no comment to skip, so the caller's default MD5 is kept.
        if (skipBytes == 0) {
            md5 = defaultMd5;
        } else {
            // Md5Utils hashes the file with the trailing comment and its length field replaced,
            // and it returns null if reading fails.
            md5 = Md5Utils.md5(new File(oldApk), skipBytes);
        }
        return md5;
    }

    @Override
    public String getPatchApk(String oldApk) {
        return oldApk;
    }

    @Override
    public boolean processChannel(String oldApk, String newApk, boolean isUpdate) {
        // When not updating there is nothing to copy, so success is reported at once.
        if (!isUpdate) {
            return true;
        }
        try {
            LogUtil.i("Update comment");
            byte[] comment = CommentHandler.readComment(new File(oldApk));
            // A null comment becomes an empty array, so updateComment is still called, with an
            // empty comment.
            if (comment == null) {
                comment = new byte[0];
            }

            CommentHandler.updateComment(new File(newApk), comment);
        } catch (IOException e) {
            e.printStackTrace();
            // Read and write failures are printed and reported to the caller as false.
            return false;
        }
        return true;
    }

}
