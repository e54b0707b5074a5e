package com.lanvelor.fnsdk.lib.impl;

import com.lanvelor.fnsdk.lib.core.ApiClass;

/** 崩溃相关接口，当前不提供任何接口 */
public class CrashApi extends ApiClass {

}
