/*
 * Shows a captured photo with four draggable corner points and produces a skew-corrected image
 * file from them. The photo path arrives in the "filePath" extra, and the corners come from the
 * optional "point" bundle or, when that is absent, from running the document analyzer on the photo
 * itself. Missing or negative corners end the activity with result code 500. Confirming runs the
 * correction on a background thread and returns code 200 with the output path. The analyzer and
 * frame built in onCreate are shared with that thread, and the analyzer is stopped in onDestroy.
 */
package com.zy.doc_correct.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzer;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzerFactory;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzerSetting;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionCoordinateInput;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewDetectResult;
import com.zy.doc_correct.DocumentCorrect;
import com.zy.doc_correct.R;
import com.zy.doc_correct.views.DocumentCorrectImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AdjustActivity extends AppCompatActivity {
    MLDocumentSkewCorrectionAnalyzer analyzer;
    MLFrame frame;
    Bitmap fileBitmap;
    String filePath;
    DocumentCorrectImageView documentCorrectImageView;
    Thread resultThread;

    /**
     * Stays false until the delayed button binding runs, so a back press in the first 500 ms is
     * consumed by onKeyDown but does nothing.
     */
    boolean canGoBack = false;
    /**
     * Cleared on the first confirm tap and never set again, so repeated taps cannot start a second
     * correction thread.
     */
    boolean canClickButtonConfirm = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_adjust);
        Objects.requireNonNull(getSupportActionBar()).hide();

        fileBitmap = BitmapFactory.decodeFile(filePath = getIntent().getStringExtra("filePath"));
        frame = MLFrame.fromBitmap(fileBitmap);
        MLDocumentSkewCorrectionAnalyzerSetting setting = new MLDocumentSkewCorrectionAnalyzerSetting.Factory().create();
        analyzer = MLDocumentSkewCorrectionAnalyzerFactory.getInstance().getDocumentSkewCorrectionAnalyzer(setting);

        documentCorrectImageView = findViewById(R.id.view_document);

        // Corners are kept clockwise from top-left (leftTop, rightTop, rightBottom, leftBottom),
        // the same order as the bundle keys written by DetectActivity.
        Point[] sendPoints = new Point[4];
        Bundle bundle = getIntent().getBundleExtra("point");
        if (bundle != null) {
            // Each bundle entry is an int array holding x at index 0 and y at index 1.
            sendPoints[0] = new Point(bundle.getIntArray("leftTop")[0], bundle.getIntArray("leftTop")[1]);
            sendPoints[1] = new Point(bundle.getIntArray("rightTop")[0], bundle.getIntArray("rightTop")[1]);
            sendPoints[2] = new Point(bundle.getIntArray("rightBottom")[0], bundle.getIntArray("rightBottom")[1]);
            sendPoints[3] = new Point(bundle.getIntArray("leftBottom")[0], bundle.getIntArray("leftBottom")[1]);
        } else {
            MLDocumentSkewDetectResult result = DocumentCorrect.detect(frame, analyzer);
            if (result == null) {
                Toast.makeText(getApplicationContext(), "没有识别到实物", Toast.LENGTH_SHORT).show();
                setResult(500);
                finish();
                return;
            }
            Point leftTop = result.getLeftTopPosition();
            Point rightTop = result.getRightTopPosition();
            Point leftBottom = result.getLeftBottomPosition();
            Point rightBottom = result.getRightBottomPosition();

            sendPoints[0] = leftTop;
            sendPoints[1] = rightTop;
            sendPoints[2] = rightBottom;
            sendPoints[3] = leftBottom;
        }

        // Only negative coordinates are rejected here; the same 500 exit is used as for a failed
        // detection.
        for (Point point : sendPoints) {
            if (point.x < 0 || point.y < 0) {
                Toast.makeText(getApplicationContext(), "识别区域超出范围，请调整后重试", Toast.LENGTH_LONG).show();
                setResult(500);  // 此错误码表示没有识别到实物或者识别到的框越界，在调用页做相应处理
                finish();
                return;
            }
        }

        documentCorrectImageView.setImageBitmap(fileBitmap);
        documentCorrectImageView.setPoints(sendPoints);

        // 延迟 500ms 后再绑定按钮事件
        new Handler().postDelayed(() -> {
            canGoBack = true;
            findViewById(R.id.button_cancel).setOnClickListener(view -> exitActivityWithCallbackNull());
            findViewById(R.id.button_confirm).setOnClickListener(view -> {
                if (!canClickButtonConfirm) return;
                else canClickButtonConfirm = false;
                List<Point> list = new ArrayList<>();
                Point[] points = documentCorrectImageView.getCropPoints();
                // When the view returns no crop points, the list stays empty and is still passed
                // to the correction.
                if (points != null) {
                    list.add(points[0]);
                    list.add(points[1]);
                    list.add(points[2]);
                    list.add(points[3]);
                }

                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("生成中..");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                resultThread = new Thread(() -> {
                    resultThread.interrupt();
                    resultThread = null;
                    MLDocumentSkewCorrectionCoordinateInput coordinateInput =
                            new MLDocumentSkewCorrectionCoordinateInput(list);
                    File outputImage = DocumentCorrect.documentSkewCorrect(this, analyzer, frame, coordinateInput);
                    dialog.dismiss();

                    Intent intent = new Intent();
                    // DetectActivity reads this "filePath" extra back when it receives result code
                    // 200.
                    intent.putExtra("filePath",outputImage.getAbsolutePath());
                    setResult(200, intent);
                    finish();
                });
                resultThread.start();
            });
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the analyzer can throw IOException, which analyzerStop only logs.
        analyzerStop();
    }

    void analyzerStop() {
        try {
            analyzer.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes without calling setResult, so the caller sees the default result code and, in
     * DetectActivity, only clears its overlay; clearing canGoBack makes repeated calls no-ops.
     */
    void exitActivityWithCallbackNull() {
        if (!canGoBack) return;
        else canGoBack = false;
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivityWithCallbackNull();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
