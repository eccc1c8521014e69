/*
 * Shows one toast at a time, cancelling the last one; all toast work runs on the main looper.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示；可在任意线程调用
 */
public class ToastUtil {
    private Context context;
    private Toast toast;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ToastUtil(Context context) {
        // Keeping the application context means that holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast makes rapid calls replace it instead of queuing.
                // The toast field is touched only inside runnables on the main thread.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
