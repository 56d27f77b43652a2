package com.mivorio.dev230101.app214423;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the weak reference lets the service be freed. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been freed, so clients must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
