/*
 * Holds the service only weakly, so the binder does not keep a destroyed service alive; clients
 * must check get() for null.
 */
package com.mivorio.dev542436.app514676;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; the client reads the service through serviceRef. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
