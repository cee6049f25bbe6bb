/*
 * Wraps a backend reached through b.b() in two jobs: finding a document's four corners in an image
 * (detection) and rectifying the image from four given corners (correction). create caches one
 * analyzer per app key and setting, and on every call sends an options parcel built from the app
 * bundle. Each public entry point first runs detectInit or correctInit, which store the preview
 * size and points in shared fields. validityCheck then reads those fields, and only after that is
 * a DscFrameParcel passed to b.b().a with fresh options. Sync methods return a SparseArray with
 * one result at key 0, and async ones run the same backend call in a background Task.
 */
package com.huawei.hms.mlsdk.dsc;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.dsc.common.DscFrameParcel;
import com.huawei.hms.mlkit.dsc.common.DscOptionsParcel;
import com.huawei.hms.mlkit.dsc.common.DscParcel;
import com.huawei.hms.mlsdk.common.AppSettingHolder;
import com.huawei.hms.mlsdk.common.MLAnalyzer;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.dsc.p.b;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MLDocumentSkewCorrectionAnalyzer extends MLAnalyzer<MLDocumentSkewDetectResult> {

    private static final String TAG = MLDocumentSkewCorrectionAnalyzer.class.getSimpleName();

    /**
     * Module name prefix and the bundle key it is registered under.
     */
    private static final String SDK_MODULE_NAME = "ml-computer-vision-documentskew:";
    private static final String SDK_MODULE_VERSION_KEY_SRC = "com.huawei.hms.client.service.name" + ":" + "ml-computer-vision";

    /**
     * Inclusive pixel bounds that validityCheck applies to both preview width and height: 100 and
     * 10000 pass, while 99 or 10001 fail with code 3.
     */
    private static final int IMAGE_MIN_SIZE = 100;
    private static final int IMAGE_MAX_SIZE = 10000;
    /**
     * Indexes into the four-point list. mlFrameToFrameParcel sends index 2 as right-bottom and
     * index 3 as left-bottom, so callers list the points clockwise from left-top.
     */
    private static final int COORDINATE_FIRST_INDEX = 0;
    private static final int COORDINATE_SECOND_INDEX = 1;
    private static final int COORDINATE_THIRD_INDEX = 2;
    private static final int COORDINATE_FOURTH_INDEX = 3;
    private static final int COORDINATE_SIZE = 4;

    /**
     * Cache keyed by the app's unique key plus the setting, so create hands back one shared
     * analyzer per pair; it is read and written only inside the synchronized create.
     */
    private static Map<AppSettingHolder<MLDocumentSkewCorrectionAnalyzerSetting>, MLDocumentSkewCorrectionAnalyzer>
        localDocumentSkewCorrectionMap = new HashMap<>();

    /**
     * Preview bitmap size from the latest init call; it stays 0 when the frame has no preview
     * bitmap, and a 0 size then fails validityCheck.
     */
    private int width;
    private int height;

    /**
     * Set true by detectInit; while true, validityCheck returns 0 right after the size test
     * without checking coordinates.
     */
    private boolean isBothCall;
    /**
     * Points from the latest correctInit, bounded against width and height by validityCheck.
     */
    private List<Point> coordinates;

    private MLApplication app;

    private MLDocumentSkewCorrectionAnalyzerSetting setting;

    private MLDocumentSkewCorrectionAnalyzer(MLApplication app,
        MLDocumentSkewCorrectionAnalyzerSetting setting) {
        this.app = app;
        this.setting = setting;
        this.isBothCall = false;
        this.width = 0;
        this.height = 0;
    }

    /**
     * Returns the cached analyzer for this app and setting, building it on first use. The b.b()
     * calls below run on every call, cache hit or not. A negative return code is only logged, so
     * the analyzer is returned even when that step fails.
     */
    protected static synchronized MLDocumentSkewCorrectionAnalyzer create(
        MLApplication app,
        MLDocumentSkewCorrectionAnalyzerSetting setting) {
        AppSettingHolder<MLDocumentSkewCorrectionAnalyzerSetting> key = AppSettingHolder.create(app.getUniqueKey(), setting);
        MLDocumentSkewCorrectionAnalyzer analyzer = localDocumentSkewCorrectionMap.get(key);
        if (analyzer == null) {
            analyzer = new MLDocumentSkewCorrectionAnalyzer(app, setting);
            localDocumentSkewCorrectionMap.put(key, analyzer);
        }
        b.b().a(app.getAppContext());
        Bundle bundle = app.toBundle();
        // Puts the module name and version under the service-name key before the bundle is wrapped
        // as options.
        bundle.putString(SDK_MODULE_VERSION_KEY_SRC, SDK_MODULE_NAME + "3.5.0.301");
        DscOptionsParcel dataParcel = new DscOptionsParcel(bundle);
        int retCode = b.b().a(dataParcel);
        if (retCode < 0) {
            SmartLog.w(TAG, "Initial failed.");
        }
        return analyzer;
    }
    /**
     * Validates the coordinates and prepares the frame for correction.
     */
    private DscFrameParcel correctInit(MLFrame frame,
        MLDocumentSkewCorrectionCoordinateInput coordinate) {
        if (frame == null) {
            throw new IllegalArgumentException("Missing frame.");
        }
        // Exactly four non-null points are required. An empty, three-point or five-point list, or
        // any null entry, throws before the frame is touched.
        if (coordinate == null || coordinate.getPoints() == null || coordinate.getPoints().size() != COORDINATE_SIZE
            || coordinate.getPoints().get(COORDINATE_FIRST_INDEX) == null
            || coordinate.getPoints().get(COORDINATE_SECOND_INDEX) == null
            || coordinate.getPoints().get(COORDINATE_THIRD_INDEX) == null
            || coordinate.getPoints().get(COORDINATE_FOURTH_INDEX) == null) {
            throw new IllegalArgumentException("The coordinate data is invalid.");
        }
        frame.initialize();
        MLFrame processedFrame = frame.getFrame(true, false);
        // Reset first so that a frame without a preview bitmap leaves the size at 0 and fails the
        // size check, rather than reusing the previous call's size.
        this.width = 0;
        this.height = 0;
        this.coordinates = coordinate.getPoints();
        Bitmap previewBitmap = processedFrame.getPreviewBitmap();
        if (null != previewBitmap) {
            this.height = previewBitmap.getHeight();
            this.width = previewBitmap.getWidth();
        }
        return mlFrameToFrameParcel(false, processedFrame, coordinate);
    }

    /**
     * Prepares the frame for detection.
     */
    private DscFrameParcel detectInit(MLFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("Missing frame.");
        }
        frame.initialize();
        MLFrame processedFrame = frame.getFrame(true, false);
        this.width = 0;
        this.height = 0;
        this.isBothCall = true;
        Bitmap previewBitmap = processedFrame.getPreviewBitmap();
        if (null != previewBitmap) {
            this.height= previewBitmap.getHeight();
            this.width = previewBitmap.getWidth();
        }
        // An empty coordinate input only fills the parameter; with isTextDetect true its points
        // are never read.
        MLDocumentSkewCorrectionCoordinateInput coordinate =
            new MLDocumentSkewCorrectionCoordinateInput();
        return mlFrameToFrameParcel(true, processedFrame,coordinate);
    }

    /**
     * Builds the parcel for the backend. It holds the frame bitmap in ARGB_8888, the four corners
     * when correcting, the detect flag, and the width and height from the frame property rather
     * than from the preview bitmap.
     */
    private DscFrameParcel mlFrameToFrameParcel(boolean isTextDetect, MLFrame processedFrame, MLDocumentSkewCorrectionCoordinateInput coordinate) {
        DscFrameParcel frameParcel = new DscFrameParcel();
        MLFrame.Property property = processedFrame.acquireProperty();
        Bitmap bitmap = processedFrame.readBitmap();
        // When readBitmap gives null, the parcel is sent without a bitmap.
        if (bitmap != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // Any byte count other than 4 per pixel means the bitmap is not ARGB_8888 and is
            // converted to a mutable ARGB_8888 copy. For example, a 100x200 RGB_565 bitmap holds
            // 40000 bytes, not 80000.
            if (bitmap.getByteCount() != (height * width * 4)) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (bitmap != null) {
                frameParcel.setBitmap(bitmap);
            } else {
                throw new IllegalArgumentException("The bitmap copy could not be made.");
            }
        }
        if (!isTextDetect) {
            List<Point> coordinate_points = coordinate.getPoints();
            frameParcel.setLeftTop(coordinate_points.get(COORDINATE_FIRST_INDEX));
            frameParcel.setRightTop(coordinate_points.get(COORDINATE_SECOND_INDEX));
            frameParcel.setLeftBottom(coordinate_points.get(COORDINATE_FOURTH_INDEX));
            frameParcel.setRightBottom(coordinate_points.get(COORDINATE_THIRD_INDEX));
        }
        frameParcel.setTextDetect(isTextDetect);
        frameParcel.setWidth(property.getWidth());
        frameParcel.setHeight(property.getHeight());
        return frameParcel;
    }

    /**
     * Code 0 becomes a result carrying the four corners. Any other backend code is logged and
     * replaced by 1, so this path yields only 0 or 1.
     */
    private static MLDocumentSkewDetectResult convertToDetect(DscParcel result) {
        int resultCode = result.getResultCode();
        if (resultCode == 0) {
            SmartLog.i(TAG, "document skew detect is successful, resultCode = " + resultCode);
            return new MLDocumentSkewDetectResult(resultCode, result.getLeftTop(),
                result.getRightTop(), result.getLeftBottom(), result.getRightBottom());
        } else {
            SmartLog.e(TAG, "Failed resultCode = " + resultCode);
            return new MLDocumentSkewDetectResult(1);
        }
    }

    /**
     * Code 0 carries the corrected bitmap. Any other backend code is logged and replaced by 2.
     */
    private static MLDocumentSkewCorrectionResult convertToCorrection(DscParcel result) {
        int resultCode = result.getResultCode();
        if (resultCode == 0) {
            SmartLog.i(TAG, "document skew correction is successful.");
            return new MLDocumentSkewCorrectionResult(resultCode, result.getBitmap());
        } else {
            SmartLog.e(TAG, "Failed resultCode = " + resultCode);
            return new MLDocumentSkewCorrectionResult(2);
        }
    }

    @Override
    public SparseArray<MLDocumentSkewDetectResult> analyseFrame(MLFrame frame) {
        DscFrameParcel frameParcel = detectInit(frame);
        SparseArray<MLDocumentSkewDetectResult> array = new SparseArray<>();
        int retCode = validityCheck(true);
        if (retCode != 0) {
            array.put(0, new MLDocumentSkewDetectResult(retCode));
            return array;
        }
        Bundle bundle = this.app.toBundle();
        DscOptionsParcel setting = new DscOptionsParcel(this.app.toBundle());
        DscParcel result = b.b().a(this.app.getAppContext(), bundle ,frameParcel, setting);
        array.put(0, convertToDetect(result));
        return array;
    }

    /**
     * The parcel is built and validated on the calling thread, so a null frame or bad coordinates
     * throw at once rather than failing the Task; only the backend call runs in the background.
     */
    public Task<MLDocumentSkewCorrectionResult> asyncDocumentSkewCorrect(
        MLFrame frame, MLDocumentSkewCorrectionCoordinateInput coordinate) {
        final DscFrameParcel frameParcel = correctInit(frame, coordinate);
        // Checked now, against this call's width, height and coordinates: a later call on this
        // shared analyzer may replace them before the task executes.
        final int retCode = validityCheck(false);
        return Tasks.callInBackground(new Callable<MLDocumentSkewCorrectionResult>() {
            @Override
            public MLDocumentSkewCorrectionResult call() throws Exception {
                if (retCode != 0) {
                    return new MLDocumentSkewCorrectionResult(retCode);
                }
                Bundle bundle = app.toBundle();
                DscOptionsParcel setting = new DscOptionsParcel(bundle);
                DscParcel result = b.b().a(app.getAppContext(), bundle, frameParcel,setting);
                return convertToCorrection(result);
            }
        });
    }

    /**
     * Same steps as the async version but on the calling thread, with the result or the validity
     * code at key 0.
     */
    public SparseArray<MLDocumentSkewCorrectionResult> syncDocumentSkewCorrect(
        MLFrame frame, MLDocumentSkewCorrectionCoordinateInput coordinate) {
        DscFrameParcel frameParcel = correctInit(frame, coordinate);
        SparseArray<MLDocumentSkewCorrectionResult> array = new SparseArray<>();
        int retCode = validityCheck(false);
        if (retCode != 0) {
            array.put(0, new MLDocumentSkewCorrectionResult(retCode));
            return array;
        }
         Bundle bundle =  app.toBundle();
        DscOptionsParcel setting = new DscOptionsParcel( app.toBundle());
        DscParcel result = b.b().a(app.getAppContext(),bundle,frameParcel,setting);
        array.put(0, convertToCorrection(result));
        return array;
    }

    /**
     * Detection counterpart of asyncDocumentSkewCorrect: the parcel and validity code are computed
     * eagerly, and only the backend call runs inside the Task.
     */
    public Task<MLDocumentSkewDetectResult> asyncDocumentSkewDetect(MLFrame frame) {
        final DscFrameParcel frameParcel = detectInit(frame);
        final int retCode = validityCheck(true);
        return Tasks.callInBackground(new Callable<MLDocumentSkewDetectResult>() {
            @Override
            public MLDocumentSkewDetectResult call() throws Exception {
                if (retCode != 0) {
                    return new MLDocumentSkewDetectResult(retCode);
                }
                Bundle bundle = app.toBundle();
                DscOptionsParcel setting = new DscOptionsParcel(bundle);
                DscParcel result = b.b().a(app.getAppContext(), bundle, frameParcel, setting);
                return convertToDetect(result);
            }
        });
    }

    /**
     * The analyzer stays in the cache map, so a later create with the same app and setting returns
     * this same instance.
     */
    public void stop() throws IOException {
        // Release the resource.
        b.b().b(app.getAppContext());
    }

    /**
     * Returns 0 when valid and 3 otherwise. For a 1080x1920 preview, the size test passes. A point
     * at (1100, 50) then fails because 1100 > 1080, while (1080, 1920) passes because the bounds
     * are inclusive.
     */
    private int validityCheck(boolean isTextDetect) {
        if ((width < IMAGE_MIN_SIZE || width > IMAGE_MAX_SIZE) || (height < IMAGE_MIN_SIZE || height > IMAGE_MAX_SIZE)) {
            SmartLog.e(TAG,
                "validity check Failed! width = " + width + ", height = " + height + ", isBothCall = " + isBothCall);
            return 3;
        }
        // Detection skips the point checks, and so does any correction on an instance that has
        // already run a detection.
        if (isBothCall || isTextDetect) {
            return  0;
        }
        for (Point p : coordinates) {
            if (p.x < 0 || p.x > width || p.y < 0 || p.y > height) {
                SmartLog.e(TAG,
                    "invalid point! x = " + p.x + ", y = " + p.y);
                return 3;
            }
        }
        return  0;
    }
}
