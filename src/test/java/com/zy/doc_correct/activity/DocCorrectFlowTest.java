/*
 * Runs DocCorrectModule's detect method through Host, with a camera shadow that films a PNG drawn
 * by photo(). With a document and permission allowed, the preview's corners reach AdjustActivity,
 * and confirming there sends a success callback with a cropped, upright file. Without a document,
 * a toast appears and DetectActivity keeps previewing with no callback. With permission denied, a
 * toast appears and, after a delay, the app-details settings screen is started. After each test
 * Host closes every activity it opened.
 */
package com.zy.doc_correct.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.zy.doc_correct.DocCorrectModule;
import com.zy.doc_correct.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import devices.ShadowFileCamera;
import devices.ShadowNv21Image;
import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DocCorrectModule.detect through DetectActivity and AdjustActivity, the camera seeing a photo drawn here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowFileCamera.class, ShadowNv21Image.class})
public class DocCorrectFlowTest {
    private static final String ARGS = "{\"shutterSound\":false,\"recognizeMillisecond\":0}";
    /** The document: 300x400, turned 6 degrees about (240, 330) of a 480x640 photo; a black block at its top left. */
    private final Matrix place = new Matrix();
    private Host host;

    @After
    public void closeAll() {
        if (host != null) host.destroy();
    }

    private File photo(boolean withDocument) throws Exception {
        // A document point is first shifted by (90, 130), so the 300x400 page spans x 90..390, y
        // 130..530 and is centred at (240, 330), then turned 6 degrees about that centre.
        // setTranslate resets the matrix, so repeated calls do not stack.
        place.setTranslate(90, 130);
        place.postRotate(6, 240, 330);
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(110, 90, 70));
        if (withDocument) {
            // Drawing in document coordinates lets assertNear map the same corners through place.
            canvas.concat(place);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, 300, 400, paint);
            paint.setColor(Color.BLACK);
            // The block spans document x 30..150, y 30..90, which is 0.1..0.5 by 0.075..0.225 of a
            // 300x400 crop.
            canvas.drawRect(30, 30, 150, 90, paint);
        }
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera shadow films the image at this path.
        ShadowFileCamera.setPhoto(file.getPath());
        return file;
    }

    private void assertNear(float x, float y, int[] actual) {
        float[] xy = {x, y};
        // mapPoints turns the document corner into photo pixels in place. The detected corner
        // passes if it lies within 8 px.
        place.mapPoints(xy);
        assertTrue("corner " + actual[0] + "," + actual[1], Math.hypot(xy[0] - actual[0], xy[1] - actual[1]) < 8);
    }

    private static int gray(Bitmap b, float fx, float fy) {
        // Reads the red channel at a fraction of the size. On black, white and gray pixels the red
        // value equals the gray level.
        return Color.red(b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight())));
    }

    @Test
    public void detectAllowedCropsTheDocumentUpright() throws Exception {
        photo(true);
        DocCorrectModule module = new DocCorrectModule();
        host = new Host(module);
        host.call(module, "detect", ARGS);
        // Answers the permission request made by the detect call.
        host.answerPermissions(true);
        assertTrue(host.top() instanceof DetectActivity);
        // Three frame periods give the preview frames to analyse before the shutter is pressed.
        host.idle(3 * ShadowFileCamera.FRAME_MS);
        host.top().findViewById(R.id.button_confirm).performClick();
        host.idle(0);
        // The first idle runs what the click posted, and this one advances the clock 600 ms for
        // work posted with a delay.
        host.idle(600);
        // the preview's corners reach AdjustActivity in photo pixels
        Bundle points = host.top().getIntent().getBundleExtra("point");
        assertNear(0, 0, points.getIntArray("leftTop"));
        assertNear(300, 0, points.getIntArray("rightTop"));
        assertNear(300, 400, points.getIntArray("rightBottom"));
        assertNear(0, 400, points.getIntArray("leftBottom"));
        // the covered preview has let the camera go: another app can open it
        android.hardware.Camera.open(0).release();
        host.top().findViewById(R.id.button_confirm).performClick();
        // Polls the looper until the JS callback arrives.
        host.idleUntil(() -> !host.received.isEmpty());

        assertEquals("success", host.lastReceived().getString("code"));
        File file = new File(host.lastReceived().getString("data"));
        // The result is written into the app's external Pictures folder.
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures"), file.getName()), file);
        Bitmap out = BitmapFactory.decodeFile(file.getPath());
        // Within 8 px of the page's 300x400 size, so the crop follows the page, not the whole
        // photo.
        assertEquals(300, out.getWidth(), 8);
        assertEquals(400, out.getHeight(), 8);
        // (0.3, 0.15) lies inside the block, so it is dark only if the crop is upright and not
        // mirrored.
        assertTrue(gray(out, 0.3f, 0.15f) < 60);   // the block, top left
        assertTrue(gray(out, 0.75f, 0.15f) > 200);
        assertTrue(gray(out, 0.3f, 0.8f) > 200);
        // Only the host activity is left; both scanner screens have finished.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void noDocumentReturns500AndPreviewRestarts() throws Exception {
        photo(false);
        // Granting the permission up front means no dialog needs answering.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        DocCorrectModule module = new DocCorrectModule();
        host = new Host(module);
        host.call(module, "detect", ARGS);
        DetectActivity detect = (DetectActivity) host.top();
        host.idle(3 * ShadowFileCamera.FRAME_MS);
        detect.findViewById(R.id.button_confirm).performClick();
        host.idle(0);

        // Finding no document gives a toast and no callback.
        assertEquals("没有识别到实物", ShadowToast.getTextOfLatestToast());
        assertEquals(detect, host.top());
        // The preview is running again and the shutter is enabled again.
        assertTrue(shadowOf(detect.camera).isPreviewing());
        assertTrue(detect.canTakePicture);
        assertTrue(host.received.isEmpty());
    }

    @Test
    public void deniedForeverToastsThenOpensSettings() throws Exception {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        // Registers an activity that resolves the app-details intent, so Robolectric has a target
        // for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(settings, info);
        DocCorrectModule module = new DocCorrectModule();
        host = new Host(module);
        host.call(module, "detect", ARGS);
        // Host answers PERMISSION_DENIED for every requested permission.
        host.answerPermissions(false);

        assertEquals("请先在 授权->相机->允许，才能使用", ShadowToast.getTextOfLatestToast());
        // Settings is not started at once; it appears once 1500 ms of clock time have passed.
        assertTrue(host.elsewhere.isEmpty());
        host.idle(1500);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.elsewhere.get(0).getAction());
    }
}
