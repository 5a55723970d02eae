/*
 * Wraps a caller's Lifecycle as a LifecycleOwner so verifyServerVersion can bind its LiveData
 * observer to that lifecycle, returned unchanged.
 */
package com.branerix.ion.mobile.alarms.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;

final class InfoLifecycleOwner
        implements LifecycleOwner {
    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycle;
    }

    InfoLifecycleOwner(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    final Lifecycle lifecycle;
}
