// Stand-in for Huawei ML Kit's correction input (served by no registry here): the four corner points.
package com.huawei.hms.mlsdk.dsc;

import android.graphics.Point;

import java.util.List;

public class MLDocumentSkewCorrectionCoordinateInput {
    private List<Point> points;

    public MLDocumentSkewCorrectionCoordinateInput() {
    }

    public MLDocumentSkewCorrectionCoordinateInput(List<Point> points) {
        this.points = points;
    }

    public List<Point> getPoints() {
        return points;
    }
}
