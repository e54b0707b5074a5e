/*
 * Keeps the one Unity GameObject name and method name that callbacks are sent to. Calling register
 * replaces the target, and FNUnityBack asks getHolder for it at each send.
 */
package com.lanvelor.fnsdk.unity.core;

import com.unity3d.player.UnityPlayer;

/**
 * Unity 回调调用器，用于保存 unity 场景中的 GameObject 和 回调函数名
 */
final class FNUnityInvoker {

    protected static class UnityBackHolder {
        private String gameObject;
        private String method;

        /**
         * Returns false and sends nothing while either name is blank. Otherwise it delivers the
         * string through UnitySendMessage.
         */
        protected boolean send(String value) {
            if(gameObject == null || gameObject.trim().length() == 0 || method == null || method.trim().length() == 0)
                return false;

            UnityPlayer.UnitySendMessage(gameObject, method, value);
            return true;
        }

    }

    private UnityBackHolder holder = null;

    protected UnityBackHolder getHolder() {
        return holder;
    }

    /**
     * 保存回调方法和回调方法所在的 GameObject
     *
     * @param method 接收回调的方法名，原型如：void OnBack(string msg)
     * @param gameObject 接收回调方法名此方法的 GameObject
     * @return 成功返回 true，否则返回 false
     */
    public boolean register(String method, String gameObject) {
        // A blank or null name is rejected and the earlier holder stays in place.
        if(method == null || method.trim().length() == 0 || gameObject == null || gameObject.trim().length() == 0)
            return false;

        // Both fields are set on a new holder before it is published, so a reader never sees a
        // half-updated pair.
        UnityBackHolder holder  = new UnityBackHolder();
        holder.gameObject = gameObject;
        holder.method = method;
        this.holder = holder;

        return true;
    }

}
