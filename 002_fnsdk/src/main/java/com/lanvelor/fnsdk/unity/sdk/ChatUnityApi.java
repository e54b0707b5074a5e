/*
 * Bridges Unity's string-based calls to ChatKit. invoke parses the JSON twice: an FNParam keeps
 * the bridge id for the reply, and a ChatParam is the request, with placeholders swapped for the
 * live activity and bridge keys removed. The call is then routed to a dedicated init, to FNSDK, to
 * an init-state subscription, or to ChatKit.invoke. Replies go back to Unity through
 * UnityChatBack. InitState stores the most recent init outcome so a listener that subscribes later
 * still receives it.
 */
package com.lanvelor.fnsdk.unity.sdk;

import com.lanvelor.chat.sdk.kit.ChatBack;
import com.lanvelor.chat.sdk.kit.ChatKit;
import com.lanvelor.chat.sdk.kit.ChatParam;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNCode;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.unity.core.FNUnityApi;
import com.lanvelor.fnsdk.unity.core.FNUnityBack;

import java.util.List;

final class ChatUnityApi extends FNUnityApi {

    private ChatUnityApi() {
    }
    private static ChatUnityApi instance = new ChatUnityApi();
    protected static ChatUnityApi getInstance() { return instance; }

    /**
     * -99 means not yet checked. The first call to isChatKitAvailable sets 1 or 0, and later calls
     * reuse that stored value.
     */
    private int chatKitState = -99;
    // 1-ChatKit 存在 0-ChatKit 不存在
    private boolean isChatKitAvailable() {
        if(chatKitState == -99) {
            try {
                chatKitState = ChatKit.class != null ? 1 : 0;
            } catch (Throwable e) {
                e.printStackTrace();
                // If touching the ChatKit class throws, for example because it is absent at
                // runtime, the state is fixed at 0 and every entry point then refuses.
                chatKitState = 0;
            }
        }
        if(chatKitState == 1)
            return true;
        return false;
    }

    /**
     * Shared by both init routes. The code stays at -99 until an init result arrives.
     */
    InitState initState = new InitState();
    static class InitState{
        public final int unsetValue = -99;
        private ChatBack callback = null;
        ChatParam param = null;
        String msg = "";
        int code = unsetValue;

        private InitState() {
        }

        /**
         * Only the callback is stored; the param argument is not. If an init result is already
         * recorded, it is replayed at once, otherwise it waits for the next flush.
         */
        public void bindCallback(ChatParam param, ChatBack callback) {
            this.callback = callback;
            if(code != unsetValue)
                flush();
        }
        public void flush() {
            if(callback != null) {
                callback.onBack(code, msg, param);
            }
        }
    }

    public void init(final ChatParam param, final ChatBack back) {
        if(!isChatKitAvailable()) {
            if(LogUtil.isLog())
                LogUtil.i("init cancel, no ChatKit...");
            if(back != null)
                back.onBack(FNCode.FAIL, "init cancel, no ChatKit...", null);
            return;
        }

        // A JSON copy in FNParam form, used only for the Unity reply's api and id tags.
        final FNParam _param = new FNParam();
        if(param != null)
            _param.fromJson(param.toJson().toString());

        initState.param = param;

        // ChatKit.init runs later on the FNSDK handler, not inside this call, so the back callback
        // always arrives asynchronously.
        FNSDK.post(new Runnable() {
            @Override
            public void run() {
                ChatKit.init(param, new UnityChatBack("init", _param) {
                    @Override
                    public void onBack(int code, String msg, ChatParam data) {
                        // The caller's callback runs first, then the outcome is recorded and
                        // pushed to any state listener.
                        if(back != null)
                            back.onBack(code, msg, data);

                        initState.code = code;
                        initState.msg = msg;
                        initState.param = data;
                        initState.flush();

                    }
                });
            }
        });

    }

    @Override
    public boolean isSupport(String api) {
        if(!isChatKitAvailable()) {
            if(LogUtil.isLog())
                LogUtil.i("isSupport " + api + " cancel, no ChatKit...");
            return false;
        }

        if(api == null || api.isEmpty())
            return false;

        return ChatKit.isSupport(api);
    }

