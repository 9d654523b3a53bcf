/*
 * At process start, restores the saved task-removal state and then installs the crash reporter, in
 * that order.
 */
package com.evsaria.telsiz;

import android.app.Application;

public final class ArtekTalkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TaskRemovalState.restoreTaskRemovalState(this);
        CrashReporter.install(this);
    }
}
