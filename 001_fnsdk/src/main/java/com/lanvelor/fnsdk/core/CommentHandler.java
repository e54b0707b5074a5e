/*
 * Reads and rewrites the trailing comment of a ZIP archive such as an APK. getCommentLength scans
 * backwards for the End of Central Directory record and returns the comment length stored there,
 * and every other method here builds on that length. The comment is the last cl bytes of the file,
 * and its 2-byte length field sits just before it. updateComment overwrites that field and the
 * comment in place. When the new comment is shorter, it first copies the file without its old
 * comment into a temp file, which then replaces the original.
 */
package com.lanvelor.fnsdk.core;

import com.lanvelor.fnsdk.core.util.DigitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class CommentHandler {

    /**
     * Returns 0 when opening or scanning fails, the same value as an archive with an empty
     * comment.
     */
    public static long getCommentLength(File apk) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apk, "r");
            return getCommentLength(raf.getChannel());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(raf);
        }
        return 0L;
    }

    /**
     * The EOCD record is 22 bytes with the comment after it, so a match at distance i from the
     * last possible record start means a comment of i bytes. For example, a 1000-byte file with a
     * 10-byte comment has its record at 968, which is start 978 minus 10.
     */
    public static long getCommentLength(FileChannel fc) throws IOException {
        long fileSize = fc.size();
        if (fileSize < 22) {
            throw new IOException("APK too small for ZIP End of Central Directory (EOCD) record");
        }

        // The comment length field is 16 bits, so the search never looks further back than 65535
        // bytes or past the file start.
        long maxCommentSize = Math.min(fileSize - 22, 65535L);

        long start = fileSize - 22;

        // scan backwards for the EOCD signature whose comment length matches its distance from the end
        for (int i = 0; i <= maxCommentSize; i++) {
            long offset = start - i;
            ByteBuffer eocd = ByteBuffer.allocate(4);
            fc.position(offset);
            fc.read(eocd);
            eocd.order(ByteOrder.LITTLE_ENDIAN);
            if (eocd.getInt(0) == 101010256) {
            	ByteBuffer bb = ByteBuffer.allocate(2);
				// The comment length field sits 20 bytes into the record.
				fc.position(offset + 20);
				fc.read(bb);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				short cl = bb.getShort(0);
				
				// Requiring the stored length to equal the distance to the file end rejects
				// signature bytes that happen to occur inside a comment.
				if(cl == i) {
					return cl;
				}
            }
        }

        throw new IOException("ZIP End of Central Directory (EOCD) record not found");
    }

    /**
     * Returns null rather than an empty array when the archive has no comment.
     */
    public static byte[] readComment(File apk) throws IOException {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apk, "r");
            long cl = getCommentLength(raf.getChannel());
            if (cl == 0) {
                return null;
            }
            byte[] comment = new byte[(int) cl];

            raf.seek(raf.length() - cl);
            raf.readFully(comment);

            return comment;

        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    public static void updateComment(File apk, byte[] comment) throws IOException {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apk, "rw");
            long cl = getCommentLength(raf.getChannel());

            // Writing through RandomAccessFile cannot shrink the file, so a shorter comment needs
            // the old one cut off by copying.
            if (cl > 0 && cl > comment.length) {
            	System.out.println("Old cl is longer than new one, delete old comment");
            	
            	// The handle is closed before the file is copied, deleted and renamed, and a new
            	// one is opened afterwards.
            	IOUtils.close(raf);
            	
            	String parent = apk.getParentFile().getAbsolutePath();
            	String name = apk.getName();
            	String dst = "temp_" + name + "_" + System.currentTimeMillis();
            	
            	File tempFile = new File(parent, dst);
            	if(tempFile.exists()) {
            		tempFile.delete();
            	}
            	cleanComment(apk, tempFile, cl);
            	if(!apk.delete()) {
            		throw new IOException("Delete apk file fail!");
            	}
            	if(!tempFile.renameTo(apk)) {
            		throw new IOException("Rename apk file fail");
            	}
            	raf = new RandomAccessFile(apk, "rw");
            	// The old comment is gone, so the length field is now the last two bytes of the
            	// file.
            	cl = 0;
            }
            // Seeks to the length field, which lies 2 bytes before the comment. For example,
            // length 1000 and cl 10 gives 988. A longer comment extends the file past its old end.
            raf.seek(raf.length() - cl - 2);
            raf.write(DigitUtils.short2Byte((short) comment.length));
            raf.write(comment);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }
    
    /**
     * Copies src into dst up to the start of the comment length field, len - commentLen - 2 bytes,
     * then writes a zero length. A commentLen of 0 copies the whole file unchanged.
     */
    public static void cleanComment(File src, File dst, long commentLen) throws IOException {
    	
    	long len = src.length();
    	
    	InputStream in = new FileInputStream(src);
    	OutputStream out = new FileOutputStream(dst);
    	
    	int num = 0;
    	byte[] buf = new byte[8192];
    	long totalWrite = 0;
    	while((num = in.read(buf)) != -1) {
    		totalWrite += num;
    		if(commentLen != 0 && totalWrite > len - commentLen - 2) {
    			// Trims the last buffer to the bytes before the length field. For example, len
    			// 1000 and commentLen 10 with one 1000-byte read gives totalWrite 1000 > 988, so
    			// 1000 - 12 = 988 bytes are written.
    			out.write(buf, 0, num - ((int)(totalWrite - (len - commentLen - 2))));
    			out.write(DigitUtils.short2Byte((short)0), 0, 2);
    			break;
    		} else {
    			out.write(buf, 0, num);
    		}
    	}
    	in.close();
    	out.close();
    }

}
