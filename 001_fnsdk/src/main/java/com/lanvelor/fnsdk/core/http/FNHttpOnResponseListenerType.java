/*
 * Callback delivered on the main thread with a typed response.
 */
package com.lanvelor.fnsdk.core.http;

public interface FNHttpOnResponseListenerType<T> {
    void onResponse(FNHttpResponseType<T> resp);
}
