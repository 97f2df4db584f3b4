// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.utils;

import java.util.UUID;

/**
 * A random id for this device, made once per process.
 */
public enum GUIDHelper {
    INSTANCE;

    private final String uid = UUID.randomUUID().toString();

    public String getUID() {
        return uid;
    }
}
