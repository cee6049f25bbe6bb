// Stand-in for Huawei ML Kit's analyzer factory (served by no registry here): the analyzer of the
// default application for a setting.
package com.huawei.hms.mlsdk.dsc;

import com.huawei.hms.mlsdk.common.MLApplication;

public class MLDocumentSkewCorrectionAnalyzerFactory {
    private static final MLDocumentSkewCorrectionAnalyzerFactory INSTANCE = new MLDocumentSkewCorrectionAnalyzerFactory();

    public static MLDocumentSkewCorrectionAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public MLDocumentSkewCorrectionAnalyzer getDocumentSkewCorrectionAnalyzer(MLDocumentSkewCorrectionAnalyzerSetting setting) {
        return MLDocumentSkewCorrectionAnalyzer.create(MLApplication.getInstance(), setting);
    }
}
