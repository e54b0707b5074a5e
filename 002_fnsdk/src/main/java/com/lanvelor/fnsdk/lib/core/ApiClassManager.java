/*
 * Registers classes by reflection and dispatches calls to them by method name. Each add creates
 * one instance of the class and a map from lower-cased method name to that instance and method,
 * skipping static, final and private methods; a separate name set answers isSupport. invoke
 * lower-cases the name, calls the matching method in every registered map in registration order,
 * and returns the last non-null result. Overloads sharing a name overwrite each other within one
 * class, so only whichever one getDeclaredMethods lists last is kept.
 */
package com.lanvelor.fnsdk.lib.core;

import com.lanvelor.fnsdk.core.LogUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApiClassManager {
	
	private final Set<String> supportedNames = new HashSet<String>();
	/**
	 * One map per added class, in the order added; invoke walks them all.
	 */
	private final List<Map<String, ApiMethod>> methodMaps = new ArrayList<Map<String, ApiMethod>>();
	
	public void reset() {
		methodMaps.clear();
		supportedNames.clear();
	}
	public final void add(String className) {
		try {
			// A class that cannot be loaded is logged and nothing is registered.
			add((Class<? extends ApiClass>)Class.forName(className));
		}
		catch (Exception e) {
			LogUtil.e("add apiClass fail, not found class " + className);
		}
	}
	public final void add(Class<? extends ApiClass> rclass) {
		Map<String, ApiMethod> methodMap = new LinkedHashMap<String, ApiMethod>();
		methodMaps.add(methodMap);
		
		Method[] methods = rclass.getDeclaredMethods();
		if (methods != null) {
			Object obj = null;
			try {
				obj = rclass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (Method m : methods) {
				int mod = m.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod))
					continue;
				
				ApiMethod api = new ApiMethod(obj, m);
				// Keys are lower-cased, so names differing only in case collide and the later one
				// wins.
				methodMap.put(normalizeKey(api.methodName), api);
				supportedNames.add(normalizeKey(api.methodName));
			}
		}
	}

	private String normalizeKey(String key) {
		if (key == null) {
			return null;
		}
		return key.toLowerCase();
	}
	public final boolean isSupport(String apiName) {
		if (apiName == null || apiName.isEmpty())
			return false;
		return supportedNames.contains(normalizeKey(apiName));
	}
	/**
	 * Affects only isSupport; invoke still reaches the method because methodMaps is unchanged.
	 */
	public final void removeSupport(String apiName) {
		supportedNames.remove(normalizeKey(apiName));
	}
	public final Object invoke(String apiName, Object... args) {
		if (apiName == null || apiName.isEmpty())
			return null;
		
		Object invokeResult = null;
		
		String key = normalizeKey(apiName);
		for (Map<String, ApiMethod> m : this.methodMaps) {
			ApiMethod api = m.get(key);
			if (api != null) {
				try {
					// args must fit the method's parameters; a failing call is printed and leaves
					// the result from earlier maps in place.
					Object out = api.method.invoke(api.target, args);
					if (out != null)
						invokeResult = out;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		
		return invokeResult;
	}
	
	private final class ApiMethod {
		private Object target;
		private Method method;
		private String methodName;
		
		private ApiMethod(Object target, Method method) {
			this.target = target;
			this.method = method;
			this.methodName = this.method == null ? "" : this.method.getName();
		}
	}
}
