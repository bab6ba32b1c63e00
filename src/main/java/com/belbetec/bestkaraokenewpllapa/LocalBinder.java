package com.belbetec.bestkaraokenewpllapa;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service that runs in the same process.
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