    @Override
    public String invoke(final String api, final String jsonParam) {
        LogUtil.i("invoke " + api + " " + jsonParam);
        FNParam param = new FNParam();
        // This copy keeps the "_id_" and related keys so the reply can be routed back.
        param.fromJson(jsonParam);

        if(!isChatKitAvailable()) {
            String error = "invoke " + api + " cancel, no ChatKit...";
            LogUtil.i(error);
            FNUnityBack unityBack = createUnityBack(api, param);
            // When ChatKit is missing, the failure goes back through the Unity callback and invoke
            // returns null.
            unityBack.onBack(FNCode.FAIL, error, null);

            return null;
        }

        // A null or empty api returns null and sends no callback.
        if(api == null || api.isEmpty())
            return null;

        final UnityChatBack callback = new UnityChatBack(api, param);

        ChatParam requestParam = new ChatParam();
        requestParam.fromJson(jsonParam);

        // 替换掉 activity
        if(requestParam.get("activity") != null) {
            requestParam.map().remove("activity");
            requestParam.putObj("activity", FNSDK.getActivity());
        }
        // 替换掉 context
        if(requestParam.get("context") != null) {
            requestParam.map().remove("context");
            requestParam.putObj("context", FNSDK.getActivity());
        }
        // 删除一些不必要的字段
        requestParam.map().remove("_api_");
        requestParam.map().remove("_id_");
        requestParam.map().remove("_keep_");

        // 初始化使用 ChatKit.init
        Object result = null;

        // Matching ignores case, so "INIT" also takes this route.
        if("init".equalsIgnoreCase(api)) {
            init(requestParam, callback);

        } else if("fnchat_init".equalsIgnoreCase(api)) {
            initState.param = requestParam;
            // The unstripped FNParam is forwarded here, bridge keys included. FNSDK's FNParam
            // reply is converted to a ChatParam before it reaches Unity and the init state.
            result = FNSDK.invoke(api, param, new FNBack() {
                @Override
                public void onBack(int code, String msg, FNParam data) {
                    ChatParam chatData = new ChatParam();
                    if(data != null){
                        chatData.fromJson(data.toJson());
                    }

                    callback.onBack(code, msg, chatData);

                    initState.code = code;
                    initState.msg = msg;
                    initState.param = chatData;
                    initState.flush();
                }
            });
        }
        else if("setCallbackInitState".equalsIgnoreCase(api)) {
            // A state listener may fire more than once, for example on its first bind and again on
            // a later init.
            callback.setKeep(true);
            initState.bindCallback(requestParam, callback);
        }
        else {
            // 需要多次回调的接口
            if(api.startsWith("setCallback") || api.startsWith("observe")
                || (api.startsWith("set") && api.endsWith("Listener"))) {
                callback.setKeep(true);
            }

            result = ChatKit.invoke(api, requestParam, callback);
        }

        return toResultString(result);
    }

    /**
     * null becomes null, a ChatParam becomes its JSON text, a List becomes a JSON array string,
     * and anything else uses toString(), so Boolean true becomes "true".
     */
    private String toResultString(Object result) {
        String toResultString = null;

        // 转成 json string 返回
        if(result != null) {
            if(result instanceof ChatParam) {
                toResultString = ((ChatParam) result).toJson().toString();
            }
            else if(result instanceof List) {
                toResultString = listToJSONArrayString((List) result);
            }
            // 其他，默认转成字符串
            else {
                toResultString = result.toString();
            }
        }

        return toResultString;
    }

    @Override
    protected Object onPutObjectToJSONArray(Object item) {
        Object obj = super.onPutObjectToJSONArray(item);

        if(obj instanceof ChatParam)
            obj = ((ChatParam) item).toJson();

        return obj;
    }

    /**
     * Adapts ChatBack to FNUnityBack by copying the ChatParam through JSON into an FNParam, and a
     * null param stays null.
     */
    class UnityChatBack implements ChatBack {
        private FNUnityBack unityBack = null;

        public UnityChatBack(String api, FNParam requestParam) {
            unityBack = createUnityBack(api, requestParam);
        }

        public void setKeep(boolean keep) {
            unityBack.setKeep(keep);
        }

        @Override
        public void onBack(int code, String msg, ChatParam param) {
            if(unityBack != null) {
                FNParam fnData = null;

                if(param != null) {
                    fnData = new FNParam();
                    fnData.fromJson(param.toJson());
                }

                unityBack.onBack(code, msg, fnData);
            }
        }
    }

}
