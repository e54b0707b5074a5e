/*
 * Result carrier: code holds FNHttp.SUCC or FNHttp.FAIL, msg a description, data the payload and
 * request the originating request.
 */
package com.lanvelor.fnsdk.core.http;

public class FNHttpResponseType<T> {
    
    protected FNHttpRequest request;

    /**
     * 1 / -1
     */
    public int code;
    public String msg;
    public T data;
    
    public FNHttpResponseType(FNHttpRequest request) {
        this.request = request;
    }
    
    /**
     * Copies code, msg and request across types but not data, whose type differs; the caller must
     * fill it.
     */
    public <N> FNHttpResponseType(FNHttpResponseType<N> resp) {
        this.code = resp.code;
        this.msg = resp.msg;
        this.request = resp.request;
    }
    
    public FNHttpRequest getRequest() {
        return request;
    }

    public boolean isSucc() {
        if (this.code == FNHttp.SUCC) {
            return true;
        }
        
        return false;
    }

}
