// Stand-in for the uni-app runtime's module base class (io.dcloud, not served by any registry):
// only the members this project calls. The host (the start example, or a test) sets mUniSDKInstance
// and forwards the Activity's onActivityResult and destroy.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroy() {
    }

    /** What the runtime hands each module: the host's context (its Activity). */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
