package com.selratia.assil_new;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; the caller reaches the service through serviceRef. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
