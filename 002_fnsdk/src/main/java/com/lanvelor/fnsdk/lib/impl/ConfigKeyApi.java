/*
 * Reads server-configured values for a plugin through the SsjjFNLogManager singleton: either the
 * value for a plugin id and key, or whether that plugin's keys are forced. The "isCache" flag
 * picks the cached or the non-cached lookup. A null param gives -1 and null; any other param gives
 * callback code 1 and the looked-up string as the return value.
 */
package com.lanvelor.fnsdk.lib.impl;

import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;

/*
*  读取后台配置的key相关操作接口
*/

public class ConfigKeyApi extends ApiClass {

    /** 根据服务端配置的插件id和key,获取服务端配置的参数值
     * @param param 参数,可选传递字段:
     *      isCache: Boolean (是否从缓存读取,默认false)
     * @param callback 回调,可能的值:
     *      成功: 1
     *      失败: <0
**/
    public String getCfgKey(FNParam param, FNBack callback) {
        if(param == null) {
            if (callback != null) {
                callback.onBack(-1, "param is null", null);
            }
            return null;
        }
        // A missing "pluginId" or "key" is not rejected here; null goes straight to the manager.
        String pluginId = param.get("pluginId");
        String key = param.get("key");
        boolean isCache = param.get("isCache", false);

        String result = null;
        // "isCache" defaults to false, so without it the non-cache lookup runs.
        if(isCache)
            result = SsjjFNLogManager.getInstance().getCfgKeyCache( pluginId,  key);
        else
            result = SsjjFNLogManager.getInstance().getCfgKey( pluginId,  key);
        // Code 1 is sent whenever param is non-null, even if the lookup gave null; the value comes
        // back only as the return value, never in the callback.
        if (callback != null) {
            callback.onBack(1, "succ", null);
        }
        return result;
    }
    /** 根据插件id,判断服务端配置的key是否强制
     * @param param 参数,可选传递字段:
     * isCache: Boolean (是否从缓存读取,默认false)
     * @param callback 回调,可能的值:
     * 成功: 1
     * 失败: <0
     **/
    public String isCfgKeyForce(FNParam param, FNBack callback) {
        if(param == null) {
            if (callback != null) {
                callback.onBack(-1, "param is null", null);
            }
            return null;
        }
        String pluginId = param.get("pluginId");;

        boolean isCache = param.get("isCache", false);

        String result = null;
        // Appending "" turns the manager's result into its string form, e.g. "true" or "false" for
        // a boolean.
        if(isCache)
            result = SsjjFNLogManager.getInstance().isCfgKeyCacheForce( pluginId)+"";
        else
            result = SsjjFNLogManager.getInstance().isCfgKeyForce( pluginId)+"";
        if (callback != null) {
            callback.onBack(1, "succ", null);
        }
        return result;
    }
}
