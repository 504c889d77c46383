/*
 * Wraps a service instance in a Binder. A caller in the same process casts the binder back and
 * calls getService to reach the instance directly.
 */
package com.selratro.rohani;

import android.os.Binder;

/**
 * Hands a service to a caller bound in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
