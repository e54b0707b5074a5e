/*
 * Performs one HTTP request with up to three attempts, widening timeouts between tries and
 * switching to an alternate url for the last try. The alternate comes from applying every
 * SsjjFNLang.URL_BGPS replacement pair to the url. An SsjjFNException from an attempt is rethrown
 * at once, while any other error is logged and retried. When attempts run out, the thrown
 * exception says whether the network is down or wraps the last error.
 */
package com.lanvelor.fnsdk.core.http;

import android.content.Context;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.net.URL;
import java.util.Random;

public class FNHttpWrapper {

    static String requestWithRetry(Context ctx, String url, String method, 
            SsjjFNParameters params, String fileName, String filePath, int connTimeout, int readTimeout) throws SsjjFNException {
        if(url == null) {
            throw new SsjjFNException("url is null");
        }

        String newUrl;
        String oldUrlWithKey = url;
        String newUrlWithKey = url.replace(SsjjFNUtility.dd(""), SsjjFNUtility.dd(""));
        if(SsjjFNLang.URL_BGPS != null && SsjjFNLang.URL_BGPS.length > 0) {
            for (String[] bgp : SsjjFNLang.URL_BGPS) {
                newUrlWithKey = newUrlWithKey.replace(bgp[0], bgp[1]);
            }
        }
        newUrl = newUrlWithKey;
        url = oldUrlWithKey;

        // retry is true only when the replacements changed the url, i.e. a distinct alternate
        // exists.
        boolean retry = !url.equals(newUrl);
        int retryCount = 0;
        int maxCount = 3;

        // The short delay is 500 to 999 ms and the timeout increment 1000 to 1499 ms; 2500 ms
        // replaces the short delay when checkNet2 reports no network.
        int minInterval = 500 + new Random().nextInt(500);
        int netIntervalDiff = 2500;
        int maxIntervalDiff = 1000 + new Random().nextInt(500);
        int netIncr = maxIntervalDiff;
        int netInterval = netIntervalDiff;

        Throwable exception = null;
        do {
            try {
                return SsjjFNUtility.openUrlOnceWithTimeOut(ctx, url, method, params, fileName, filePath,
                        connTimeout, readTimeout);

            } catch (SsjjFNException e) {
                throw e;

            } catch (Throwable t) {
                exception = t;

                try {
                    // The log shows the original url's host and path even after switching.
                    URL u = new URL(oldUrlWithKey);
                    LogUtil.e("net err: " + t.getClass().getName()
                            + " -> " + u.getHost() + "/" + u.getPath());
                } catch (Exception ignore) {}

                t.printStackTrace();

                boolean checkNet = SsjjFNUtility.checkNet2(ctx);

                // the alternative url has already failed, stop retrying
                if (retry && url.equals(newUrl)) {
                    break;
                }

                // Trace with an alternate: try 1 on the original url fails and timeouts grow by
                // netIncr (e.g. 3000+1200=4200); try 2 on the original fails, the url switches and
                // both timeouts become 10000; try 3 fails and breaks out.
                if (retryCount >= 1) {
                    url = newUrl;
                    connTimeout = 10000;
                    readTimeout = 10000;

                } else {
                    connTimeout += netIncr;
                    readTimeout += netIncr;
                }

                LogUtil.i("retry, connTimeout=" + connTimeout + ", readTimeout=" + readTimeout);

                if (++retryCount < maxCount) {
                    try {
                        int delay = minInterval;
                        if (!checkNet) {
                            delay = netInterval;
                            LogUtil.e("retry delay " + delay + "ms" + "，无网络...");
                        } else {
                            LogUtil.e("retry delay " + delay + "ms");
                        }
                        Thread.sleep(delay);
                    } catch (Exception ignore) {
                    }
                }
            }

        } while (retryCount < maxCount);

        if (!SsjjFNUtility.checkNet2(ctx)) {
            throw new SsjjFNException("网络不可用或无网络");

        } else {
            throw new SsjjFNException(exception);
        }
    }

}
