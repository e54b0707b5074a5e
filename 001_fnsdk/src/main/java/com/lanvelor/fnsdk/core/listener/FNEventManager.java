/*
 * Lazily created singleton that fans SDK lifecycle events out to subscribed listeners. addObserver
 * wraps a listener and its names in an EventObserver. notifyState stamps eventName and eventState
 * into the params and calls notifyAll, which picks the observers registered for that name and
 * dispatches to each in registration order.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FNEventManager {

	private static FNEventManager instance;
	private List<EventObserver> observers = new ArrayList<EventObserver>(10);

	private FNEventManager() {}

	public static FNEventManager getInstance() {
		if (instance == null) {
			synchronized (FNEventManager.class) {
				if (instance == null) {
					instance = new FNEventManager();
				}
			}
		}
		return instance;
	}

	public void init() {
		if (observers != null) {
			observers.clear();
		}
	}

	public boolean hasObserver() {
		if (observers != null && observers.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * A null listener or an empty name array is ignored; adding the same listener again creates a
	 * second, separate observer.
	 */
	public void addObserver(String[] eventNames, SsjjFNListener listener) {
		if (listener == null) {
			return;
		}

		if (eventNames == null || eventNames.length == 0) {
			return;
		}

		EventObserver observer = new EventObserver(listener);
		observer.addEventNames(Arrays.asList(eventNames));

		observers.add(observer);
	}

	/**
	 * Removes only the first observer wrapping this listener, by identity, and returns at once, so
	 * iteration never continues over the modified list.
	 */
	public boolean removeObserver(SsjjFNListener listener) {
		for (EventObserver observer : observers) {
			if (observer != null && observer.wrapsListener(listener)) {
				return observers.remove(observer);
			}
		}

		return false;
	}

	public void notifyAll(String eventName, SsjjFNParams params) {
		if (!hasObserver()) {
			return;
		}

		if (params == null) {
			params = new SsjjFNParams();
		}

		// findObservers builds a new list, so observers added or removed during a callback do not
		// change this loop; every match shares one params object.
		for (EventObserver observer : findObservers(eventName)) {
			observer.dispatch(eventName, params);
		}
	}

	public void notifyAll(String eventName) {
		notifyAll(eventName, null);
	}

	/**
	 * Caller-supplied params are changed in place; e.g. ("pay", "-1", null) delivers {eventName:
	 * pay, eventState: -1}.
	 */
	void notifyState(String eventName, String state, SsjjFNParams params) {
		LogUtil.i("notifyAllInternal, " + "eventName=" + eventName+", state="+state);

		if (!hasObserver()) {
			return;
		}

		if (params == null) {
			params = new SsjjFNParams();
		}

		params.put("eventName", eventName);
		params.put("eventState", state);

		notifyAll(eventName, params);
	}

	private List<EventObserver> findObservers(String eventName) {
		List<EventObserver> obs = new ArrayList<EventObserver>(5);

		for (EventObserver observer : observers) {
			if (observer.isSubscribedTo(eventName)) {
				obs.add(observer);
			}
		}

		return obs;
	}
}
