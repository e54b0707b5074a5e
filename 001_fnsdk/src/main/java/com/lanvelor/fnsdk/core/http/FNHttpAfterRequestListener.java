/*
 * Callback that may replace or suppress a finished string response.
 */
package com.lanvelor.fnsdk.core.http;

public interface FNHttpAfterRequestListener {
    FNHttpResponse afterRequest(FNHttpResponse resp);
}
