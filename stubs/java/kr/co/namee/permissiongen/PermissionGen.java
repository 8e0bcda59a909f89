/*
 * Stand-in for the PermissionGen library, which no registry here serves: asks Android for the
 * runtime permissions not yet granted and hands the answer to the activity's public method
 * annotated with @PermissionSuccess (all granted) or @PermissionFail (any denied) for the
 * request code.
 */
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionGen(Activity activity) {
        this.activity = activity;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Asks for the permissions not yet granted. When there are none (always so before API 23,
     * where permissions are granted at install), the success method runs at once.
     */
    public void request() {
        List<String> denied = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        if (denied.isEmpty()) {
            callAnnotated(activity, requestCode, true);
        } else {
            activity.requestPermissions(denied.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Passes on the activity's onRequestPermissionsResult: success when every permission was
     * granted, fail otherwise (an empty result means the request was cancelled).
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callAnnotated(activity, requestCode, granted);
    }

    private static void callAnnotated(Activity activity, int requestCode, boolean success) {
        for (Method method : activity.getClass().getMethods()) {
            int code;
            if (success) {
                PermissionSuccess annotation = method.getAnnotation(PermissionSuccess.class);
                if (annotation == null) {
                    continue;
                }
                code = annotation.requestCode();
            } else {
                PermissionFail annotation = method.getAnnotation(PermissionFail.class);
                if (annotation == null) {
                    continue;
                }
                code = annotation.requestCode();
            }
            if (code != requestCode) {
                continue;
            }
            try {
                method.invoke(activity);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
            return;
        }
    }
}
