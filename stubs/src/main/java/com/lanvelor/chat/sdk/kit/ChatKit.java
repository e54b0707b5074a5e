// Stand-in for the chat SDK's entry point (a chat service is not rebuilt here).
// It knows two apis: "init", which succeeds, and "echo", which answers with the param it was given.
// The lifecycle calls are accepted and do nothing.
package com.lanvelor.chat.sdk.kit;

import android.content.Intent;

public class ChatKit {

    private static boolean inited = false;

    public static void init(ChatParam param, ChatBack back) {
        inited = true;
        if (back != null)
            back.onBack(1, "init succ", param);
    }

    public static boolean isSupport(String api) {
        return "init".equals(api) || "echo".equals(api);
    }

    public static Object invoke(String api, ChatParam param, ChatBack back) {
        if (!isSupport(api)) {
            back.onBack(-1, "not support " + api, null);
        } else if (!inited) {
            back.onBack(-1, "not init", null);
        } else {
            back.onBack(1, api, param);
        }
        return null;
    }

    public static void onNewIntent(Intent intent) {}
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public static void onStart() {}
    public static void onRestart() {}
    public static void onResume() {}
    public static void onPause() {}
    public static void onStop() {}
    public static void onDestroy() {}
}
