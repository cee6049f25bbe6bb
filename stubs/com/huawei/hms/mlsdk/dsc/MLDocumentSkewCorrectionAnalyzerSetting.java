// Stand-in for Huawei ML Kit's document-skew analyzer setting (served by no registry here): it has no
// options, so all settings are equal (it is part of the analyzer cache key).
package com.huawei.hms.mlsdk.dsc;

public class MLDocumentSkewCorrectionAnalyzerSetting {
    private MLDocumentSkewCorrectionAnalyzerSetting() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MLDocumentSkewCorrectionAnalyzerSetting;
    }

    @Override
    public int hashCode() {
        return MLDocumentSkewCorrectionAnalyzerSetting.class.hashCode();
    }

    public static class Factory {
        public MLDocumentSkewCorrectionAnalyzerSetting create() {
            return new MLDocumentSkewCorrectionAnalyzerSetting();
        }
    }
}
