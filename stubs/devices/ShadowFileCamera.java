// Stand-in for the device camera (android.hardware.Camera) under Robolectric, for the start example and the
// tests (@Config(shadows = {ShadowFileCamera.class, ShadowNv21Image.class})): the scene in front of the lens is an image file (set by
// setPhoto, else -Dexample.photo). Like a back camera mounted at 90 degrees, the sensor sees it turned a
// quarter left; the preview callback gets it as NV21 frames every FRAME_MS, takePicture as a JPEG. As on a device, a camera opens again only once released.
package devices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowFileCamera extends ShadowCamera {
    public static final long FRAME_MS = 100;
    /** Longest sensor side; a larger photo is scaled down to it. */
    private static final int SENSOR_MAX_SIDE = 1920;
    private static String photoPath = System.getProperty("example.photo");
    /** The sensor image of the last opened camera (what its preview shows). */
    public static Bitmap lastSensor;
    /** Ids opened and not yet released: like a device's, a camera opens once at a time. */
    private static final java.util.Set<Integer> inUse = new java.util.HashSet<>();
    /** Each test is a new process (a new Application); what an earlier one left open is gone with it. */
    private static Object process;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap sensor;
    private int cameraId;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing()) return;
            invokePreviewCallback(toNv21(sensor));
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public static void setPhoto(String path) {
        photoPath = path;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (process != org.robolectric.RuntimeEnvironment.getApplication()) inUse.clear();
        process = org.robolectric.RuntimeEnvironment.getApplication();
        if (!inUse.add(cameraId)) throw new RuntimeException("Fail to connect to camera service: camera " + cameraId + " is in use");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        info.canDisableShutterSound = true;
        addCameraInfo(cameraId, info);
        Camera camera = ShadowCamera.open(cameraId);
        ShadowFileCamera shadow = org.robolectric.shadow.api.Shadow.extract(camera);
        shadow.cameraId = cameraId;
        shadow.sensor = lastSensor = loadSensor();
        // One size for preview and picture: the sensor's.
        Camera.Parameters parameters = camera.getParameters();
        String size = shadow.sensor.getWidth() + "x" + shadow.sensor.getHeight();
        parameters.set("preview-size-values", size);
        parameters.set("picture-size-values", size);
        parameters.setPreviewSize(shadow.sensor.getWidth(), shadow.sensor.getHeight());
        parameters.setPictureSize(shadow.sensor.getWidth(), shadow.sensor.getHeight());
        camera.setParameters(parameters);
        return camera;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_MS);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(frame);
    }

    @Implementation
    protected void release() {
        super.release();
        handler.removeCallbacks(frame);
        inUse.remove(cameraId);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] bytes = out.toByteArray();
        handler.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(bytes, camera);
        });
    }

    private static Bitmap loadSensor() {
        Bitmap photo = photoPath == null ? null : BitmapFactory.decodeFile(photoPath);
        if (photo == null) throw new RuntimeException("Fail to connect to camera service: no photo (set -Dexample.photo)");
        float scale = Math.min(1f, (float) SENSOR_MAX_SIDE / Math.max(photo.getWidth(), photo.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(-90);
        Bitmap turned = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        // NV21 needs even sides.
        return Bitmap.createBitmap(turned, 0, 0, turned.getWidth() & ~1, turned.getHeight() & ~1);
    }

    private static byte[] toNv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
