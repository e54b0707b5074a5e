// Stand-in setting for the game's servers: an SsjjFNLang subclass, loaded by a game's own
// SsjjFNLang.setLang(Class|String) call, that points every URL_* field at the local FNServer.
package com.lanvelor.fnsdk.stub;

import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FNServerLang extends SsjjFNLang {

	/** Runs after initSubUrl: each URL_* string field becomes http://127.0.0.1:<port>/<field name>. */
	@Override
	public void afterInit() {
		String base = "http://127.0.0.1:" + FNServer.start() + "/";
		for (Field f : SsjjFNLang.class.getFields()) {
			if (f.getName().startsWith("URL_") && f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
				try {
					f.set(null, base + f.getName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
