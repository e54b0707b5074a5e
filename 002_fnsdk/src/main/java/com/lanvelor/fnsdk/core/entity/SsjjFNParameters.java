/*
 * An ordered string map: the list keeps keys in insertion order, while the Bundle holds the
 * values. The two must stay in step, so changes go through add, remove and clear, which update
 * both. getAll returns the live Bundle, so any change made through it bypasses the key list.
 */
package com.lanvelor.fnsdk.core.entity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SsjjFNParameters {

	private Bundle values = new Bundle();
	private List<String> keys = new ArrayList<String>();

	public void add(String key, String value) {

		// A repeated key only replaces its value and keeps its first position in the order.
		if (keys.contains(key)) {
			values.putString(key, value);
		} else {
			keys.add(key);
			values.putString(key, value);
		}
	}

	public void remove(String key) {
		keys.remove(key);
		values.remove(key);
	}

	/**
	 * An index outside the list throws from List.get, whereas getKey returns "" for the same
	 * index.
	 */
	public void remove(int i) {
		String key = keys.get(i);
		values.remove(key);
		keys.remove(key);
	}

	public int getLocation(String key) {

		return (keys.contains(key)) ? keys.indexOf(key) : -1;
	}

	public String getKey(int i) {

		return (i >= 0 && i < keys.size()) ? keys.get(i) : "";
	}

	public String getValue(String key) {

		return values.getString(key);

	}

	public String getValue(int i) {

		String key = keys.get(i);
		return values.getString(key);

	}

	public int size() {

		return keys.size();

	}

	/**
	 * Copies in other's order; keys already present keep their position and take other's value.
	 */
	public void addAll(SsjjFNParameters other) {

		for (int i = 0; i < other.size(); i++) {
			this.add(other.getKey(i), other.getValue(i));
		}

	}

	public Bundle getAll() {
		return values;
	}

	public void clear() {

		this.keys.clear();
		this.values.clear();

	}

	/**
	 * Login state codes that this class never reads itself.
	 */
	public static final int notLogin = 0;
	public static final int accountLogin = 1;
	public static final int guestLogin = 2;

}
