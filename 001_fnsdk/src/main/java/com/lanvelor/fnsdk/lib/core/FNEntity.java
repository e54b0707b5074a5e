/*
 * Keeps two insertion-ordered maps, one of strings and one of arbitrary objects, next to the
 * non-static, non-final, non-private fields declared on the concrete subclass, and reads a value
 * by key across all of them. get(String) tries an exact string key, then the object map, then
 * case-insensitive map matches and finally reflective fields, and get(String, T) converts that
 * text to the default's type. JSON in both directions goes through JsonBinder, which reads the
 * same cached field array and both maps. copyFrom and toString walk that array with the same
 * filter that skips static, final and private fields.
 */
package com.lanvelor.fnsdk.lib.core;

import com.lanvelor.fnsdk.core.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

/**
 * 实体对象基类
 */
public class FNEntity {

    /**
     * Both maps are LinkedHashMaps, so toString and toJson emit keys in the order they were first
     * put; putting an existing key again keeps its original position.
     */
    private final Map<String, String> mMapStr = new LinkedHashMap<String, String>();
    private final Map<String, Object> mMapObj = new LinkedHashMap<String, Object>();

    /**
     * Filled once per instance from getClass(), so it holds only the fields declared directly on
     * the runtime subclass; inherited fields are not in it.
     */
    private final Field[] FIELDS = getFields(getClass());

    /**
     * Never returns null, so JsonBinder can read its length without a check.
     */
    protected Field[] FIELDS() {
        return FIELDS == null ? new Field[0] : FIELDS;
    }

    private static Field[] getFields(Class type) {
        if (type != null) {
            return type.getDeclaredFields();
        }
        return new Field[0];
    }

    /**
     * 如果子类字段需要被父类的fromJson()方法自动填充，要保证子类的字段全部都覆盖了父类的同字段，不然父类的fromJson()无法填充父类的字段，
     * 否则就自己重写fromJson()方法做填充
     */

    public void put(String key, String value) {
        // Null keys are ignored, but a null value is stored; the key then counts as present, which
        // stops get(String) from falling back to a field of the same name.
        if (key == null)
            return;
        mMapStr.put(key, value);
    }

    public void putObj(String key, Object value) {
        if (key == null)
            return;
        mMapObj.put(key, value);
    }

    /**
     * Returns the live map, so a caller's changes go straight into this entity and into later JSON
     * output.
     */
    public Map<String, String> map() {
        return mMapStr;
    }

    public Map<String, Object> mapObj() {
        return mMapObj;
    }

    public List<String> keys() {
        // Builds a new list on each call, so the caller may change it without touching the map.
        List<String> keys = new ArrayList<String>();
        keys.addAll(mMapStr.keySet());
        return keys;
    }

    public List<String> objKeys() {
        List<String> keys = new ArrayList<String>();
        keys.addAll(mMapObj.keySet());
        return keys;
    }

    /**
     * 清空所有参数
     */
    public void clear() {
        mMapStr.clear();
        mMapObj.clear();
    }

