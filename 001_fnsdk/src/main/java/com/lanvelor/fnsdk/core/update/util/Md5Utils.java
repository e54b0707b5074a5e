/*
 * Computes the MD5 of a file as a hex string. It can hash the file as if its last skipBytes bytes,
 * plus the two bytes before them, were replaced by the two bytes DigitUtils gives for a zero
 * short.
 */
package com.lanvelor.fnsdk.core.update.util;

import com.lanvelor.fnsdk.core.util.DigitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    public static String md5(File oldFile) {
        // A skip of zero hashes every byte of the file.
        return md5(oldFile, 0);
    }

    public static String md5(File oldFile, int skipBytes) {
        InputStream fis = null;
        String value = null;
        try {
            long total = 0;
            // The cut point is oldLength - skipBytes - 2, taken from the length read before the
            // stream opens.
            long oldLength = oldFile.length();

            fis = new FileInputStream(oldFile);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            // Example: a 10000-byte file with skipBytes 100 cuts at 9898. The first read of 8192
            // bytes is hashed whole. The second read brings total to 10000, so 1808 - 102 = 1706
            // more bytes are hashed, 9898 in all, followed by the two replacement bytes.
            while ((len = fis.read(buf)) != -1) {
                total += len;
                // Fires on the read that reaches the comment length field; nothing after it is read.
                if (skipBytes != 0 && total > oldLength - skipBytes - 2) {
                    // hash up to the comment length field, treat the length as zero and stop
                    md.update(buf, 0, len - (int) (total - (oldLength - skipBytes - 2)));
                    md.update(DigitUtils.short2Byte((short) 0), 0, 2);
                    break;
                } else {
                    md.update(buf, 0, len);
                }
            }
            value = DigitUtils.byte2Hex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns null when the file can't be opened or read or MD5 is unavailable, since
        // exceptions are only printed.
        return value;
    }
}
