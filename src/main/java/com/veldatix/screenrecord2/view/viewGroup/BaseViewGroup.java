/*
 * Base for floating-window content. Subclasses call setContentView with a layout id, which
 * inflates the root view, runs initView and sends every touch on the root to onTouchEvent.
 * findView searches that inflated root, so it works only after inflation.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseViewGroup {
    protected View view;
    protected Context mContext;

    protected TextView tv_statue_button;
    protected LinearLayout ll_statue_bar;
    protected TextView tv_close;
    protected LinearLayout ll_statue_total;

    protected boolean openStatus = true;
    protected int duringTime = 500;

    protected BaseViewGroup(Context context) {
        mContext = context;
    }

    public View getView() {
        return view;
    }

    /**
     * Drops the root reference. CameraViewGroup.getInstant treats a null view as the sign to build
     * a new instance.
     */
    public void clearView() {
        view = null;
        System.gc();
    }

    public void beginRemoveView() {

    }


    protected void onTouchEvent(View v, MotionEvent event) {

    }

    protected void setContentView(int layoutId) {
        view = LayoutInflater.from(mContext).inflate(layoutId, null);
        initView();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouchEvent(v, event);
                // Returning false leaves the touch unconsumed after the subclass hook has seen it.
                return false;
            }
        });
    }

    protected View findView(int viewId) {
        return view.findViewById(viewId);
    }

    protected abstract void initView();
}
