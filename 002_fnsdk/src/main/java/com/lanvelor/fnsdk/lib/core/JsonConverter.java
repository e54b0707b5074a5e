/*
 * Converts between entity objects and org.json values by reflection. Writing walks an object's
 * non-static, non-final, non-private fields, passing scalars through as they are, turning nested
 * FNEntity values into JSONObjects and lists into JSONArrays, then appends the entity's string and
 * object maps. Reading iterates the JSON keys, matches each case-insensitively against the same
 * field set and converts the value's string form to the field's type, recursing for nested
 * entities and typed lists; keys with no matching field go into the entity's maps. Errors are
 * printed or ignored per key, so one bad value does not stop the rest.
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

class JsonConverter {
	
	protected static JSONObject toJsonObject2(final Object obj, final boolean includeNullFields) {
		final JSONObject jobj = new JSONObject();
		
		FNEntity entity = null;
		if (obj instanceof FNEntity){
			entity = (FNEntity)obj;
		}
		
		Field[] fs = null;
		// Prefers the entity's cached fields; other objects use their declared fields, and public
		// fields only when none are declared.
		if (entity != null && entity.FIELDS().length > 0) {
			fs = entity.FIELDS();								// 优先读取定义字段，含私有字段
		} else {
			fs = obj.getClass().getDeclaredFields();
		}
		
		if (fs == null || fs.length == 0) {
			fs = obj.getClass().getFields();	
		}
		
		if (fs != null) {
			for (Field fd : fs) {
				int mod = fd.getModifiers();
		    	if ( Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod)) {
		    		continue;
		    	}
		    	
		    	String fieldName = fd.getName();
		    	
		    	// 对属性值进行类型检测
		    	Object fieldVal = fieldToJson(obj, fd, includeNullFields);
		    	// 没有取到值且不包含空字段时不设置属性
		    	if (fieldVal != null || includeNullFields) {
		    		try {
						jobj.put(fieldName, fieldVal);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			}
		}
		
		// Map entries are written after the fields, so a map key equal to a field name replaces
		// that field's value in the result.
		if (entity != null) {
			Set<Entry<String, String>> entries = entity.map().entrySet();
			if (entries != null) {
				for (Entry<String, String> item : entries) {
					try {
						jobj.put(item.getKey(), item.getValue());
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			Set<Entry<String, Object>> entries1 = entity.mapObj().entrySet();
			if (entries != null) {
				for (Entry<String, Object> item : entries1) {
					try {
						Object value = item.getValue();
						// Null object-map values are skipped whatever includeNullFields says.
						if (value == null)
							continue;
						
						// Converted by runtime class, so a List value becomes a JSONArray and an
						// entity a JSONObject.
						value = valueToJson(value, value.getClass(), includeNullFields);
						
						jobj.put(item.getKey(), value);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return jobj;
	}
	
	/**
	 * 转换字段值
	 */
	private static Object fieldToJson(final Object obj, final Field field, final boolean includeNullFields) {
		// 先取得字段的值
		Object fieldVal = null;
		try {
			fieldVal = field.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return valueToJson(fieldVal, field.getType(), includeNullFields);
	}
	
	/**
	 * 将值转为json兼容的值
	 */
	private static Object valueToJson(final Object fieldVal, final Class<?> fieldType,
			final boolean includeNullFields) {

		// The branch is chosen by the declared type, not the runtime type of the value.
		if (fieldVal == null)
			return null;

		Object val = null;

		Class<?> fclass = fieldType;
		if (fclass == String.class || fclass == int.class || fclass == Integer.class || 
				fclass == boolean.class || fclass == Boolean.class || fclass == float.class || 
				fclass == Float.class || fclass == double.class || fclass == Double.class || 
				fclass == long.class || fclass == Long.class || fclass == byte.class || 
				fclass == Byte.class || fclass == short.class || fclass == Short.class || 
				fclass == char.class) {
			val = fieldVal;
		}
		else if (FNEntity.class.isAssignableFrom(fclass)) {
			val = toJsonObject2(fieldVal, includeNullFields);
		}
		else if (List.class.isAssignableFrom(fclass)) {
			val = listToJsonArray((List<?>) fieldVal);
		}
		else if (fclass == Object.class) {
			Class<?> oclass = fieldVal.getClass();
			if (oclass != Object.class)
				return valueToJson(fieldVal, oclass, includeNullFields);
		}

		return val;
	}
	
	private static Object listToJsonArray(final List<?> list) {
		if (list == null)
			return null;
		
		JSONArray jarray = new JSONArray();
		
		if (list.size() > 0) {
			for (Object item : list) {
				// Null items are skipped, so the array can be shorter than the list; e.g. [1,
				// null, "a"] gives [1,"a"]. Items of unlisted types are put as null.
				if (item == null)
					continue;
				
				Class<?> fclass = item.getClass();
				Object val = null;
				if (fclass == String.class || fclass == int.class || fclass == Integer.class
						|| fclass == boolean.class || fclass == Boolean.class || fclass == float.class
						|| fclass == Float.class || fclass == double.class || fclass == Double.class
						|| fclass == long.class || fclass == Long.class || fclass == byte.class
						|| fclass == Byte.class || fclass == short.class  || fclass == Short.class
						|| fclass == char.class) {
					val = item;
				} else if (FNEntity.class.isAssignableFrom(fclass)) {
					// Nested entities always use toJsonObject, which includes null fields,
					// whatever the caller asked for.
					val = ((FNEntity)item).toJsonObject();
				} else if (List.class.isAssignableFrom(fclass)) {
					val = listToJsonArray((List<?>)item);
				}
				
				jarray.put(val);
			}
		}
		
		return jarray;
	}
	
	/**
	 * Json数据串填充obj
	 * @param obj 要填充的对象
	 * @param jobj Json数据串
	 */
	protected static void populateFromJson(final Object obj, final JSONObject jobj) {
		if (obj == null || jobj == null)
			return;
		
		FNEntity entity = null;
		if (obj instanceof FNEntity){
			entity = (FNEntity)obj;
		}
		
		Iterator<?> iter = jobj.keys();					// json的键值
		while (iter.hasNext()) {
			try {
				String key = (String) iter.next();
				// getString gives the text form of any value, so nested objects and arrays arrive
				// as JSON text and are parsed again below.
				String value = jobj.getString(key);
				
				// A JSON null also reads as "null"; JSONObject.NULL is not a String, so it becomes
				// Java null, while the literal string "null" is kept.
				if ("null".equalsIgnoreCase(value)) {
					Object ovalue = jobj.get(key);
					if (ovalue == null)
						value = null;
					else {
						Class<?> ovc = ovalue.getClass();
						if (ovc != String.class) {
							value = null;
						}
					}
				}	
				
				boolean isf = false;					// 是否存在字段
				
				Field[] fs;
				if (entity != null) {
					// The field set is looked up again for every key.
					fs = entity.FIELDS();		// 所有字段
				} else {
					fs = obj.getClass().getDeclaredFields();
				}
				
				if (fs != null) {
					if (fs.length == 0) {
						fs = obj.getClass().getFields();
					}
					
					for (Field fd : fs) {
						int mod = fd.getModifiers();
				    	if ( Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod)) {
				    		continue;
				    	}
				    	
				    	String fieldName = fd.getName();
				    	
				    	// Matching is case-insensitive and the first matching field wins, so a key
				    	// "NAME" fills a field name.
				    	if (!fieldName.equalsIgnoreCase(key))
				    		continue;
				    	
				    	isf = true;
					    
					    setFieldValue(obj, fd, value);
					    break;
					}
				}
				
				// Keys with no field are stored in the entity's maps; for plain objects they are
				// dropped.
				if (!isf && entity != null) {
					Object objValue = null;
					// Only text of the form "[...]" longer than two characters is tried as an
					// array, so "[]" is stored as a string; text that fails to parse also falls
					// back to the string map.
					if (value != null && value.length() > 2 && value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
						// 若是json串的List
						try {
							JSONArray jarray = new JSONArray(value);
							
							Object elemValue = null;
							objValue = new ArrayList<Object>();
							
							for (int i = 0; i < jarray.length(); i++) {
								elemValue = jarray.get(i);
								
								// Object elements become FNParam instances, other elements are
								// kept as parsed; e.g. [{"a":1},2] gives a list of an FNParam and
								// 2.
								if (elemValue.getClass() == JSONObject.class) {
									FNParam pm = new FNParam();
									pm.fromJson((JSONObject) elemValue);
									((List<FNParam>) objValue).add(pm);
								} else {
									((List<Object>) objValue).add(elemValue);
								}
							}
						} catch (Exception e) {}
					}
					
					if (objValue == null) {
						entity.put(key, value);
					} else {
						entity.putObj(key, objValue);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 设置字段值
	 * @param model 对象
	 * @param field 字段
	 * @param value 字符串值
	 */
	@SuppressWarnings("unchecked")
	private static void setFieldValue(final Object model, final Field field, String value) {
		if (field == null)
			return;
		
		Object newVal = value;
		Class<?> fieldClz = field.getType();
		
		// An Object-typed field takes the first type argument of the model's generic superclass,
		// e.g. a model extending Base<Integer> parses the field as Integer; if that lookup fails
		// the raw string is assigned.
		if (fieldClz == Object.class) {
			try {
				// 读取obj父类的泛型参数作为字段类型
				ParameterizedType ptType = (ParameterizedType)model.getClass().getGenericSuperclass();
				Class<?> actualType = (Class<?>) ptType.getActualTypeArguments()[0];
				if (actualType != null) {
					fieldClz = actualType;
				}
			} catch (Throwable t){}
		}
		
		// Numeric and boolean fields use parseValueOr, so null or unparsable text gives 0, 0.0 or
		// false rather than an error.
		if (fieldClz == int.class || fieldClz == Integer.class) {
			newVal = parseValueOr(value, 0);
		}
		else if (fieldClz == boolean.class || fieldClz == Boolean.class) {
			newVal = parseValueOr(value, false);
		}
		else if (fieldClz == float.class || fieldClz == Float.class) {
			newVal = parseValueOr(value, 0.0f);
		}
		else if (fieldClz == long.class || fieldClz == Long.class) {
			newVal = parseValueOr(value, 0l);
		}
		else if (fieldClz == double.class || fieldClz == Double.class) {
			newVal = parseValueOr(value, 0.0);
		}
		else if (fieldClz == String.class) {
			newVal = value;
		}
		else if (FNEntity.class.isAssignableFrom(fieldClz)) {
			// The value is JSON text for a nested object; a null value leaves the field set to
			// null, and a parse failure also sets it to null.
			if (value != null) {
				try {
					newVal = ((Class<Object>)fieldClz).newInstance();
					populateFromJson(newVal, new JSONObject(value));
				} catch (Exception e) {
					newVal = null;
					e.printStackTrace();
				}
			}
		} 
		else if (List.class.isAssignableFrom(fieldClz)) {
			if (value != null) {
				//List类
				Class<?> valueClass = getListElementClass(field);
				String elemType = getListElementTypeName(field);
				
				newVal = parseJsonList(valueClass, value, elemType);
			}
		}

		try {
			// Assignment errors are ignored, leaving the field as it was.
			field.set(model, newVal);
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the Type text of the first type argument, e.g. "class java.lang.String" or
	 * "java.util.List<java.lang.Integer>"; a raw List field fails the cast and gives null.
	 */
	private static String getListElementTypeName(Field fd) {
		try {
			// 得到泛型参数的类型名
		    ParameterizedType type = (ParameterizedType) fd.getGenericType();
		    Type arg = type.getActualTypeArguments()[0];
		    return arg.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	private static Class<?> getListElementClass(Field fd) {
		try {
			// 得到泛型里的class类型对象
		    ParameterizedType type = (ParameterizedType) fd.getGenericType();
		    Type arg = type.getActualTypeArguments()[0];
		    Class<?> valueClass = null;
		    
		    String argStr = arg.toString();
		    
		    // A parameterized element type is reduced to its raw class, e.g.
		    // "java.util.List<java.lang.Integer>" loads java.util.List.
		    if (argStr.contains("<") && argStr.contains(">")) {
		    	argStr = argStr.replace("class ", "");
	    		int st = argStr.indexOf("<");
	    		String clsName = argStr.substring(0, st);
	    		String clsArg = argStr.substring(st + 1, argStr.length() - 1);
	    		
	    		valueClass = Class.forName(clsName);
		    } else {
		    	// A plain element type such as "class java.lang.String" loads java.lang.String.
		    	valueClass = Class.forName(argStr.replace("class ", ""));
		    }
		    
		    return valueClass;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the text inside the outer angle brackets, e.g. "java.util.List<java.lang.Integer>"
	 * gives "java.lang.Integer"; text without "<" makes substring throw, which returns null.
	 */
	private static String extractTypeArgName(String typeArgName) {
		if (typeArgName == null)
			return null;
		
		try {
			// 取出泛型参数部分的类型名
		    String argStr = typeArgName.replace("class ", "");
	    	int st = argStr.indexOf("<");
	    	String clsName = argStr.substring(0, st);
	    	String clsArg = argStr.substring(st + 1, argStr.length() - 1);
	    	
	    	return clsArg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Drops the "class " prefix and any generic part before loading, e.g.
	 * "java.util.List<java.lang.Integer>" loads java.util.List.
	 */
	private static Class<?> loadClassForName(String typeName) {
		if (typeName == null)
			return null;
		
		try {
			// 加载类，失败时返回null
		    return Class.forName(typeName.replace("class ", "").split("<")[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static List<Object> parseJsonList(Class<?> valueClass, String value, String elemType) {
		List<Object> oList = null;
		
		try {
			oList = new ArrayList<Object>();
			
			JSONArray jarr = new JSONArray(value);
			for (int i = 0; i < jarr.length(); i++) {
				Object listElem = null;
				
				if (valueClass != null) {
					listElem = null;
					
					if (valueClass == String.class) {
						listElem = jarr.getString(i);
					}
					else if (valueClass == int.class || valueClass == Integer.class) {
						String s = jarr.getString(i);
						listElem = parseValueOr(s, 0);
					}
					else if (valueClass == boolean.class || valueClass == Boolean.class) {
						String s = jarr.getString(i);
						listElem = parseValueOr(s, false);
					}
					else if (valueClass == float.class || valueClass == Float.class) {
						String s = jarr.getString(i);
						listElem = parseValueOr(s, 0.0f);
					}
					else if (valueClass == long.class || valueClass == Long.class) {
						String s = jarr.getString(i);
						listElem = parseValueOr(s, 0l);
					}
					else if (valueClass == double.class || valueClass == Double.class) {
						String s = jarr.getString(i);
						listElem = parseValueOr(s, 0.0);
					}
					else if (FNEntity.class.isAssignableFrom(valueClass)) {
						listElem = ((Class<Object>)valueClass).newInstance();
						populateFromJson(listElem, jarr.getJSONObject(i));
					} else if(List.class.isAssignableFrom(valueClass)) {
						String innerElemType = extractTypeArgName(elemType);
						Class<?> innerElemClass = loadClassForName(innerElemType);
						if (innerElemClass != null) {
							List<Object> innerList = new ArrayList<Object>();
							JSONArray arr = jarr.getJSONArray(i);
							if (arr != null) {
								innerList = parseJsonList(innerElemClass, arr.toString(), innerElemType);
							}
							listElem = innerList;
						}
					}
					else {
						// Other classes are instantiated and filled the same way; a failure still
						// adds a null element, keeping positions aligned with the array.
						try {
							listElem = ((Class<Object>)valueClass).newInstance();
							populateFromJson(listElem, jarr.getJSONObject(i));
						}
						catch (Throwable t) {
							t.printStackTrace();
						}
					}
					
					oList.add(listElem);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			oList = null;
		}
		
		return oList;
	}
	
	/**
	 * 将value值转为默认类型数据
	 */
	protected static <T> T parseValueOr(String value, T defV) {
		// The runtime class of defV picks the parser; e.g. parseValueOr("12", 0) gives 12, ("x",
		// 0) gives 0 and (null, false) gives false. A null defV makes getClass throw and the
		// result is null.
		T out = defV;
		try {
			@SuppressWarnings("unchecked")
			Class<T> valueClass = (Class<T>)defV.getClass();
			
			if (value == null){
				return out;
			}
			
	    	if (valueClass == int.class || valueClass == Integer.class) {
	    		out = (T)(Integer)Integer.parseInt(value);
	    	}
	    	else if (valueClass == boolean.class || valueClass == Boolean.class) {
	    		// Only "true" or "1" in any case give true; any other text gives false, not defV.
	    		out = (T)(Boolean)("true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value));
	    	}
	    	else if (valueClass == float.class || valueClass == Float.class) {
	    		out = (T)(Float)Float.parseFloat(value);
	    	}
	    	else if (valueClass == long.class || valueClass == Long.class) {
	    		out = (T)(Long)Long.parseLong(value);
	    	}
	    	else if (valueClass == double.class || valueClass == Double.class) {
	    		out = (T)(Double)Double.parseDouble(value);
	    	}
			else if (valueClass == short.class || valueClass == Short.class) {
				out = (T)(Short)Short.parseShort(value);
			}
			else if (valueClass == byte.class || valueClass == Byte.class) {
				out = (T)(Byte)Byte.parseByte(value);
			}
		}
		catch (Exception ex){}
		
		return out;
	}

}
