/*
 * Holding the service through a WeakReference means the binder does not keep it alive, so get()
 * may return null.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself (same process). */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
