/*
 * Runs a live back-camera preview that periodically detects a document's four corners, draws them
 * over the preview and, on shutter press, saves a rotated photo and hands it to AdjustActivity.
 * startPreview opens the camera, picks a size that both preview and capture support, and installs
 * a frame callback that throttles detection, scales the corners into overlay coordinates and keeps
 * the unscaled ones in pointBundle. takePicture sends that bundle, or null, with the saved photo
 * path. onActivityResult then finishes and reports the path through the library callback on 200,
 * or clears the overlay and restarts the preview on 500.
 */
package com.zy.doc_correct.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzer;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzerFactory;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzerSetting;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewDetectResult;
import com.zy.doc_correct.DocumentCorrect;
import com.zy.doc_correct.R;
import com.zy.doc_correct.views.DetectView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DetectActivity extends AppCompatActivity {
    /**
     * Used both to start AdjustActivity and to recognise its result in onActivityResult.
     */
    public static int REQUEST_CODE = 1001;
    /**
     * 防抖时间间隔 1000ms
     */
    int avoidShakeMillisecond = 1000;
    Camera camera;
    SurfaceView surface_view;
    SurfaceHolder holder;
    RelativeLayout surface_frame;
    DetectView surface_detect;
    /**
     * Finger spacing at the previous two-finger event; set on pointer down and updated on each
     * move so zoom follows the change since the last event.
     */
    float oldDistance;

    /**
     * The initial -1 skips the interval check, so the first preview frame is always analyzed.
     */
    long avoidShakeTsp = -1;
    /**
     * Corners of the latest analyzed frame in rotated-frame pixels, or null when that frame had no
     * document; AdjustActivity then detects on the photo itself.
     */
    Bundle pointBundle;
    boolean enableShutterSound = true;

    /**
     * Cleared when the shutter is pressed and set again only at the end of a successful
     * startPreview, which blocks double captures.
     */
    boolean canTakePicture = true;

    LinearLayout button_confirm;
    private static final int CAMERA_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_detect);

        Intent intent = getIntent();
        // Extras are read only when present, so absent keys keep the field defaults.
        if (intent.hasExtra("shutterSound")) {
            enableShutterSound = intent.getBooleanExtra("shutterSound", enableShutterSound);
        }
        if (intent.hasExtra("recognizeMillisecond")) {
            avoidShakeMillisecond = intent.getIntExtra("recognizeMillisecond", avoidShakeMillisecond);
            // A negative interval is clamped to 0, which lets every preview frame through to
            // detection.
            if (avoidShakeMillisecond < 0) avoidShakeMillisecond = 0;
        }

        surface_frame = findViewById(R.id.surface_frame);
        surface_frame.setOnClickListener(view -> camera.autoFocus(null));
        surface_frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only two-pointer events zoom; masking the action strips the pointer index so a
                // second finger's down is matched. Returning false leaves the event to the view's
                // own handling, which keeps tap-to-focus working.
                if (event.getPointerCount() == 2) {
                    switch (event.getAction() & (MotionEvent.ACTION_MASK)) {
                        case MotionEvent.ACTION_MOVE:
                            float newDistance = getFingerSpacing(event);    // 得到多个触点间的距离
                            float distanceChange = newDistance - oldDistance; // 得到多个触点间距离改变的大小
                            changeZoom(distanceChange);                     // 根据大小缩放
                            oldDistance = newDistance;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            oldDistance = getFingerSpacing(event);          // 得到多个触点间的距离
                            break;
                    }
                }
                return false;
            }
        });
        surface_view = findViewById(R.id.surface_view);
        surface_detect = findViewById(R.id.surface_detect);
        button_confirm = findViewById(R.id.button_confirm);
        button_confirm.setOnClickListener(view -> takePicture());

        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            switch (resultCode) {
                case 200:
                    // On 200 the activity finishes before the stored callback receives the
                    // corrected file's path.
                    String filePath = data.getStringExtra("filePath");
                    finish();
                    DocumentCorrect.callback.onSuccess(filePath);
                    break;
                case 500:
                    // 500 means AdjustActivity found no document or a negative corner;
                    // startPreview reopens the camera and re-enables the shutter.
                    surface_detect.reset();
                    startPreview();
                    break;
                default:
                    // Any other code, such as a cancel from AdjustActivity, only clears the drawn
                    // corners.
                    surface_detect.reset();
                    break;
            }
        }
    }

    /**
     * 获取 surface_view 的 SurfaceHolder 并添加回调：创建时开始预览，销毁时停止预览
     */
    public void init() {
        holder = surface_view.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Posting with zero delay runs startPreview after the surface callback has
                // returned.
                new Handler().postDelayed(() -> startPreview(), 0);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The frame callback is removed first so no further frames reach detection while
                // the camera is being shut down.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                // Released so that surfaceCreated can open it again, and other apps meanwhile.
                camera.release();
                camera = null;
            }
        });
    }

    /**
     * 拍照并传入 AdjustActivity
     */
    private void takePicture() {
        if (!canTakePicture) return;
        else canTakePicture = false;
        camera.takePicture(null, null, (bytes, pictureCamera) -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The photo gets the same 90 degree rotation as analyzed preview frames, and preview
            // and picture share one size, so corners from pointBundle line up with the saved
            // photo.
            Bitmap rotaBitmap = rotateImage(bitmap, 90.0f);

            String filePath = saveFile(rotaBitmap);
            // An empty path is saveFile's failure signal; the camera is reopened so the user can
            // retry.
            if (!filePath.isEmpty()) {
                Intent intent = new Intent(DetectActivity.this, AdjustActivity.class);
                intent.putExtra("filePath", filePath);
                intent.putExtra("point", pointBundle);
                startActivityForResult(intent, REQUEST_CODE);
            }else {
                Toast.makeText(DetectActivity.this,"保存照片失败",Toast.LENGTH_SHORT).show();
                startPreview();
            }
        });
    }

    /**
     * 手机屏幕上进行双指操作改变焦距
     *
     * @param distanceChange 正数放大，负数缩小
     */
    private void changeZoom(float distanceChange) {
        Camera.Parameters params = camera.getParameters();
        int maxZoom = params.getMaxZoom(); // 获取相机支持的最大焦距
        if (params.isZoomSupported()) {
            // New zoom is current zoom plus 5% of the spacing change, truncated; e.g. zoom 10 and
            // a 100 px spread gives 15, and -100 px gives 5.
            int zoom = (int) (params.getZoom() + (float) (distanceChange * 0.05));
            // A value above the maximum leaves maxZoom unchanged, and anything below 0 becomes 0,
            // so the zoom stays within 0..max.
            if (zoom <= maxZoom) maxZoom = zoom;
            if (maxZoom < 0) maxZoom = 0;
            params.setZoom(maxZoom);
            camera.setParameters(params);
        }
    }

    /**
     * 获取双点触控的距离
     */
    private float getFingerSpacing(MotionEvent event) {
        // Straight-line distance between the first two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * @param bitmap bitmap对象
     * @param degree 旋转角度
     * @return 旋转后的bitmap对象
     * @Description 将图片选旋转一定角度
     */
    public Bitmap rotateImage(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        // Rotating through the matrix swaps width and height for 90 degrees; the true flag turns
        // on bitmap filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存bitmap并返回绝对路径
     *
     * @param bitmap
     * @return 绝对路径，失败时返回空字符串
     */
    private String saveFile(Bitmap bitmap) {
        File file;
        try {
            // Written to a temp file as a quality-100 JPEG; any IOException falls through to the
            // empty-string return.
            file = File.createTempFile("img", ".jpg");
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 打开相机并开始预览，在预览回调中检测文档四角并绘制到 surface_detect
     */
    private void startPreview() {
        //打开相机,正后方相机
        // A camera still open (a 500 result restarts the preview before the surface returns) is
        // released first: opening it a second time fails.
        if (camera != null) camera.release();
        camera = Camera.open(CAMERA_ID);
        try {
            // 先将相机的预览渲染至 SurfaceView，再通过 setPreviewCallback 处理每一帧
            camera.setPreviewDisplay(holder);
            camera.enableShutterSound(enableShutterSound);
            camera.setDisplayOrientation(90);

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
            List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
            List<Camera.Size> finalSizeList = new ArrayList<>();
            // Keeps only sizes present in both lists, in preview-list order, so the first match is
            // used for both preview and capture; get(0) requires at least one common size.
            for (Camera.Size previewSize : previewSizeList) {
                for (Camera.Size pictureSize : pictureSizeList) {
                    if (previewSize.width == pictureSize.width && previewSize.height == pictureSize.height) {
                        finalSizeList.add(previewSize);
                    }
                }
            }
            Camera.Size size = finalSizeList.get(0);
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPictureSize(size.width, size.height);
            camera.setParameters(parameters);

            camera.startPreview();
            camera.setPreviewCallback((bytes, previewCamera) -> {
                // Throttling example: with a 1000 ms interval and the last analysis at 5000, a
                // frame at 5600 is dropped and one at 6000 is analyzed.
                long ts = System.currentTimeMillis();
                if (avoidShakeTsp > 0) {
                    if (ts < avoidShakeTsp + avoidShakeMillisecond) return;
                }
                avoidShakeTsp = System.currentTimeMillis();
                Camera.Size previewSize = previewCamera.getParameters().getPreviewSize();
                // Preview bytes are NV21; they are compressed to JPEG, decoded and rotated 90
                // degrees so detection sees the same orientation as the saved photo.
                YuvImage image = new YuvImage(bytes, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, stream);
                byte[] jpegBytes = stream.toByteArray();
                Bitmap frameBitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
                Bitmap rotaBitmap = rotateImage(frameBitmap, 90.0f);
                MLFrame frame = MLFrame.fromBitmap(rotaBitmap);
                MLDocumentSkewCorrectionAnalyzerSetting setting =
                        new MLDocumentSkewCorrectionAnalyzerSetting.Factory().create();
                // A new analyzer is created for every frame that passes the throttle.
                MLDocumentSkewCorrectionAnalyzer analyzer =
                        MLDocumentSkewCorrectionAnalyzerFactory.getInstance()
                                .getDocumentSkewCorrectionAnalyzer(setting);
                MLDocumentSkewDetectResult result = DocumentCorrect.detect(frame, analyzer);
                if (result != null) {
                    /* 位置映射：
                       不考虑旋转角度(surface_detect 和 surface_view 该方法画出四角)：
                            surface_detect.width  = surface_view.height
                            surface_detect.height = surface_view.width
                            surface_detect.x      = surface_view.y
                            surface_detect.y      = surface_view.x
                       考虑旋转角度(拍照的 bitmap 与 surface_detect 及 surface_view)：
                            bitmap  :surface_view
                            width  : height
                            height : width
                            x      : y
                            y      : x
                     */
                    Point leftTop = result.getLeftTopPosition();
                    Point rightTop = result.getRightTopPosition();
                    Point rightBottom = result.getRightBottomPosition();
                    Point leftBottom = result.getLeftBottomPosition();

                    // The bundle is filled before scaling because the scaling below overwrites
                    // these Point objects in place.
                    pointBundle = new Bundle();
                    pointBundle.putIntArray("leftTop", new int[]{leftTop.x, leftTop.y});
                    pointBundle.putIntArray("rightTop", new int[]{rightTop.x, rightTop.y});
                    pointBundle.putIntArray("rightBottom", new int[]{rightBottom.x, rightBottom.y});
                    pointBundle.putIntArray("leftBottom", new int[]{leftBottom.x, leftBottom.y});

                    // Frame width and height are the preview's height and width because the frame
                    // was rotated 90 degrees. E.g. preview 1920x1080 gives a 1080x1920 frame; on a
                    // 720x1280 overlay x=540 maps to 540*720/1080=360. Multiplying before dividing
                    // keeps integer precision.
                    int frameWidth = previewSize.height, frameHeight = previewSize.width;
                    int canvasWidth = surface_detect.getWidth(), canvasHeight = surface_detect.getHeight();
                    leftTop.x = leftTop.x * canvasWidth / frameWidth;
                    leftTop.y = leftTop.y * canvasHeight / frameHeight;
                    rightTop.x = rightTop.x * canvasWidth / frameWidth;
                    rightTop.y = rightTop.y * canvasHeight / frameHeight;
                    rightBottom.x = rightBottom.x * canvasWidth / frameWidth;
                    rightBottom.y = rightBottom.y * canvasHeight / frameHeight;
                    leftBottom.x = leftBottom.x * canvasWidth / frameWidth;
                    leftBottom.y = leftBottom.y * canvasHeight / frameHeight;
                    Point[] sendPoints = {leftTop, rightTop, rightBottom, leftBottom};
                    surface_detect.setPoints(sendPoints);
                } else {
                    pointBundle = null;
                    surface_detect.reset();
                }
            });
            camera.autoFocus(null);
            // The shutter is re-enabled only once preview and detection are fully set up.
            canTakePicture = true;
        } catch (
                IOException e) {
            // An IOException from attaching the preview display is shown in a long toast and
            // logged, and the shutter stays disabled.
            Toast.makeText(DetectActivity.this, "【startPreview】err：" + e, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
