/*
 * Checks the skew-correction analyzer's input rules under Robolectric with native graphics: the
 * limits on frame sides, correction points that must lie inside the frame, asynchronous detection
 * that finishes while the caller blocks, and the rule that four points are needed. Every test
 * builds its own analyzer through the private constructor, using the default setting, and feeds it
 * blank bitmaps.
 */
package com.huawei.hms.mlsdk.dsc;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MLDocumentSkewCorrectionAnalyzerTest {
    /** A new analyzer: the factory's is shared, and once it has detected it no longer checks points. */
    private static MLDocumentSkewCorrectionAnalyzer fresh() throws Exception {
        // Reflection reaches the constructor that takes the application and a setting.
        Constructor<MLDocumentSkewCorrectionAnalyzer> c = MLDocumentSkewCorrectionAnalyzer.class
                .getDeclaredConstructor(MLApplication.class, MLDocumentSkewCorrectionAnalyzerSetting.class);
        c.setAccessible(true);
        return c.newInstance(MLApplication.getInstance(), new MLDocumentSkewCorrectionAnalyzerSetting.Factory().create());
    }

    private static MLFrame frame(int w, int h) {
        return MLFrame.fromBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    private static MLDocumentSkewCorrectionCoordinateInput points(Point... p) {
        return new MLDocumentSkewCorrectionCoordinateInput(Arrays.asList(p));
    }

    @Test
    public void imageSidesOutside100To10000GiveCode3() throws Exception {
        MLDocumentSkewCorrectionAnalyzer analyzer = fresh();
        // Each side is checked on its own: 10001 fails even though the other side is 100.
        assertEquals(3, analyzer.analyseFrame(frame(99, 200)).get(0).getResultCode());
        assertEquals(3, analyzer.analyseFrame(frame(10001, 100)).get(0).getResultCode());
        // 100 passes the check: a blank frame holds no document (detect failure, 1)
        assertEquals(1, analyzer.analyseFrame(frame(100, 100)).get(0).getResultCode());
        Point[] corners = {new Point(0, 0), new Point(50, 0), new Point(50, 50), new Point(0, 50)};
        // Correction checks the image size too, so a 99x99 frame fails even with in-range corners.
        assertEquals(3, analyzer.syncDocumentSkewCorrect(frame(99, 99), points(corners)).get(0).getResultCode());
    }

    @Test
    public void correctionPointsOutsideTheImageGiveCode3() throws Exception {
        MLDocumentSkewCorrectionAnalyzer analyzer = fresh();
        MLFrame frame = frame(200, 150);
        // The x of 201 exceeds the width of 200.
        assertEquals(3, analyzer.syncDocumentSkewCorrect(frame,
                points(new Point(0, 0), new Point(201, 0), new Point(200, 150), new Point(0, 150))).get(0).getResultCode());
        // A negative y is also rejected.
        assertEquals(3, analyzer.syncDocumentSkewCorrect(frame,
                points(new Point(0, -1), new Point(200, 0), new Point(200, 150), new Point(0, 150))).get(0).getResultCode());
        // edges included
        MLDocumentSkewCorrectionResult ok = analyzer.syncDocumentSkewCorrect(frame,
                points(new Point(0, 0), new Point(200, 0), new Point(200, 150), new Point(0, 150))).get(0);
        // Corners exactly on the width and height are accepted.
        assertEquals(0, ok.getResultCode());
        // The corrected output takes the quad's own size, 200 by 150.
        assertEquals(200, ok.getCorrected().getWidth());
        assertEquals(150, ok.getCorrected().getHeight());
    }

    /**
     * The five-second get turns a hang into a failure. Code 1 shows detection ran to its
     * blank-frame result.
     */
    @Test
    public void asyncDetectRunsOffTheCallingThread() throws Exception {
        // the caller (the main thread here) waits; detection queued on its looper would never run
        assertEquals(1, fresh().asyncDocumentSkewDetect(frame(200, 200)).get(5, TimeUnit.SECONDS).getResultCode());
    }

    @Test
    public void fewerThanFourPointsThrow() throws Exception {
        MLDocumentSkewCorrectionAnalyzer analyzer = fresh();
        // Three points are rejected when the call is made.
        List<Point> three = Arrays.asList(new Point(0, 0), new Point(10, 0), new Point(10, 10));
        assertThrows(IllegalArgumentException.class, () -> analyzer.syncDocumentSkewCorrect(frame(200, 200),
                new MLDocumentSkewCorrectionCoordinateInput(three)));
        // An empty input also throws from the async call itself, not later through a result.
        assertThrows(IllegalArgumentException.class, () -> analyzer.asyncDocumentSkewCorrect(frame(200, 200),
                new MLDocumentSkewCorrectionCoordinateInput()));
    }
}
