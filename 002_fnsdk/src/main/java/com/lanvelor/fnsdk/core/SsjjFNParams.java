/*
 * Serializable key/value parameter bag built on FNEntity, with deprecated add aliases, JSON
 * parsing into a new instance, and copying through copyFrom.
 */
package com.lanvelor.fnsdk.core;

import com.lanvelor.fnsdk.lib.core.FNEntity;

import java.io.Serializable;

public class SsjjFNParams extends FNEntity implements Serializable {
    private static final long serialVersionUID = -2149631257558741230L;

    public SsjjFNParams() {
        super();
    }

    /**
     * Copy constructor; a null source gives an empty parameter set instead of throwing.
     */
    public SsjjFNParams(SsjjFNParams src) {
        this();
        if (src != null) {
            copyFrom(src);
        }
    }

    @Deprecated
    public void add(String key, String value) {
        this.put(key, value);
    }

    @Deprecated
    public void addObj(String key, Object value) {
        this.putObj(key, value);
    }

    /**
     * Fills and returns a new instance; the object it is called on is left unchanged.
     */
    public SsjjFNParams parse(String jsonText) {
        SsjjFNParams entity = new SsjjFNParams();
        entity.fromJson(jsonText);

        return entity;
    }

    @Override
    public SsjjFNParams clone() {
        // Copies through copyFrom into a new object rather than using Object.clone.
        SsjjFNParams dst = new SsjjFNParams();
        dst.copyFrom(this);

        return dst;
    }
}
