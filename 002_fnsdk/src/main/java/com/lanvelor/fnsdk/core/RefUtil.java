/*
 * Reflection helpers that create objects, call methods and read or write fields by name without
 * compile-time links to the target classes. Every failure is caught inside the helper and the
 * method returns null instead of throwing, with a log line when LogUtil.isLog() is on. Because of
 * this, a null result can mean either a failure or a real null or void result. The method helpers
 * look up public members only, while the field helpers reach declared fields of any visibility.
 */
package com.lanvelor.fnsdk.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RefUtil {

    /**
     * Empty type and argument arrays select the public no-argument constructor.
     */
    public static Object newInstance(String className) {
        return newInstance(className, new Class<?>[] {}, new Object[] {});
    }

    /**
     * getConstructor finds public constructors only, and the parameter types must match exactly. A
     * missing class, a missing constructor, or an exception thrown by the constructor all give
     * null.
     */
    public static Object newInstance(String className, Class<?>[] parameterTypes, Object[] args) {
        Object ret = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            ret = constructor.newInstance(args);
        } catch (Exception e) {
            if (LogUtil.isLog()) {
                LogUtil.i("newInstance " + className + " fail: " + e);
            }
        }
        return ret;
    }

    /**
     * Copies every public field of src's runtime class, including inherited and static ones, onto
     * dest. A field that cannot be set, such as a final field or a dest that is not an instance of
     * the declaring class, is skipped silently without stopping the loop.
     */
    public static void copyFields(Object src, Object dest) {
        Class<?> clazz = src.getClass();
        Field[] fields = clazz.getFields();
        if (fields != null) {
            for (Field f : fields) {
                try {
                    f.set(dest, f.get(src));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * getMethod resolves public methods, including inherited ones. Null parameterTypes and null
     * args both act as empty arrays, so a no-argument method can be called with (null, null). A
     * null obj fails at getClass, and the failure is logged with "null" as the class name.
     */
    public static Object invoke(Object obj, String methodName, Class<?>[] parameterTypes, Object[] args) {
        Object ret = null;
        try {
            Class<?> clazz = obj.getClass();
            Method m = clazz.getMethod(methodName, parameterTypes);
            ret = m.invoke(obj, args);
        } catch (Exception e) {
            if (LogUtil.isLog()) {
                LogUtil.i("invoke " + (obj == null ? obj : obj.getClass().getName()) + "." + methodName + "() fail: " + e);
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Same as invoke, except that a NoSuchMethodException is not logged. This lets callers probe
     * for optional methods quietly, as SsjjFNCfg2.add does with onGetCfgKeys.
     */
    public static Object invoke2(Object obj, String methodName, Class<?>[] parameterTypes, Object[] args) {
        Object ret = null;
        try {
            Class<?> clazz = obj.getClass();
            Method m = clazz.getMethod(methodName, parameterTypes);
            ret = m.invoke(obj, args);
        } catch (Exception e) {
            if (LogUtil.isLog() && !(e instanceof NoSuchMethodException)) {
                LogUtil.i("invoke " + (obj == null ? obj : obj.getClass().getName()) + "." + methodName + "() fail: " + e);
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Passes a null receiver, so the method must be static or the call fails and returns null.
     */
    public static Object invokeStatic(String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
        return invoke(null, className, methodName, parameterTypes, args);
    }

    public static Object invokeStatic(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object[] args) {
        return invoke(null, clazz, methodName, parameterTypes, args);
    }

    /**
     * Resolves the class by name and invokes on obj. obj may be null for a static method, or an
     * instance of that class.
     */
    public static Object invoke(Object obj, String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
        Object ret = null;
        try {
            Class<?> clazz = Class.forName(className);
            Method m = clazz.getMethod(methodName, parameterTypes);
            ret = m.invoke(obj, args);
        } catch (Exception e) {
            if (LogUtil.isLog()) {
                LogUtil.i("invoke " + className + "." + methodName + "() fail: " + e);
            }
            ret = null;
        }
        return ret;
    }

    public static Object invoke(Object obj, Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object[] args) {
        Object ret = null;
        try {
            Method m = clazz.getMethod(methodName, parameterTypes);
            ret = m.invoke(obj, args);
        } catch (Exception e) {
            if (LogUtil.isLog()) {
                LogUtil.i("invoke " + (clazz == null ? clazz : clazz.getName()) + "." + methodName + "() fail: " + e);
            }
            ret = null;
        }
        return ret;
    }

    public static Object getStaticField(String className, String fieldName) {
        return getField(null, className, fieldName);
    }

    /**
     * getDeclaredField sees only fields declared directly on the named class, not inherited ones.
     * setAccessible lets it read private fields. Pass a null obj for static fields.
     */
    public static Object getField(Object obj, String className, String fieldName) {
        Object ret = null;
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            ret = field.get(obj);
        } catch (Exception e) {
            if (LogUtil.isLog()) {
                LogUtil.i("getField " + className + "." + fieldName + " fail: " + e);
            }
            ret = null;
        }
        return ret;
    }

    public static void setStaticField(String className, String fieldName, Object value) {
        setField(null, className, fieldName, value);
    }

    /**
     * Uses the same lookup as getField. Failures, including a value of the wrong type, are logged
     * and otherwise ignored.
     */
    public static void setField(Object obj, String className, String fieldName, Object value) {
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
            if (LogUtil.isLog()) {
                LogUtil.i("setField " + className + "." + fieldName + " fail: " + e);
            }
        }
    }
}
