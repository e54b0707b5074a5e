/*
 * Pairs one SsjjFNListener with the event names it subscribed to. FNEventManager uses it to filter
 * events by name and forward a matching one to the listener's onCallback with code 0 and an empty
 * message.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class EventObserver {
    /**
     * Duplicate names are kept, but contains() only tests membership, so a name listed twice still
     * dispatches once.
     */
    private final List<String> eventNames;
    private final SsjjFNListener listener;

    EventObserver(SsjjFNListener listener) {
        this.listener = listener;
        this.eventNames = new ArrayList<String>(5);
    }

    public void addEventNames(Collection<String> coll) {
        eventNames.addAll(coll);
    }

    public boolean isSubscribedTo(String eventName) {
        return eventNames.contains(eventName);
    }

    public void dispatch(String eventName, SsjjFNParams params) {
        params.put("eventName", eventName);
        listener.onCallback(0, "", params);
    }

    public boolean wrapsListener(SsjjFNListener listener) {
        return listener != null && listener == this.listener;
    }

}
