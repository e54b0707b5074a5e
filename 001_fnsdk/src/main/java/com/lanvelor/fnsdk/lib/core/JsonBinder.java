/*
 * Converts objects to org.json values and back by reflection. Going out, toJsonObject2 writes each
 * non-static, non-final, non-private field and, for an FNEntity, both of its maps, passing every
 * value through valueToJson, which recurses into entities and lists. Coming in, fillFromJson
 * matches each JSON key to a field case-insensitively and hands it to assignFieldValue; keys
 * without a field go into the entity's maps, with arrays turned into lists whose element type
 * parseJsonList guesses. Typed list fields take their element class from the field's generic
 * signature and are built by parseTypedList, recursing for nested entities and lists. parseValueAs
 * is the shared text-to-number-or-boolean converter with a fallback default.
 */
package com.lanvelor.fnsdk.lib.core;

import com.lanvelor.fnsdk.lib.sdk.FNParam;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 辅助下fnentity类的json由实体向json值和json向实体值的转换
 *
 */
class JsonBinder {



    /**
     * containsNullProperty true writes fields whose value converts to null; false leaves them out.
     * Object map entries with null values are left out either way.
     */
    protected static JSONObject toJsonObject2(Object obj, boolean containsNullProperty) {
        JSONObject json = new JSONObject();

        FNEntity entity = null;
        if( obj instanceof FNEntity){
            entity = (FNEntity)obj;
        }

        // 获取对象所有属性
        Field[] fields = null;
        // An FNEntity uses its cached array of the concrete class's declared fields; any other
        // object reads its declared fields here, and public fields are used only when that comes
        // back empty.
        if (entity != null && entity.FIELDS().length > 0) {
            fields = entity.FIELDS();
        } else {
            fields = obj.getClass().getDeclaredFields();
        }
        if (fields == null || fields.length == 0) {
            fields = obj.getClass().getFields();
        }
        if (fields != null) {
            for (Field f : fields) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isPrivate(modifiers)) {
                    continue;
                }

                String key = f.getName();
                Object value = fieldToJsonValue(obj, f, containsNullProperty);
                if (value != null || containsNullProperty) {
                    try {
                        json.put(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Plain objects contribute only their fields.
        if (entity == null) {
            return json;
        }

        // 获取普通map参数
        Set<Entry<String, String>> stringEntries = entity.map().entrySet();
        if (stringEntries != null) {
            for (Entry<String, String> entry : stringEntries) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 获取对象map参数
        Set<Entry<String, Object>> objectEntries = entity.mapObj().entrySet();
        if (stringEntries != null) {
            for (Entry<String, Object> entry : objectEntries) {
                try {
                    Object value = entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    // The value's runtime class picks the conversion, so a list becomes an array
                    // and an entity a nested object; unsupported types give null.
                    Object jsonValue = valueToJson(value, value.getClass(), containsNullProperty);
                    json.put(entry.getKey(), jsonValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return json;
    }

    /**
     * A read failure is printed and treated as a null value.
     */
    private static Object fieldToJsonValue(Object obj, Field f, boolean containsNullProperty) {
        Object value = null;
        try {
            value = f.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valueToJson(value, f.getType(), containsNullProperty);
    }

    /**
     * Chooses by declared type: strings and primitive or boxed numbers and booleans pass through,
     * entities become nested objects, lists become arrays, and a declared Object is resolved again
     * by its runtime class; any other type, such as a Map or an array, yields null.
     */
    private static Object valueToJson(Object value, Class type, boolean containsNullProperty) {
        if (value == null) {
            return null;
        }
        Object jsonValue = null;
        if (type == String.class || type == int.class || type == Integer.class
                || type == boolean.class || type == Boolean.class
                || type == float.class || type == Float.class
                || type == double.class || type == Double.class
                || type == long.class || type == Long.class
                || type == byte.class || type == Byte.class
                || type == short.class || type == Short.class
                || type == char.class) {
            jsonValue = value;
        } else if (FNEntity.class.isAssignableFrom(type)) { // fnentity子类
            jsonValue = toJsonObject2(value, containsNullProperty);
        } else if (List.class.isAssignableFrom(type)) {
            jsonValue = listToJsonArray((List<?>) value);
        } else if (type == Object.class) { // 取对象的class
            Class vc = value.getClass();
            // Ends the recursion: a bare Object instance would otherwise call this method again
            // with the same type forever, so it yields null instead.
            if (vc != Object.class) {
                jsonValue = valueToJson(value, vc, containsNullProperty);
            }
        }
        return jsonValue;
    }

    /**
     * Null items are skipped, so the array can be shorter than the list; items of types not
     * handled below are put as null.
     */
    private static Object listToJsonArray(List<?> list) {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        if (list.size() <= 0) {
            return array;
        }

        for (Object obj : list) {
            if (obj == null)
                continue;
            // The item type comes from each runtime object because the list's element type is
            // erased.
            Class itemType = obj.getClass();
            Object item = null;
            if (itemType == String.class || itemType == int.class || itemType == Integer.class
                    || itemType == boolean.class || itemType == Boolean.class
                    || itemType == float.class || itemType == Float.class
                    || itemType == double.class || itemType == Double.class
                    || itemType == long.class || itemType == Long.class
                    || itemType == byte.class || itemType == Byte.class
                    || itemType == short.class || itemType == Short.class
                    || itemType == char.class) {
                item = obj;
            } else if (FNEntity.class.isAssignableFrom(itemType)) { // fnentity子类
                // Nested entities always include null properties here, whatever flag the outer
                // call used.
                item = ((FNEntity) obj).toJsonObject();
            } else if (List.class.isAssignableFrom(itemType)) { // 嵌套的list
                item = listToJsonArray((List<?>) obj);
            }
            array.put(item);
        }
        return array;
    }

    /**
     * 通过json对象填充对象属性和Map对象值
     */
    protected static void fillFromJson(final Object mObj, final JSONObject json, final String rawJsonString) {
        // Each key is handled in its own try, so one bad value is printed and the remaining keys
        // still load.
        if(mObj == null || json == null) return;

        FNEntity entity = null;
        if( mObj instanceof FNEntity){
            entity = (FNEntity)mObj;
        }
        
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            try {
                String key = (String) keys.next();

                // 空的json中字符串"null"，转成string类型的null
                String strValue = json.getString(key);
                // Tells a JSON null apart from the quoted string "null": only a value whose class
                // is not String becomes a Java null, so a field receives null for null but the
                // text "null" for "null".
                if ("null".equalsIgnoreCase(strValue)) {
                    Object nullValue = json.get(key);
                    if(nullValue == null) {
                        strValue = null;
                    } else if(nullValue.getClass() != String.class) {
                        strValue = null;
                    }
                }

                // 从实体字段的fnEntity填充字符串
                Field[] fields = null;
                if (entity != null) {
                    fields = entity.FIELDS();
                } else {
                    fields = mObj.getClass().getDeclaredFields();
                }
                boolean autoFillFromObject = false;
                if (fields != null) {
                    if (fields.length == 0) {
                        fields = mObj.getClass().getFields();
                    }
                    for (Field f : fields) {
                        int modifiers = f.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isPrivate(modifiers)) {
                            continue;
                        }

                        String fieldName = f.getName();
                        // Names match case-insensitively and the first match wins, so a key
                        // "USERID" fills a field userId.
                        if (fieldName.equalsIgnoreCase(key)) {
                            autoFillFromObject = true;
                            assignFieldValue(mObj, f, strValue, rawJsonString);
                            break;
                        }
                    }
                }

                // 其它字段，从map填充
                if (!autoFillFromObject && entity != null) {
                    // Text that parses as a typed array goes into the object map as a List;
                    // everything else, including "[]" and arrays whose type cannot be guessed,
                    // goes in as a string.
                    List<?> jsonList = parseJsonList(strValue, rawJsonString);
                    if (jsonList == null) {
                        entity.put(key, strValue); // 直接put字符串
                    } else {
                        entity.putObj(key, jsonList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static List<?> parseJsonList(String strValue, String rawJsonString) {
        try {
            // 快速判断是否为array
            if (strValue == null || strValue.length() <= 2 || strValue.charAt(0) != '[' || strValue.charAt(strValue.length() - 1) != ']') {
                return null;
            }

            List<Object> list;
            JSONArray jsonArray = new JSONArray(strValue);

            // 根据第一个元素判断list类型
            int valueType = 0; // 1=自定义对象, 2=字符串, 3=int, 4=double, 5=boolean
            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                if (value == null || value.length() == 0) { // 第一个元素为空时无法判断类型
                    break;
                }
                if (value.length() >= 2 && value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}') {
                    valueType = 1;
                    break;
                }

                // Searches the whole raw document for the element's text in quotes, so for ["a",1]
                // the first item is found as "\"a\"" and the list becomes strings; a quoted match
                // anywhere else in the document counts too.
                if (rawJsonString != null) { // 到原始json中判断value是否为字符串类型
                    if (rawJsonString.contains("\"" + value + "\"")) {
                        valueType = 2;
                        break;
                    }
                } else { // 没有原始json时，在数组字符串中判断
                    if (strValue.contains("\"" + value + "\"")) {
                        valueType = 2;
                        break;
                    }
                }
                char firstChar = value.charAt(0);
                if (firstChar == 'T' || firstChar == 't' || firstChar == 'F' || firstChar == 'f') {
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        valueType = 5;
                        break;
                    }
                }
                // A number that fits an int gives type 3, otherwise Double is tried, e.g.
                // "3000000000" overflows int and gives type 4; text that is neither leaves type 0.
                if (firstChar == '-' || (firstChar >= '0' && firstChar <= '9')) {
                    try {
                        Integer.valueOf(value);
                        valueType = 3;
                    } catch (Exception e1) {
                        try {
                            Double.valueOf(value);
                            valueType = 4;
                        } catch (Exception e2) {
                        }
                    }
                    break;
                }
                break;
            }
            // Type 0 matches no case and falls through to return null.
            switch (valueType) {
                case 1: // 自定义对象
                    list = new ArrayList<Object>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String jsonStr = jsonArray.getString(i);
                        // Object elements become FNParam instances filled from each item; an empty
                        // item leaves its instance unfilled but still added.
                        FNParam param = new FNParam();
                        if (jsonStr != null && jsonStr.length() > 0) {
                            param.fromJson(new JSONObject(jsonStr));
                        }
                        list.add(param);
                    }
                    return list;
                case 2: { // 字符串
                    list = new ArrayList<Object>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getString(i));
                    }
                    return list;
                }
                case 3: { // 数字-整型
                    list = new ArrayList<Object>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String strInt = jsonArray.getString(i);
                        try {
                            list.add(Integer.valueOf(strInt));
                        } catch (Exception e) { // 解析失败时，空字符串按0处理
                            if (strInt != null && strInt.length() == 0) {
                                list.add(0);
                            }
                        }
                    }
                    return list;
                }
                case 4: { // 数字-double
                    list = new ArrayList<Object>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String strDou = jsonArray.getString(i);
                        try {
                            list.add(Double.valueOf(strDou));
                        } catch (Exception e) { // 解析失败时，空字符串按0处理
                            if (strDou != null && strDou.length() == 0) {
                                list.add(0d);
                            }
                        }
                    }
                    return list;
                }
                case 5: { // boolean
                    list = new ArrayList<Object>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String strBool = jsonArray.getString(i);
                        // Any element other than "true", in any case, becomes false.
                        list.add(Boolean.valueOf("true".equalsIgnoreCase(strBool)));
                    }
                    return list;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Converts one JSON value held as text to the field's type and assigns it; assignment errors
     * such as a type mismatch are ignored and leave the field as it was.
     */
    private static void assignFieldValue(final Object mObj, final Field f, String strValue, final String rawJsonString) {
        if (f == null) {
            return;
        }

        // Types not matched below receive the raw string.
        Object value = strValue;
        Class fieldType = f.getType();

        // Object类型，根据泛型取子类
        if(fieldType == Object.class) {
            try {
                Type superClass = mObj.getClass().getGenericSuperclass();
                Class childClass = (Class<?>) ((ParameterizedType) superClass). getActualTypeArguments()[0];
                if(childClass != null) {
                    fieldType = childClass;
                }
            }catch(Throwable e) {
            }
        }

        // int
        if (fieldType == int.class || fieldType == Integer.class) {
            // parseValueAs returns the default for null or unparseable text, so a JSON null or
            // "abc" sets an int field to 0.
            value = parseValueAs(strValue, 0);
        }
        // boolean
        else if (fieldType == boolean.class || fieldType == Boolean.class) {
            value = parseValueAs(strValue, false);
        }
        // float
        else if (fieldType == float.class || fieldType == Float.class) {
            value = parseValueAs(strValue, 0f);
        } else if (fieldType == double.class || fieldType == Double.class) {
            value = parseValueAs(strValue, 0d);
        }
        // long
        else if (fieldType == long.class || fieldType == Long.class) {
            value = parseValueAs(strValue, 0l);
        }
        // string
        else if (fieldType == String.class) {
            value = strValue;
        }
        // fnentity子类
        else if (FNEntity.class.isAssignableFrom(fieldType)) {
            // A new instance from the no-arg constructor is filled recursively; null text or any
            // failure leaves the field null.
            value = null;
            if (strValue != null) {
                try {
                    Object child = fieldType.newInstance();
                    fillFromJson(child, new JSONObject(strValue), rawJsonString);
                    value = child;
                } catch (Exception e) {
                    value = null;
                    e.printStackTrace();
                }
            }
        }
        // list
        else if (List.class.isAssignableFrom(fieldType)) { // 判断list类型，示例：ArrayList<Integer> integerList = new ArrayList<Integer>();
                                                           // -- 获取后的对象fields[a].getType()=java.util.ArrayList，fields[a].getGenericType()=java.util.ArrayList<java.lang.Integer>
            value = null;
            // A null value sets the list field to null; otherwise the element class and the full
            // type name steer parseTypedList.
            if (strValue != null) {
                Class eleType = getListElementClass(f);
                value = parseTypedList(eleType, strValue, getListElementTypeName(f), rawJsonString);
            }
        }

        try {
            f.set(mObj, value);
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first type argument as text, e.g. "class java.lang.Integer" or
     * "java.util.List<java.lang.String>"; a raw List field fails the cast and gives null.
     */
    private static String getListElementTypeName(Field f) {
        try {
            Type genericType = f.getGenericType();

            // 只取第一层泛型
            ParameterizedType parameterizedType = (ParameterizedType) genericType;
            Type typeArg = parameterizedType.getActualTypeArguments()[0];
            return typeArg.toString();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves the first type argument to its raw class after stripping "class " and any generic
     * arguments, e.g. java.util.List<java.lang.String> gives java.util.List.
     */
    private static Class getListElementClass(Field f) {
        try {
            Type genericType = f.getGenericType();

            // 只取第一层泛型
            ParameterizedType parameterizedType = (ParameterizedType) genericType;
            Class eleType = null;
            Type typeArg = parameterizedType.getActualTypeArguments()[0];

            String cname = typeArg.toString(); // 例如 class java.lang.Integer 或 java.util.Map<java.lang.String, java.lang.String>
            if(cname.contains("<") && cname.contains(">")) { // 泛型中的泛型情况
                cname = cname.replace("class ", ""); // 去class前置词
                int bracketIndex = cname.indexOf("<");
                String rawName = cname.substring(0, bracketIndex);
                String argsName = cname.substring(bracketIndex+1,cname.length()-1);
                eleType = Class.forName(rawName);
            } else {
                eleType = Class.forName(cname.replace("class ", ""));
            }
            return eleType;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the text between the first "<" and the final character, e.g.
     * "java.util.List<java.lang.Integer>" gives "java.lang.Integer"; text without "<" makes
     * substring throw and gives null.
     */
    private static String extractElementTypeName(String cname) {
        if (cname == null)
            return null;
        try {
            cname = cname.replace("class ", ""); // 去class前置词
            int bracketIndex = cname.indexOf("<");
            String rawName = cname.substring(0, bracketIndex);
            String argsName = cname.substring(bracketIndex+1,cname.length()-1);
            return argsName;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Strips "class " and everything from the first "<", then loads the class, e.g.
     * "java.util.List<java.lang.String>" loads java.util.List; failures give null.
     */
    private static Class loadClassByName(String cname) {
        try {
            if (cname == null)
                return null;
            cname = cname.replace("class ","");
            String []parts = cname.split("<");
            cname = parts[0];
            return Class.forName(cname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Any exception outside the per-element fallback, such as text that is not an array or an
     * entity item that is not an object, discards the whole list and returns null.
     */
    private static List<?> parseTypedList(Class eleType, String jsonArrayString, String elementTypeName, String rawJsonString) {
        try {
            List list = new ArrayList<>();
            JSONArray array = new JSONArray(jsonArrayString);
            for(int i=0; i<array.length(); i++) {
                // A null element class skips every item, giving an empty list.
                if(eleType == null) continue;

                Object obj = null;
                // 基本类型处理
                // String
                if(eleType == String.class) {
                    obj = array.getString(i);
                }
                // int
                else if(eleType == int.class || eleType == Integer.class) {
                    // Unparseable numbers become the zero default.
                    obj = parseValueAs(array.getString(i), 0);
                }
                // boolean
                else if(eleType == boolean.class || eleType == Boolean.class) {
                    obj = parseValueAs(array.getString(i), false);
                }
                // float
                else if(eleType == float.class || eleType == Float.class) {
                    obj = parseValueAs(array.getString(i), 0f);
                }
                // double
                else if(eleType == double.class || eleType == Double.class) {
                    obj = parseValueAs(array.getString(i), 0d);
                }
                // long
                else if(eleType == long.class || eleType == Long.class) {
                    obj = parseValueAs(array.getString(i), 0l);
                }
                // 实体对象处理-继承fnentity类
                else if(FNEntity.class.isAssignableFrom(eleType)) {
                    obj = eleType.newInstance();
                    fillFromJson(obj, array.getJSONObject(i), rawJsonString);
                }
                // 下级泛型中的list
                else if(List.class.isAssignableFrom(eleType)) {
                    // For a nested list the type name is peeled one level and the method recurses,
                    // e.g. List<List<Integer>> passes "java.util.List<java.lang.Integer>" here,
                    // loads List, and parses the inner array with Integer and "java.lang.Integer".
                    Class c = loadClassByName(elementTypeName);
                    if(c != null && List.class.isAssignableFrom(c)) {
                        List newlist = new ArrayList();
                        JSONArray array2 = array.getJSONArray(i);
                        String innerTypeName = extractElementTypeName(elementTypeName);
                        obj = parseTypedList(loadClassByName(innerTypeName), array2.toString(), innerTypeName, rawJsonString);
                    }
                } else {
                    // 元素是一般对象，也解析
                    try {
                        // Other classes are instantiated and filled from the item; a failure
                        // leaves a null element.
                        obj = eleType.newInstance();
                        fillFromJson(obj, array.getJSONObject(i), rawJsonString);
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                }
                // Null elements are still added, keeping positions aligned with the array.
                list.add(obj);
            }
            return list;
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The type comes from the default's runtime class, which is always boxed, so the boxed checks
     * are the ones that match. Null text or a parse failure returns the default, a default of any
     * other type is returned unchanged, and a null default throws inside the try and returns null.
     */
    protected static <T> T parseValueAs(String strValue, T defaultVal) {
        try {
            Class cType = defaultVal.getClass();
            if(strValue == null) {
                return defaultVal;
            }
            if(cType == int.class || cType == Integer.class) {
                return (T)Integer.valueOf(strValue);
            }
            if(cType == boolean.class || cType == Boolean.class) {
                // "1" counts as true as well as "true" in any case; other text gives false.
                return  (T)Boolean.valueOf("true".equalsIgnoreCase(strValue) || "1".equalsIgnoreCase(strValue));
            }
            if(cType == float.class || cType == Float.class) {
                return (T)Float.valueOf(strValue);
            }
            if(cType == long.class || cType == Long.class) {
                return (T)Long.valueOf(strValue);
            }
            if(cType == double.class || cType == Double.class) {
                return (T)Double.valueOf(strValue);
            }
            if(cType == short.class || cType == Short.class) {
                return (T)Short.valueOf(strValue);
            }
            if(cType == byte.class || cType == Byte.class) {
                return (T)Byte.valueOf(strValue);
            }
        } catch (Exception e) {
        }
        return defaultVal;
    }
}
