/*
 * Wraps a caller's Lifecycle as a LifecycleOwner so loadOpenIdConfig can bind its LiveData
 * observer to that lifecycle, returned unchanged.
 */
package com.branerix.ion.mobile.alarms.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;

final class ConfigLifecycleOwner
        implements LifecycleOwner {
    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycle;
    }

    ConfigLifecycleOwner(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    final Lifecycle lifecycle;
}
