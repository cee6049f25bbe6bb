/*
 * Gives JS a method that asks for camera permission and, once it is granted, opens DetectActivity
 * with the optional shutterSound and recognizeMillisecond arguments as extras. The JS callback is
 * not invoked here; it is stored in DocumentCorrect's static callback, whose onSuccess later
 * replies with code "success" and the data string.
 */
package com.zy.doc_correct;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.zy.doc_correct.activity.DetectActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class DocCorrectModule extends UniModule {

    @UniJSMethod(
            uiThread = true
    )
    public void detect( JSONObject args, UniJSCallback callback){
        // With no callback there is nowhere to send a result, so neither the permission request
        // nor the activity starts.
        if (callback == null) return;
        Activity activity = ActivityUtils.getTopActivity();
        Utils.requestPermission(Manifest.permission.CAMERA, res -> {
            switch (res) {
                case IS_GRANTED:{
                    Intent intent = new Intent(activity, DetectActivity.class);
                    // Needed because the intent is started from whatever activity is on top,
                    // through a separately fetched reference.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (args != null) {
                        // Each option is copied only when present with the exact type; a value of
                        // another type, such as the string "true", is ignored.
                        if (args.containsKey("shutterSound") && args.get("shutterSound") instanceof Boolean) {
                            boolean shutterSound = args.getBoolean("shutterSound");
                            intent.putExtra("shutterSound", shutterSound);
                        }
                        if (args.containsKey("recognizeMillisecond") && args.get("recognizeMillisecond") instanceof Integer) {
                            int recognizeMillisecond = args.getInteger("recognizeMillisecond");
                            intent.putExtra("recognizeMillisecond", recognizeMillisecond);
                        }
                    }
                    ActivityUtils.getTopActivity().startActivity(intent);
                }
                break;
                // On permanent denial a toast appears, and 1500 ms later the app's system settings
                // page opens so the user can grant the camera there.
                case DENIED_FOREVER: {
                    Toast.makeText(activity, "请先在 授权->相机->允许，才能使用", Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> PermissionUtils.launchAppDetailsSettings(), 1500);
                }
                break;
                // A plain denial does nothing and the JS callback is never invoked.
                default:{

                }
                break;
            }
        });


        // Replaced on each call; whatever later calls DocumentCorrect.callback.onSuccess reaches
        // this latest JS callback.
        DocumentCorrect.callback = new DocumentCorrect.Callback(){
            @Override
            public void onSuccess(String data) {
                JSONObject msg = new JSONObject();
                msg.put("code","success");
                msg.put("data",data);
                callback.invoke(msg);
            }
        };

    }
}
