// Stand-in for Unity's UnityPlayerActivity (the Unity engine is a host program, not part of fnsdk).
// A plain Activity, so FNUnityActivity has its base class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
