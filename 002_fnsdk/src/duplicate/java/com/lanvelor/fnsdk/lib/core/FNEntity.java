/*
 * Holds a loosely typed record: subclasses declare public fields, and any other values go into two
 * insertion-ordered maps, one of strings and one of arbitrary objects. The constructor caches the
 * concrete class's own declared fields, which copyFrom, toString and JsonConverter walk while
 * skipping static, final and private ones. get looks in the string map, then the object map, first
 * by exact key and then case-insensitively, and finally falls back to a public field of that name.
 * JSON reading and writing go through JsonConverter, which fills matching fields and stores
 * unmatched keys in the maps.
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

public class FNEntity {
	
	/**
	 * Extra string values by key; null values are allowed, and the LinkedHashMap keeps insertion
	 * order, which toString and the JSON output follow.
	 */
	private final Map<String, String> mMapStr = new LinkedHashMap<String, String>();
	/**
	 * Extra values of any type, such as lists or nested entities, written to JSON through
	 * JsonConverter.valueToJson.
	 */
	private final Map<String, Object> mMapObj = new LinkedHashMap<String, Object>();
	
	/**
	 * Fields declared by the runtime subclass itself, captured once; inherited fields are not
	 * included.
	 */
	private final Field[] FIELDS;
	protected Field[] FIELDS() {
		return FIELDS == null ? new Field[0] : FIELDS;
	}
	private static Field[] getFields(Class<?> rclass) {
		if(rclass != null)
			return rclass.getDeclaredFields();
		return new Field[0];
	}
	public FNEntity() {
		// For a bare FNEntity this yields only its own private fields, which every walker skips.
		FIELDS = getFields(this.getClass());
	}

	
	/**
	 * 设置键值对
	 */
	public void put(String key, String value) {
		// A null key is dropped silently; a null value is stored.
		if (key == null)
			return;
		
		mMapStr.put(key, value);
	}
	
	/**
	 * 设置键值对
	 */
	public void putObj(String key, Object value) {
		if (key == null)
			return;
		
		mMapObj.put(key, value);
	}
	
	/**
	 * 返回数据
	 */
	public Map<String, String> map() {
		// Returns the live map itself, so changes made by the caller change this entity.
		return mMapStr;
	}
	public Map<String, Object> mapObj() {
		return mMapObj;
	}
	/**
	 * 返回数据中的所有键
	 * @return 返回数据中的所有键
	 */
	public List<String> keys() {
		// Copies the keys so the caller can modify the list without touching the map.
		List<String> ss = new ArrayList<String>();
		ss.addAll(mMapStr.keySet());
		return ss;
	}

	public List<String> objKeys() {
		List<String> ss = new ArrayList<String>();
		ss.addAll(mMapObj.keySet());
		return ss;
	}
	
	/**
	 * 清除所有数据
	 */
	public void clear() {
		mMapStr.clear();
		mMapObj.clear();
	}
	
	/**
	 * 解析json为对象
	 */
	public static <T extends FNEntity> T parse(Class<T> rclass, String json) {
		if(rclass == null)
			return null;
		
		// Instantiates through the no-argument constructor, then fills the instance via fromJson;
		// blank json leaves it unchanged.
		T entity = null;
		try {
			entity = rclass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		entity.fromJson(json);
		
		return entity;
	}

	/**
	 * 从另一个实体中复制数据
	 */
	public void copyFrom(FNEntity entity) {
		if (entity == null)
			return;
		
		// Merges rather than replaces: keys from the source overwrite equal keys here, and keys
		// only present here are kept.
		mMapStr.putAll(entity.mMapStr);
		mMapObj.putAll(entity.mMapObj);
		
		if (FIELDS == null) {
			return;
		}
		
		// Reads each of this object's fields from the source; if the source is not an instance of
		// the declaring class the read throws and that field is skipped.
		for (Field f : FIELDS) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod))
				continue;
			
			try {
				f.set(this, f.get(entity));
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * 获取参数
	 */
	public Object getObj(String key) {
		if (key == null)
			return null;
		
		// Exact key first, then the first case-insensitive key whose value is non-null; e.g. with
		// "UserId"->null and "userid"->5, getObj("USERID") returns 5.
		Object val = mMapObj.get(key);
		
		if (val == null) {
			Set<Entry<String, Object>> entries = mMapObj.entrySet();
			
			if (entries != null) {
				for (Entry<String, Object> entry : entries) {
					if (key.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
						val = entry.getValue();
						break;
					}
				}
			}
		}
		
		return val;
	}
	
	/**
	 * 获取参数
	 */
	public String get(String key) {
		if (key == null)
			return null;
		
		// Order: exact string key, exact object key (via toString), case-insensitive string key,
		// case-insensitive non-null object key; e.g. with only "Name"->"a" stored, get("name")
		// returns "a" from the third step.
		String val = mMapStr.get(key);
		
		if (val == null) {
			Object oval = mMapObj.get(key);
			
			if (oval != null) {
				val = oval.toString();
			} else {
				Set<Entry<String, String>> entries1 = mMapStr.entrySet();
				
				if (entries1 != null) {
					for (Entry<String, String> entry : entries1) {
						if (key.equalsIgnoreCase(entry.getKey())) {
							val = entry.getValue();
							break;
						}
					}
				}
				
				if (val == null) {
					Set<Entry<String, Object>> entries = mMapObj.entrySet();
					
					if (entries != null) {
						for (Entry<String, Object> entry : entries) {
							if (key.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
								val = entry.getValue().toString();
								break;
							}
						}
					}
				}
			}
		}
		
		// Fields are consulted only when neither map holds the exact key, so a key stored with a
		// null value returns null without reaching the fields.
		if (val == null && !mMapStr.containsKey(key) && !mMapObj.containsKey(key)) {
			try {
	    		Field f = null;
	    		
	    		try {
	    			// getField sees public fields including inherited ones, unlike FIELDS.
	    			f = getClass().getField(key);
	    		}
	    		catch (Exception e){}
	    		
	    		if (f != null) {
	    			int mod = f.getModifiers();
	    			if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod))
	    				return val;
	    			
	    			Object value = f.get(this);
	    			if (value != null)
	    				val = value + "";
	    		} else {
	    			// No exact public field, so the first public field whose name matches
	    			// case-insensitively is used.
	    			Field[] fs = getClass().getFields();
	    			
	    			if (fs != null && fs.length > 0) {
	    				for (Field field : fs) {
	    					int mod = field.getModifiers();
	    					if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod))
	    						continue;
	    					
	    					if (!key.equalsIgnoreCase(field.getName()))
	    						continue;
	    					
	    					Object value = field.get(this);
	    					if (value != null)
	    						val = value + "";
	    					
	    					break;
	    				}
	    			}
	    		}
	    	}
	    	catch (Throwable t) {
	    		
	    	}
		}
		
		return val;
	}
	/**
	 * 获取指定key的参数（指定参数类型）
	 * @param defaultVal 参数的默认值，必须不为null，且参数类型与defaultVal的类型一致
	 * @return 返回指定key的参数值
	 */
	public <T> T get(String key, T defaultVal) {
		// A null default is only logged; no branch below matches null, so the result is then null.
		if (defaultVal == null) {
			LogUtil.e("FNParam 的 get 默认值不能为null，因为null无法识别类型，导致返回值也返回null -> FNParam.get("+key+", "+defaultVal+")");
		}
		String data = get(key);
		T obj = defaultVal;
		// A missing or blank value, or one that fails to parse, gives defaultVal; e.g. get("age",
		// 0) gives 12 for "12" and 0 for "abc".
		if (data != null && data.trim().length() > 0) {
			try {
				if (defaultVal instanceof Integer) {
					obj = (T) Integer.valueOf(data);
				} else if(defaultVal instanceof Boolean) { 
					// Only "true" or "1" in any case give true; any other text gives false, not
					// the default, e.g. get("flag", true) with "yes" gives false.
					obj = (T) Boolean.valueOf("true".equalsIgnoreCase(data) || "1".equalsIgnoreCase(data));
				} else if(defaultVal instanceof Long) { 
					obj = (T) Long.valueOf(data);
				} else if(defaultVal instanceof Float) { 
					obj = (T) Float.valueOf(data);
				} else if(defaultVal instanceof Double) { 
					obj = (T) Double.valueOf(data);
				} else if(defaultVal instanceof Short) { 
					obj = (T) Short.valueOf(data);
				} else if(defaultVal instanceof Byte) { 
					obj = (T) Byte.valueOf(data);
				} else if(defaultVal instanceof String) { 
					obj = (T) data;
				}
			} catch (Exception e) {}
		}
		return obj;
	}
	
	/**
	 * 转为Json
	 */
	public String toJson() {
        return toJsonObject().toString();
    }
	
	/**
	 * 转为JsonObject
	 */
	public JSONObject toJsonObject() {
		return JsonConverter.toJsonObject2(this, true);
	}
	
	/**
	 * 从Json字符串解析
	 */
	public void fromJson(String json) {
		// Null or blank input is ignored; malformed JSON is printed and leaves the entity
		// unchanged, because parsing fails before any field is set.
		if(json != null && json.trim().length() > 0) {
			// 解析json串
			try {
				fromJson(new JSONObject(json));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 从JSONObject解析
	 */
	public void fromJson(JSONObject jo) {
		JsonConverter.populateFromJson(this, jo);
	}
	
	@Override
	public String toString() {
		// Output looks like "[a=1, b=x]": fields first, then the string map, then the object map.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("[");
		
		Field[] fs = FIELDS;
		if (fs == null || fs.length == 0) {
			fs = getClass().getFields();						// 只获取公有属性,自定义实体类应当是公有属性
		}
		
		if (fs != null) {
			for (Field fd : fs) {
				int mod = fd.getModifiers();
		    	if ( Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isPrivate(mod)) {
		    		continue;
		    	}
		    	
		    	try {
		    		String val = fd.get(this) + "";
					sb.append(fd.getName());
					sb.append("=");
					sb.append(val);
					sb.append(", ");
		    	}
		    	catch (Throwable t) {
		    		t.printStackTrace();
		    	}
			}
		}
		
		Set<Entry<String, String>> entries = map().entrySet();
		if (entries != null) {
			for (Entry<String, String> item : entries) {
				sb.append(item.getKey());
				sb.append("=");
				sb.append(item.getValue());
				sb.append(", ");
			}
		}
		
		Set<Entry<String, Object>> entries1 = mapObj().entrySet();
		if (entries != null) {
			for (Entry<String, Object> item : entries1) {
				sb.append(item.getKey());
				sb.append("=");
				sb.append(item.getValue());
				sb.append(", ");
			}
		}
		
		// Trims the trailing ", "; e.g. "[a=1, " becomes "[a=1" before the closing bracket.
		if (sb.length() > 2 && sb.charAt(sb.length() - 2) == ',')
			sb.delete(sb.length() - 2, sb.length());
		
		sb.append("]");
		return sb.toString();
	}
}
