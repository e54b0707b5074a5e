/*
 * String-typed response produced by the processor; the copy constructor also copies data, which
 * the base copy constructor leaves out.
 */
package com.lanvelor.fnsdk.core.http;

public class FNHttpResponse extends FNHttpResponseType<String> {

    public FNHttpResponse(FNHttpRequest request) {
        super(request);
    }
    
    public FNHttpResponse(FNHttpResponseType<String> resp) {
        super(resp);
        
        this.data = resp.data;
    }

}
