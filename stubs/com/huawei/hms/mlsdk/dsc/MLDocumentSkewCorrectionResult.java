// Stand-in for Huawei ML Kit's document-skew correction result (served by no registry here): a result code
// and, on success (0), the corrected bitmap.
package com.huawei.hms.mlsdk.dsc;

import android.graphics.Bitmap;

public class MLDocumentSkewCorrectionResult {
    private final int resultCode;
    private Bitmap corrected;

    public MLDocumentSkewCorrectionResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public MLDocumentSkewCorrectionResult(int resultCode, Bitmap corrected) {
        this.resultCode = resultCode;
        this.corrected = corrected;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Bitmap getCorrected() {
        return corrected;
    }
}
