/*
 * Callback turning a finished string response into a typed response.
 */
package com.lanvelor.fnsdk.core.http;

public interface FNHttpAfterRequestListenerType<T> {
    FNHttpResponseType<T> afterRequest(FNHttpResponse resp);
}
