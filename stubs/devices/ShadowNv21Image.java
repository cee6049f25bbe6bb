// Stand-in for android.graphics.YuvImage's native JPEG encoder, which Robolectric's native graphics lack
// (register it with the camera: @Config(shadows = {ShadowFileCamera.class, ShadowNv21Image.class})):
// NV21 to ARGB in Java, then Bitmap's own JPEG encoder.
package devices;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Any format but NV21 gives false in this stub, unlike Android's YuvImage, which encodes YUY2 as
 * well.
 */
@Implements(YuvImage.class)
public class ShadowNv21Image {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = image.getYuvData();
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                // This stub reads rows at the image width and ignores the strides the YuvImage was
                // given, unlike Android, which honours them.
                int yy = (yuv[y * w + x] & 0xff) - 16;
                int i = w * h + (y / 2) * w + (x & ~1);
                int v = (yuv[i] & 0xff) - 128, u = (yuv[i + 1] & 0xff) - 128;
                int r = (298 * yy + 409 * v + 128) >> 8;
                int g = (298 * yy - 100 * u - 208 * v + 128) >> 8;
                int b = (298 * yy + 516 * u + 128) >> 8;
                argb[(y - rectangle.top) * rectangle.width() + (x - rectangle.left)] =
                        0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
