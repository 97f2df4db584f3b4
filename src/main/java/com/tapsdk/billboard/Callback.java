/*
 * Delivers an asynchronous billboard result, either the value or a TapBillboardException.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.exceptions.TapBillboardException;

/**
 * Result of an asynchronous billboard call.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onError(TapBillboardException e);
}