    /**
     * 泛型转化：将json字符串生成指定的FNEntity子类的实体对象
     * */
    public static <T extends FNEntity> T parse(Class<T> type, String json) {
        // Instantiates through the no-arg constructor, so T needs an accessible one; fromJson then
        // fills fields and maps from the string.
        if( type == null) return null;
        T t = null;

        try {
            t = type.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        t.fromJson(json);
        return t;
    }

    public void copyFrom(FNEntity e) {
        // Map entries from e overwrite same-named entries here, then each eligible field of this
        // class is copied across.
        if (e == null)
            return;

        // map
        mMapStr.putAll(e.mMapStr);
        mMapObj.putAll(e.mMapObj);

        // properties
        if (FIELDS != null) {
            for (Field f : FIELDS) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                        || Modifier.isPrivate(modifiers)) { // 跳过静态、final和私有字段
                    continue;
                }

                // The field comes from this object's class, so if e is of another class without
                // that field, f.get throws and the field is skipped silently.
                try {
                    Object value = f.get(e);
                    f.set(this, value);
                } catch (Exception ex) {
                }
            }
        }
    }

    public Object getObj(String key) {
        if (key == null)
            return null;

        // Exact key first; if that misses or maps to null, the first case-insensitive key with a
        // non-null value wins, e.g. putObj("UserId", 5) then getObj("userid") returns 5.
        Object value = mMapObj.get(key);
        if (value == null) {
            Set<Entry<String, Object>> data = mMapObj.entrySet();
            if (data != null) {
                for (Entry<String, Object> entry : data) {
                    if (key.equalsIgnoreCase(entry.getKey())
                            && entry.getValue() != null) {
                        value = entry.getValue();
                        break;
                    }
                }
            }
        }
        return value;
    }

    public String get(String key) {
        if (key == null)
            return null;

        // 获取字符串参数的值
        String value = mMapStr.get(key);
        // Lookup order: exact string key, exact object key rendered with toString,
        // case-insensitive string key, then case-insensitive non-null object key. Example: after
        // put("Name", "a"), get("name") misses both exact lookups and returns "a" from the first
        // scan.
        if (value == null) {
            Object objVal = mMapObj.get(key); // 可能从objmap列表里读取
            if (objVal != null) {
                value = objVal.toString();
            } else {
                Set<Entry<String, String>> data = mMapStr.entrySet();
                if (data != null) {
                    for (Entry<String, String> entry : data) {
                        if (key.equalsIgnoreCase(entry.getKey())) {
                            value = entry.getValue();
                            break;
                        }
                    }
                }
                if (value == null) { // 把对象参数值也转为字符串输出
                    Set<Entry<String, Object>> objectEntries = mMapObj.entrySet();
                    if (objectEntries != null) {
                        for (Entry<String, Object> entry : objectEntries) {
                            if (key.equalsIgnoreCase(entry.getKey())
                                    && entry.getValue() != null) {
                                value = entry.getValue().toString();
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 还是空值，再搜索属性值
        if (value == null && !mMapStr.containsKey(key) && !mMapObj.containsKey(key)) { // 属性只在字符串map或objectmap都不存在该key参数时才进行搜索
            // Reached only when neither map contains the exact key, so put("id", null) hides a
            // field named id. getField matches public fields, inherited ones included, by exact
            // name; otherwise the public fields are scanned case-insensitively.
            try {

                Field f = null;

                try {
                    f = getClass().getField(key);
                } catch (Exception e) {
                }

                if (f != null) {
                    int modifiers = f.getModifiers();
                    if (Modifier.isStatic(modifiers)
                            || Modifier.isFinal(modifiers)
                            || Modifier.isPrivate(modifiers)) { // 跳过静态、final和私有字段
                        return value;
                    }
                    Object v = f.get(this);
                    if (v != null) {
                        // String concatenation renders the field through toString; a null field
                        // leaves the result null.
                        value = "" + v;
                    }
                } else {
                    Field fields[] = getClass().getFields();
                    if (fields != null && fields.length > 0) {
                        for (Field field : fields) {
                            int modifiers = field.getModifiers();
                            if (Modifier.isStatic(modifiers)
                                    || Modifier.isFinal(modifiers)
                                    || Modifier.isPrivate(modifiers)) { // 跳过静态、final和私有字段
                                continue;
                            }
                            if (key.equalsIgnoreCase(field.getName())) {
                                Object v = field.get(this);
                                if (v != null) {
                                    value = "" + v;
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }

        }

        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultVal) {
        // 如果默认值null 无法判断类型
        if (defaultVal == null) {
            // With a null default none of the type checks below match, so the call always returns
            // null.
            LogUtil.e("FNParam 的 get 默认值不能为null，因为null无法识别类型，导致返回值也返回null -> FNParam.get(" + key
                    + ", " + defaultVal + ")");
        }

        Object value = defaultVal;
        String valueStr = get(key);
        // A missing or blank value returns the default unchanged.
        if (valueStr != null && valueStr.trim().length() > 0) {
            try {
                // Number parse failures are swallowed and return the default, e.g. get("age", 0)
                // on "abc" returns 0; a default of a type not listed here is also returned as is.
                if (defaultVal instanceof Integer) {
                    value = Integer.valueOf(valueStr);
                } else if (defaultVal instanceof Boolean) {
                    // Only "true" or "1", in any case, give true; any other text gives false
                    // rather than the default, e.g. "yes" gives false.
                    value = "true".equalsIgnoreCase(valueStr) || "1".equalsIgnoreCase(valueStr);
                } else if (defaultVal instanceof Long) {
                    value = Long.valueOf(valueStr);
                } else if (defaultVal instanceof Float) {
                    value = Float.valueOf(valueStr);
                } else if (defaultVal instanceof Double) {
                    value = Double.valueOf(valueStr);
                } else if (defaultVal instanceof Short) {
                    value = Short.valueOf(valueStr);
                } else if (defaultVal instanceof Byte) {
                    value = Byte.valueOf(valueStr);
                } else if( defaultVal instanceof String){
					value = valueStr;
				}
            } catch (Exception e) {
            }
        }
        return (T) value;
    }

    public String toJson() {
        return toJsonObject().toString();
    }

    public JSONObject toJsonObject() {
        return JsonBinder.toJsonObject2(this, true);
    }

    public void fromJson(String json) {
        try {
            // Null or blank input leaves the entity unchanged; a parse error is printed and
            // swallowed.
            if (json == null || json.trim().length() <= 0)
                return;

            // The raw text is passed on so JsonBinder can tell quoted array items from numbers by
            // searching the source.
            fromJson(new JSONObject(json), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fromJson(JSONObject json) {
        // No raw text is available here, so array item types are judged from the array's own text.
        fromJson(json, null);
    }

    private void fromJson(final JSONObject json, final String rawJsonString) {
       JsonBinder.fillFromJson(this, json, rawJsonString);
    }

    @Override
    public String toString() {
        // Produces text such as [name=a, age=3, extra=x]: fields first, then the string map, then
        // the object map.
        StringBuilder buf = new StringBuilder(1024);
        buf.append("[");

        // 获取对象所有属性
        Field[] fields = FIELDS;
        // Falls back to public fields, inherited ones included, when the subclass declares none.
        if (fields == null || fields.length == 0) {
            fields = getClass().getFields();
        }
        if (fields != null) {
            for (Field f : fields) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers)
                        || Modifier.isFinal(modifiers)
                        || Modifier.isPrivate(modifiers)) { // 跳过静态、final和私有字段
                    continue;
                }
                try {
                    Object value = f.get(this);
                    String valueStr = "" + value;
                    buf.append(f.getName());
                    buf.append("=");
                    buf.append(valueStr);
                    buf.append(", ");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // 获取普通map参数
        Set<Entry<String, String>> stringEntries = map().entrySet();
        if (stringEntries != null) {
            for (Entry<String, String> entry : stringEntries) {
                buf.append(entry.getKey());
                buf.append("=");
                buf.append(entry.getValue());
                buf.append(", ");
            }
        }

        //  获取对象map参数
        Set<Entry<String, Object>> objectEntries = mapObj().entrySet();
        if (stringEntries != null) {
            for (Entry<String, Object> entry : objectEntries) {
                buf.append(entry.getKey());
                buf.append("=");
                buf.append(entry.getValue());
                buf.append(", ");
            }
        }

        // 去掉最后一个逗号
        if (buf.length() > 2 && buf.charAt(buf.length() - 2) == ',') {
            buf.delete(buf.length() - 2, buf.length());
        }

        buf.append("]");
        return buf.toString();
    }
}
