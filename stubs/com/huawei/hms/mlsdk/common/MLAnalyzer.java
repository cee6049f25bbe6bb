// Stand-in for Huawei ML Kit's analyzer base class (com.huawei.hms.mlsdk, served by no registry here):
// only what MLDocumentSkewCorrectionAnalyzer overrides.
package com.huawei.hms.mlsdk.common;

import android.util.SparseArray;

public abstract class MLAnalyzer<T> {
    public abstract SparseArray<T> analyseFrame(MLFrame frame);
}
