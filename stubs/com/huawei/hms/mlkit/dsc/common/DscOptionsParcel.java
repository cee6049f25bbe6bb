// Stand-in for Huawei ML Kit's engine options parcel (served by no registry here): the app's bundle.
package com.huawei.hms.mlkit.dsc.common;

import android.os.Bundle;

public class DscOptionsParcel {
    public final Bundle bundle;

    public DscOptionsParcel(Bundle bundle) {
        this.bundle = bundle;
    }
}
