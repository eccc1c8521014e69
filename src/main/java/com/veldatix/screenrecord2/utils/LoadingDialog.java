/*
 * Wraps one loading AlertDialog, built from the view_loading layout, with a transparent
 * background, an optionally animated indicator and an optional message. All three show overloads
 * end in createAndShowDialog, which returns the dialog already on screen instead of stacking a
 * second one. dismiss hides it and clears the reference, so the next show builds a fresh dialog.
 * Each instance tracks only one dialog, so callers share it by sharing the instance.
 */
package com.veldatix.screenrecord2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.veldatix.screenrecord2.R;

public class LoadingDialog {
    /**
     * Non-null from a show until the next dismiss. It also stays set if the user cancels the
     * dialog; isShowing is then false, and the next show replaces it.
     */
    private AlertDialog mDialog = null;
    private View mView = null;

    /**
     * 显示对话框，开启动画，可取消
     *
     * @param context 上下文对象
     */
    public AlertDialog show(Context context) {
        return createAndShowDialog(context, "正在加载...", true, true);
    }

    /**
     * 显示对话框，动画效果可选
     *
     * @param context  上下文对象
     * @param isAnim   是否开启动画效果
     * @param isCancel 是否可以点击空白区域隐藏对话框
     */
    public AlertDialog show(Context context, boolean isAnim, boolean isCancel) {
        return createAndShowDialog(context, "正在加载...", isAnim, isCancel);
    }

    /**
     * 显示对话框，动画效果，文本可改
     *
     * @param context  上下文对象
     * @param msg      文本
     * @param isAnim   是否开启动画效果
     * @param isCancel 是否可以点击空白区域隐藏对话框
     */
    public AlertDialog show(Context context, String msg, boolean isAnim, boolean isCancel) {

        return createAndShowDialog(context, msg, isAnim, isCancel);
    }

    /**
     * 构建对话框，显示
     *
     * @param context 上下文对象
     * @param msg     文本
     */
    private AlertDialog createAndShowDialog(Context context, String msg, boolean isAnim, boolean isCancel) {
        try {
            // While a dialog is visible, another show returns it unchanged, so that call's message
            // and flags are ignored.
            if (mDialog != null && mDialog.isShowing()) {
                return mDialog;
            }
            mDialog = new AlertDialog.Builder(context).setCancelable(isCancel).create();
            Window window = mDialog.getWindow();
            if (window != null) {
                //设置透明背景
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            // show() comes before setContentView, because AlertDialog installs its own content
            // when first shown and would replace a view set earlier.
            mDialog.show();
            mView = View.inflate(context, R.layout.view_loading, null);
            if (isAnim) {
                Animation loadAnim = AnimationUtils.loadAnimation(context, R.anim.anim_loading);
                mView.findViewById(R.id.iv).startAnimation(loadAnim);
            } else {
                mView.findViewById(R.id.iv).setVisibility(View.GONE);
            }
            mDialog.setContentView(mView);
            //自定义布局中的文本控件，放置msg
            TextView tvTips = (TextView) mView.findViewById(R.id.tv);
            // A null or empty msg hides the text view and leaves only the indicator.
            if (!TextUtils.isEmpty(msg)) {
                tvTips.setVisibility(View.VISIBLE);
                tvTips.setText(msg);
            } else {
                tvTips.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Failures are only logged, and the method still returns mDialog, which may have been
            // created without being fully set up.
            e.printStackTrace();
        }
        return mDialog;
    }

    /**
     * 获取自定义布局
     */
    public View getDialogView() {
        return mView;
    }

    /**
     * 隐藏对话框
     */
    public void dismiss() {
        // Only a showing dialog is dismissed and released; otherwise the reference is kept.
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对话框是否显示
     */
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
