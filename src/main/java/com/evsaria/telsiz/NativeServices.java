package com.evsaria.telsiz;

import android.content.Context;

/**
 * Hands the application context to the native singletons, so that state saved by an earlier
 * process (the vehicle channel catalog) can be read before any of their services run.
 */
final class NativeServices {
    private NativeServices() {
    }

    /**
     * Call once at process start, before either singleton's services run; both receive the
     * application context.
     */
    static void initialize(Context context) {
        // The application context, not the caller's, so the singletons never hold on to an
        // activity.
        Context appContext = context.getApplicationContext();
        NativeCuePlayer.init(appContext);
        RadioMediaBrowserService.init(appContext);
    }
}
