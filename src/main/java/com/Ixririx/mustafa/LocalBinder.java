package com.Ixririx.mustafa;

import android.os.Binder;

// Returned by onBind, so that a client in this process can call the service directly
public class LocalBinder<T> extends Binder {
    /**
     * Only a client in the same process gets this object. It keeps the service referenced while
     * held.
     */
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
