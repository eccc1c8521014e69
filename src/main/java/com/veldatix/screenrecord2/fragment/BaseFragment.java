/*
 * Fragment base that keeps its host activity from onAttach and sends UI work to the main looper
 * through one handler.
 */
package com.veldatix.screenrecord2.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * 列表页的基类；showToast 和 runOnUiThread 可在任意线程调用
 */
public class BaseFragment extends Fragment {
    protected Activity mActivity;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is null until this runs. showToast reads it when the posted runnable executes,
        // not when it is queued.
        mActivity = (Activity) context;
    }

    protected void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void runOnUiThread(Runnable runnable) {
        // The runnable is always posted, even from the main thread, so it runs after the current
        // message rather than at once.
        mainHandler.post(runnable);
    }
}
