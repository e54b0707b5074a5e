// Stand-in for the chat SDK's parameter type (the chat SDK is not part of fnsdk).
// It keeps keys and values the way FNSDK's own entities do.
package com.lanvelor.chat.sdk.kit;

import com.lanvelor.fnsdk.lib.core.FNEntity;

public class ChatParam extends FNEntity {
}
