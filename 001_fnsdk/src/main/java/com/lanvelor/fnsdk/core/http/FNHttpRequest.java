/*
 * Mutable holder for one request: url, upper-cased method, merged parameters, a single file and
 * clamped timeouts, read directly by FNHttp.doRequest through package-private fields. Every
 * addParam form funnels into one lazily created SsjjFNParameters, and getFullUrl builds a GET url
 * from url plus params and caches it.
 */
package com.lanvelor.fnsdk.core.http;

import android.annotation.SuppressLint;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求的包装类
 */
public class FNHttpRequest {
    
    /**
     * 请求的url
     */
    String url;

    /**
     * 请求类型
     */
    String method;

    /**
     * 请求参数
     */
    SsjjFNParameters params;

    /**
     * 请求的文件名
     */
    String fileName;

    /**
     * 请求的文件路径
     */
    String filePath;
    
    int connTimeout;
    
    int readTimeout;
    
    /**
     * Cached GET url; parameters added after the first getFullUrl call are missing from it unless
     * getFullUrl(true) rebuilds it.
     */
    private String fullUrl;

    {
        // Defaults apply until overridden: GET, 3000 ms connect and 2000 ms read, which equal the
        // minimums the setters enforce.
        method = "GET";

        connTimeout = 3000;
        readTimeout = 2000;
    }

    /* package */ FNHttpRequest() {
    }
    
    public String getUrl() {
        return url;
    }
    
    public String getFullUrl() {
        return getFullUrl(false);
    }
    
    public String getFullUrl(boolean force) {
        // Any method other than GET gets the bare url without parameters, and nothing is cached.
        if(!"GET".equalsIgnoreCase(method)) {
            LogUtil.i("Non-GET request, return to the original Url");
            return url;
        }
        
        if(fullUrl == null || force) {
            fullUrl = SsjjFNUtility.toUrl(url, params);
        }
        
        return fullUrl;
    }
    
    public SsjjFNParameters getParams() {
        return params;
    }

    /**
     * 设置请求的url
     */
    public FNHttpRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * 设置请求类型
     */
    @SuppressLint("DefaultLocale")
    public FNHttpRequest method(String method) {
        // Stored upper-case so comparisons such as the GET check match; a null argument throws
        // NullPointerException.
        this.method = method.toUpperCase();
        return this;
    }

    /**
     * 添加请求的参数
     */
    public FNHttpRequest addParam(String name, String value) {
        // params stays null until a parameter is added, so getParams can return null.
        if (params == null) {
            params = new SsjjFNParameters();
        }

        params.add(name, value);
        return this;
    }

    /**
     * 添加请求的参数
     */
    public FNHttpRequest addParam(JSONObject jsonParams) {
        if (params == null) {
            params = new SsjjFNParameters();
        }

        // Values become strings via toString, e.g. {"n":5,"ok":true} adds n="5" and ok="true".
        Map<String, String> map = toMap(jsonParams);
        Set<Entry<String, String>> entrySet = map.entrySet();
        for (Entry<String, String> entry : entrySet) {
            params.add(entry.getKey(), entry.getValue());
        }

        return this;
    }

    /**
     * 添加请求的参数
     */
    public FNHttpRequest addParam(String json) {
        try {
            // Malformed JSON is logged and ignored, leaving the parameters unchanged.
            return addParam(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * 添加请求的参数
     */
    public FNHttpRequest addParam(Map<String, String> rp) {
        if (params == null) {
            params = new SsjjFNParameters();
        }

        Set<Entry<String, String>> entrySet = rp.entrySet();
        for (Entry<String, String> entry : entrySet) {
            params.add(entry.getKey(), entry.getValue());
        }

        return this;
    }

    /**
     * 添加请求的文件
     */
    public FNHttpRequest addFile(String fileName, String filePath) {
        // Only one file is held; a second call replaces the first.
        this.fileName = fileName;
        this.filePath = filePath;
        
        return this;
    }
    
    /**
     * 添加请求的文件
     */
    public FNHttpRequest addFile(File file) {
        return addFile(file.getName(), file.getAbsolutePath());
    }
    
    /**
     * 设置连接超时，最小3000ms
     */
    public FNHttpRequest connTimeout(int timeout) {
        // Values below the minimum are raised to it, e.g. 1000 becomes 3000.
        if (timeout < 3000) {
            timeout = 3000;
        }
        this.connTimeout = timeout;

        return this;
    }
    
    /**
     * 设置读取超时，最小2000ms
     */
    public FNHttpRequest readTimeout(int timeout) {
        // Same clamp with a 2000 ms floor, e.g. 500 becomes 2000.
        if (timeout < 2000) {
            timeout = 2000;
        }
        this.readTimeout = timeout;

        return this;
    }

    private static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<String, String>();

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // A key that fails to read is logged and skipped, so the rest still convert.
            try {
                Object object = jsonObject.get(key);
                if (object != null) {
                    map.put(key, object.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return map;
    }

}
