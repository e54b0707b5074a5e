package com.lanvelor.fnsdk.unity.sdk;

import com.lanvelor.fnsdk.lib.core.ApiClass;

/**
 * 自定义接口类，可添加自己的接口
 */
public class FNCustomApi extends ApiClass {
}
