/*
 * Defines the status codes passed to FNBack callbacks; each isX helper matches exactly one
 * constant, so any other value (for example 0) makes all three return false.
 */
package com.lanvelor.fnsdk.lib.sdk;

/**
 * 状态码
 */
public class FNCode {

    /**
     * 成功
     */
    public static final int SUCC = 1;
    /**
     * 失败
     */
    public static final int FAIL = -1;
    /**
     * 取消
     */
    public static final int CANCEL = -2;

    /**
     * 是否是成功状态
     */
    public static boolean isSucc(int code) {
        return code == SUCC;
    }

    /**
     * 是否是失败状态
     */
    public static boolean isFail(int code) {
        return code == FAIL;
    }

    /**
     * 是否取消状态
     */
    public static boolean isCancel(int code) {
        return code == CANCEL;
    }

}
