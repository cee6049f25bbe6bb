package example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import devices.ShadowFileCamera;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, and the system's around it under Robolectric: a host Activity handed to the module
 * through mUniSDKInstance, JS method calls with JSON and a callback, the activities the module starts (with
 * their surfaces and results), a PNG of each screen in target/.
 */
public class Host {
    /** Everything the JS callbacks received. */
    public final List<String> received = new ArrayList<>();
    /** The activities shown, the host's at the bottom. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (settings, ...). */
    public final List<Intent> elsewhere = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private String lastToast;
    private int shot;

    /** The host page: forwards results and its destroy to the module. */
    public static class HostActivity extends Activity {
        static UniModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            module.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            module.onActivityDestroy();
        }
    }

    public Host(UniModule module) {
        // each Robolectric test is a new process, but utilcodex's statics still hold the last one's Application
        com.blankj.utilcode.util.Utils.init(org.robolectric.RuntimeEnvironment.getApplication());
        HostActivity.module = module;
        stack.add(Robolectric.buildActivity(HostActivity.class).setup());
        requestCodes.add(-1);
        module.mUniSDKInstance = new UniModule.UniSDKInstance(top());
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Calls the module's @UniJSMethod `name` with the JSON given; the callback prints what it gets. */
    public void call(UniModule module, String name, String json) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
            Object[] args = m.getParameterCount() == 2
                    ? new Object[]{JSON.parseObject(json), (io.dcloud.feature.uniapp.bridge.UniJSCallback) this::receive}
                    : new Object[]{(io.dcloud.feature.uniapp.bridge.UniJSCallback) this::receive};
            m.invoke(module, args);
            idle(0);
            return;
        }
        throw new NoSuchMethodException(name);
    }

    private void receive(Object data) {
        String json = data instanceof String ? (String) data : JSON.toJSONString(data);
        System.out.println("JS callback: " + json);
        received.add(json);
        // a file the module hands back is kept beside the screens
        Object path = data instanceof JSONObject ? ((JSONObject) data).get("data") : null;
        if (path instanceof String && new File((String) path).isFile()) {
            try {
                File copy = new File("target", String.format("%02d-%s", ++shot, new File((String) path).getName()));
                java.nio.file.Files.copy(new File((String) path).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("File: " + copy.getPath());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public JSONObject lastReceived() {
        return received.isEmpty() ? null : JSON.parseObject(received.get(received.size() - 1));
    }

    /** Lets the main looper run for `ms` of clock time, then follows what it did. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        follow();
    }

    /** Runs the main looper until `done` holds (work on other threads posts back), at most 20 s. */
    public void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    /** Starts what the top activity started, ends what finished (handing its result down). */
    private void follow() {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("Toast: " + (lastToast = toast));
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        int requestCode = -1;
        ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
        if (started != null && forResult != null && forResult.intent.filterEquals(started)) {
            shadowOf(top()).getNextStartedActivityForResult();
            requestCode = forResult.requestCode;
        }
        if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(top().getPackageName())) {
            surfaces(top(), false);
            stack.get(stack.size() - 1).pause();
            try {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, started).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            requestCodes.add(requestCode);
            System.out.println("Shown: " + top().getClass().getSimpleName());
            if (!top().isFinishing()) surfaces(top(), true);
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            return;
        } else if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
            System.out.println("Started elsewhere: " + started);
            elsewhere.add(started);
        }
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int requestCode1 = requestCodes.remove(requestCodes.size() - 1);
            ShadowActivity shadow = shadowOf(done.get());
            done.pause().stop().destroy();
            System.out.println("Closed: " + done.get().getClass().getSimpleName() + " result " + shadow.getResultCode());
            if (requestCode1 >= 0) shadowOf(top()).callOnActivityResult(requestCode1, shadow.getResultCode(), shadow.getResultIntent());
            stack.get(stack.size() - 1).resume();
            if (!top().isFinishing()) surfaces(top(), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The system's permission dialog over the top activity: the user allows or denies (and ticks "don't ask again"). */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    /** What the window manager does with each SurfaceView: creates its surface when shown, destroys it when covered. */
    private static void surfaces(Activity activity, boolean created) {
        for (SurfaceView view : find(activity.getWindow().getDecorView(), SurfaceView.class, new ArrayList<>())) {
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                if (created) c.surfaceCreated(holder);
                else c.surfaceDestroyed(holder);
            }
        }
    }

    private static <T extends View> List<T> find(View view, Class<T> cls, List<T> out) {
        if (cls.isInstance(view)) out.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), cls, out);
        }
        return out;
    }

    /** Saves target/<n>-<name>.png of the top screen; a camera preview shows the camera's picture upright. */
    public File screenshot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (SurfaceView surface : find(root, SurfaceView.class, new ArrayList<>())) {
            Bitmap sensor = ShadowFileCamera.lastSensor;
            if (sensor == null) continue;
            Rect r = bounds(surface);
            Matrix m = new Matrix();
            m.postRotate(90);
            Bitmap upright = Bitmap.createBitmap(sensor, 0, 0, sensor.getWidth(), sensor.getHeight(), m, true);
            canvas.drawBitmap(upright, null, r, null);
            // what lies above the preview in its parent is drawn again over it
            ViewGroup parent = (ViewGroup) surface.getParent();
            for (int i = parent.indexOfChild(surface) + 1; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                Rect b = bounds(v);
                canvas.save();
                canvas.translate(b.left, b.top);
                v.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target", String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
        return file;
    }

    private static Rect bounds(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    /** Closes every activity, the host's last. */
    public void destroy() {
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
        stack.clear();
    }
}
