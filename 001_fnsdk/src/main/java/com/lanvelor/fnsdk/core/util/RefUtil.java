/*
 * Reflection helpers that create objects, copy public fields, call methods and read or write
 * fields by class name or Class object. Each call catches its own exceptions and falls back to
 * null, or does nothing for the setters. The static variants route into the instance variants with
 * a null receiver. Callers therefore cannot tell a failed lookup from a method or field that
 * really returned null.
 */
package com.lanvelor.fnsdk.core.util;

import com.lanvelor.fnsdk.core.LogUtil;

import java.lang.reflect.Field;

/**
 * 反射工具类
 */
public class RefUtil {

    // 创建对象
    public static Object newInstance(String classPath) {
        // Uses the public no-argument constructor; an empty type array matches only that one.
        return newInstance(classPath, new Class<?>[] {}, new Object[] {});
    }

    /**
     * getConstructor finds only public constructors whose parameter types match innerTypeArray
     * exactly. Any failure (class not found, no such constructor, constructor threw) prints a
     * stack trace and returns null.
     */
    public static Object newInstance(String classPath, Class<?>[] innerTypeArray, Object[] innerValueArray) {
        Object ret = null;
        try {
            Class<?> cls = Class.forName(classPath);
            ret = cls.getConstructor(innerTypeArray).newInstance(innerValueArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // 拷贝
    public static void copyFields(Object source, Object target) {
        // getFields returns the public fields of source's runtime class, inherited ones included.
        // Each field is copied on its own, so a field that fails (target not an instance of the
        // declaring class, or a final field) is skipped silently while the rest are still copied.
        Field[] fields = source.getClass().getFields();
        if (fields != null) {
            for (Field field : fields) {
                try {
                    field.set(target, field.get(source));
                } catch (Exception e) {
                }
            }
        }
    }

    // 类方法调用
    public static Object invoke(Object instance, String methodName, Class<?>[] innerType, Object[] innerObject) {
        Object ret = null;
        try {
            // The method is looked up on the instance's runtime class with getMethod, so only
            // public methods, inherited ones included, are found. A null instance throws inside
            // the try and ends up logged, returning null. A void method also yields null.
            ret = instance.getClass().getMethod(methodName, innerType).invoke(instance, innerObject);
        } catch (Exception e) {
            // A missing method is kept quiet so callers can probe for optional methods. Every
            // other failure is logged by its message only.
            if (!(e instanceof NoSuchMethodException)) {
                LogUtil.i(e.getMessage());
            }
        }
        return ret;
    }

    public static Object invokeStatic(String className, String methodName, Class<?>[] innerType, Object[] innerObject) {
        // Passing null as the receiver works only for static methods; for an instance method the
        // call fails and null is returned.
        return invoke(null, className, methodName, innerType, innerObject);
    }

    public static Object invokeStatic(Class<?> cls, String methodName, Class<?>[] innerType, Object[] innerObject) {
        return invoke(null, cls, methodName, innerType, innerObject);
    }

    public static Object invoke(Object instance, String className, String methodName, Class<?>[] innerType, Object[] innerObject) {
        Object ret = null;
        try {
            Class<?> cls = Class.forName(className);
            ret = cls.getMethod(methodName, innerType).invoke(instance, innerObject);
        } catch (Exception e) {
            if (!(e instanceof NoSuchMethodException)) {
                LogUtil.i(e.getMessage());
            }
        }
        return ret;
    }

    public static Object invoke(Object instance, Class<?> cls, String methodName, Class<?>[] innerType,
                                        Object[] innerObject) {
        Object ret = null;
        try {
            ret = cls.getMethod(methodName, innerType).invoke(instance, innerObject);
        } catch (Exception e) {
            if (!(e instanceof NoSuchMethodException)) {
                LogUtil.i(e.getMessage());
            }
        }
        return ret;
    }

    // 类变量值获取
    public static Object getStaticField(String className, String fieldName) {
        return getField(null, className, fieldName);
    }

    /**
     * getDeclaredField searches only the named class itself, not its superclasses. setAccessible
     * lets private fields be read. Pass null as instance for a static field.
     */
    public static Object getField(Object instance, String className, String fieldName) {
        Object rt = null;
        try {
            Class<?> cls = Class.forName(className);
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            rt = field.get(instance);
        } catch (Exception e) {
            // A missing field raises NoSuchFieldException, not NoSuchMethodException, so it
            // reaches the log here.
            if (!(e instanceof NoSuchMethodException)) {
                LogUtil.i(e.getMessage());
            }
        }
        return rt;
    }

    // 类变量赋值
    public static void setStaticField(String className, String fieldName, Object value) {
        setField(null, className, fieldName, value);
    }

    /**
     * Lookup works as in getField. The value must be assignable to the field's type, or the set
     * fails and is only logged.
     */
    public static void setField(Object instance, String className, String fieldName, Object value) {
        try {
            Class<?> cls = Class.forName(className);
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
        } catch (Exception e) {
            if (!(e instanceof NoSuchMethodException)) {
                LogUtil.i(e.getMessage());
            }
        }
    }

}
