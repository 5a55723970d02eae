// Stand-in for the platform's startup library: restores what AppState saved.
package lib.support.startup;

import android.app.Application;

import lib.mobile.core.base.app.AppState;

public final class LibraryInitializer {

    private LibraryInitializer() {
    }

    public static void init(Application app) {
        if (app instanceof AppState)
            ((AppState) app).restore();
    }
}
