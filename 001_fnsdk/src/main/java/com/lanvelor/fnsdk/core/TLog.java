/*
 * Static front for log calls. It forwards each call to SsjjFNLogManager and catches every
 * Throwable, so logging never fails the caller. TLogListenerWrapper wraps a callback listener,
 * logs each non-zero result code under a fixed log id, then passes the call on. The C constants
 * are integer log ids whose values match their names.
 */
package com.lanvelor.fnsdk.core;

public class TLog {

    public static class TLogListenerWrapper implements SsjjFNListener {
        int logId = 0;
        SsjjFNListener delegate = null;
        /**
         * Stays empty with the two-argument constructor, so those logs carry no tag prefix.
         */
        String tag = "";

        TLogListenerWrapper(int logId, SsjjFNListener delegate) {
            this.logId = logId;
            this.delegate = delegate;
        }

        TLogListenerWrapper(String tag, int logId, SsjjFNListener delegate) {
            this.tag = tag;
            this.logId = logId;
            this.delegate = delegate;
        }

        @Override
        public void onCallback(int code, String des, SsjjFNParams extraParams) {
            // 非成功回调时记录日志
            if (code != 0) {
                // Only non-zero codes get here. With tag "pay", code 2 and des "fail" the content
                // is "pay, 2, fail"; with an empty or null tag it is "2, fail".
                if (tag != null && tag.length() > 0) {
                    TLog.log(logId, tag + ", " + code + ", " + des);
                } else {
                    TLog.log(logId, code + ", " + des);
                }
            }

            // The delegate is called after any logging, for every code. A null delegate simply
            // drops the call.
            if (delegate != null) {
                delegate.onCallback(code, des, extraParams);
            }
        }
    }

    public final static int C100 = 100;
    public final static int C101 = 101;
    public final static int C102 = 102;
    public final static int C103 = 103;

    public final static int C110 = 110;
    public final static int C112 = 112;
    public final static int C113 = 113;
    public final static int C114 = 114;
    public final static int C115 = 115;
    public final static int C116 = 116;
    public final static int C117 = 117;
    public final static int C118 = 118;
    public final static int C119 = 119;
    public final static int C140 = 140;
    public final static int C141 = 141;
    public final static int C142 = 142;
    public final static int C143 = 143;
    public final static int C144 = 144;
    public final static int C145 = 145;
    public final static int C146 = 146;
    public final static int C147 = 147;
    public final static int C148 = 148;
    public final static int C149 = 149;
    public final static int C150 = 150;
    public final static int C151 = 151;
    public final static int C152 = 152;
    public final static int C153 = 153;
    public final static int C154 = 154;
    public final static int C155 = 155;
    public final static int C156 = 156;
    public final static int C157 = 157;

    public final static int C120 = 120;
    public final static int C121 = 121;
    public final static int C122 = 122;
    public final static int C123 = 123;
    public final static int C124 = 124;
    public final static int C126 = 126;

    public final static int C201 = 201;
    public final static int C202 = 202;

    public final static int C211 = 211;
    public final static int C212 = 212;

    public final static int C213 = 213;
    public final static int C214 = 214;

    public final static int C221 = 221;
    public final static int C222 = 222;
    public final static int C223 = 223;

    public final static int C226 = 226;
    public final static int C227 = 227;

    /**
     * Both switches only forward to the log manager, which holds their effect.
     */
    public static void setTLogDebug(boolean debug) {
        SsjjFNLogManager.getInstance().setTLogDebug(debug);
    }

    public static void setTLogEnable(boolean enable) {
        SsjjFNLogManager.getInstance().setTLogEnable(enable);
    }

    /**
     * Uses the current time in milliseconds.
     */
    public static void log(int logId, String content) {
        log(logId, content, System.currentTimeMillis());
    }

    public static void log(int logId, String content, long time) {
        // Catching Throwable rather than only Exception keeps errors from the log manager inside
        // this call; they are printed and dropped.
        try {
            SsjjFNLogManager.getInstance().tlog(logId, content, time);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * String-id form; like the int-id form, it defaults the time to now.
     */
    public static void log(String logId, String logInfo, String content) {
        log(logId, logInfo, content, System.currentTimeMillis());
    }

    public static void log(String logId, String logInfo, String content, long time) {
        try {
            SsjjFNLogManager.getInstance().tlog(logId, logInfo, content, time);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes its five values unchanged to the manager, with the same Throwable catch.
     */
    public static void log(String appId, String role, long code, long msgId, int isAuth) {
        try {
            SsjjFNLogManager.getInstance().tlog(appId, role, code, msgId, isAuth);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
