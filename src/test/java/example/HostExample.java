package example;

import android.view.View;

import com.zy.doc_correct.DocCorrectModule;
import com.zy.doc_correct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import devices.ShadowFileCamera;
import devices.ShadowNv21Image;
import io.dcloud.feature.uniapp.common.UniModule;
import uni.dcloud.io.txxscanner.TxxScannerModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: what the uni-app host does with a module, run as a user would. See the README:
 * -Dexample.module=doc -Dexample.method=detect -Dexample.json='{...}' -Dexample.photo=/path/to/photo.jpg
 * (the camera's scene); -Dexample.module=txx -Dexample.method=openScanner|isReady|isScannerVisible.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowFileCamera.class, ShadowNv21Image.class})
public class HostExample {
    @Test
    public void run() throws Exception {
        String module = System.getProperty("example.module", "doc");
        String method = System.getProperty("example.method", "detect");
        String json = System.getProperty("example.json", "{}");
        // the user allowed the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        UniModule m;
        if (module.equals("doc")) m = new DocCorrectModule();
        // openScanner, isReady, isScannerVisible; the scanner's result comes back through the host's onActivityResult
        else if (module.equals("txx")) m = new TxxScannerModule();
        else throw new IllegalArgumentException("unknown module " + module);
        Host host = new Host(m);
        host.call(m, method, json);
        if (module.equals("doc") && method.equals("detect")) detect(host);
        host.destroy();
    }

    /** Looks at the preview, presses the shutter, confirms the corners. */
    static void detect(Host host) throws Exception {
        host.idle(5 * ShadowFileCamera.FRAME_MS);
        host.screenshot("detect");
        host.top().findViewById(R.id.button_confirm).performClick();
        host.idle(0);
        if (host.top().getClass().getSimpleName().equals("DetectActivity")) {
            // no document: the preview runs again
            host.idle(5 * ShadowFileCamera.FRAME_MS);
            host.screenshot("detect-again");
            return;
        }
        host.idle(600);
        host.screenshot("adjust");
        View confirm = host.top().findViewById(R.id.button_confirm);
        confirm.performClick();
        host.idleUntil(() -> host.stack.size() == 1);
    }
}
