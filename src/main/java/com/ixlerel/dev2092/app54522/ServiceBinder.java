package com.ixlerel.dev2092.app54522;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service; weak, so the binder does not keep a dead service. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected; clients must check.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
