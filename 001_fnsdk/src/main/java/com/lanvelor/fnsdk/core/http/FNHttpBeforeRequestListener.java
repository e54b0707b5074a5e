/*
 * Callback run on the worker thread just before sending.
 */
package com.lanvelor.fnsdk.core.http;

public interface FNHttpBeforeRequestListener {
    void beforeRequest(FNHttpRequest req);
}
