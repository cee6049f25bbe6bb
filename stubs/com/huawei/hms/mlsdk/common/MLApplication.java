// Stand-in for Huawei ML Kit's application handle (com.huawei.hms.mlsdk, served by no registry here):
// the running app's context, its key and the options bundle handed to the engine.
package com.huawei.hms.mlsdk.common;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Bundle;

public class MLApplication {
    private static MLApplication instance;
    private final Context appContext;

    private MLApplication(Context appContext) {
        this.appContext = appContext;
    }

    /** The default application: the process's own. */
    public static synchronized MLApplication getInstance() {
        if (instance == null) instance = new MLApplication(ActivityThread.currentApplication());
        return instance;
    }

    public String getUniqueKey() {
        return appContext.getPackageName();
    }

    public Context getAppContext() {
        return appContext;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("packageName", appContext.getPackageName());
        return bundle;
    }
}
