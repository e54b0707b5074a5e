/*
 * Callback run on the main thread before the request starts.
 */
package com.lanvelor.fnsdk.core.http;

public interface FNHttpOnStartListener {
    void onStart(FNHttpRequest req);
}
