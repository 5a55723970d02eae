// Stand-in for Fabric: keeps only the kits started (crash reporting on).
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Fabric instance;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /** Starts once per process; later calls return the same Fabric. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null)
            instance = new Fabric(kits);
        return instance;
    }
}
