package com.lanvelor.fnsdk.demo.u3d;

import com.lanvelor.fnsdk.unity.sdk.FNUnityActivity;

/**
 * 
 注意:使用Unity3D时 请使用FNUnityActivity
 */

public class DemoActivity 

extends FNUnityActivity

{
}
