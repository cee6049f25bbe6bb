/*
 * Turns the utility library's permission API into a three-way result. A permission already held
 * gives IS_GRANTED at once; otherwise a request is made and its outcome maps to IS_GRANTED, DENIED
 * or DENIED_FOREVER through the callback.
 */
package com.zy.doc_correct;

import com.blankj.utilcode.util.PermissionUtils;

import java.util.List;

public class Utils {

    public static void requestPermission(String permission,Callback<PermissionResult> callback){
        if (PermissionUtils.isGranted(permission)){
            callback.onResult(PermissionResult.IS_GRANTED);
        }else {
            PermissionUtils permissionUtils = PermissionUtils.permission(permission);
            permissionUtils.request();
            permissionUtils.callback(new PermissionUtils.FullCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    callback.onResult(PermissionResult.IS_GRANTED);
                }
                @Override
                public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                    // DENIED_FOREVER is chosen only when this permission is in the permanently
                    // denied list; otherwise the result is DENIED.
                    if (permissionsDeniedForever.contains(permission)){
                        callback.onResult(PermissionResult.DENIED_FOREVER);
                    }else {
                        callback.onResult(PermissionResult.DENIED);
                    }
                }
            });
        }

    }

    /**
     * Single-method listener that receives one result value.
     */
    public interface Callback<T>{
        void onResult(T res);
    }

    public enum PermissionResult{
        IS_GRANTED,
        DENIED,
        DENIED_FOREVER
    }

}
