/*
 * Lets clients of a local service reach it; the weak reference means a client holding the binder
 * does not keep the service alive.
 */
package com.brivelio.musikdangdutoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the service is reached through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
