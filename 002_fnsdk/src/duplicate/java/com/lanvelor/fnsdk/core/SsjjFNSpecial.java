/*
 * Singleton that tries to load an optional platform special adapter by a fixed class name. When
 * that class exists it is installed and the base init runs; if the base init throws, the adapter
 * is removed again, so special calls stay disabled.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

public class SsjjFNSpecial extends SsjjFNSpecialBase {
    private static SsjjFNSpecial instance = null;

    public static SsjjFNSpecial getInstance() {
        if (instance == null) {
            instance = new SsjjFNSpecial();
        }

        return instance;
    }

    private SsjjFNSpecial() {
    }

    @Override
    public void init(Activity context, SsjjFNAdapter sdk) {
        SsjjFNSpecialAdapter adapter = null;

        String clazzName = "com.lanvelor.fnsdk.platform.FNSpecialAdapter";

        // 通过反射创建具体SDK的对象
        try {
            adapter = (SsjjFNSpecialAdapter) Class.forName(clazzName)
                    .getConstructor().newInstance();
        } catch (Exception e) {
            // A missing class or a failing constructor leaves adapter null, which skips special
            // handling with no error.
            adapter = null;
        }

        if (adapter != null) {
            setAdapter(adapter);

            try {
                super.init(context, sdk);
            } catch (Exception e) {
                // Clears the adapter that was installed just before, so a failed init leaves no
                // half-set-up adapter behind.
                setAdapter(null);
            }
        }
    }
}
