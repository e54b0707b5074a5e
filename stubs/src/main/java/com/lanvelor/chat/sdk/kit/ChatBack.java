// Stand-in for the chat SDK's callback type (the chat SDK is not part of fnsdk).
package com.lanvelor.chat.sdk.kit;

public interface ChatBack {
    void onBack(int code, String msg, ChatParam param);
}
