/*
 * Shows a confirmation dialog from the dialog_permission layout, with a message, an optional title
 * and yes/no buttons that close the dialog and then notify an IPermissionClickCallback. A single
 * shared instance from getInstance holds the most recently shown dialog in mDialog, and dismiss()
 * closes that dialog. Every show overload passes through to createAndShowDialog, using null for
 * any button label or callback it does not take.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldatix.screenrecord2.R;

public class PermissionsDialog {
    /**
     * The most recently shown dialog, or null once it has been dismissed through this class or
     * through its own dismiss listener.
     */
    private AlertDialog mDialog;

    private PermissionsDialog() {
        mDialog = null;
    }
    private static PermissionsDialog instance;
    public static PermissionsDialog getInstance() {
        // Locking on the class object means two threads calling this together still create only
        // one instance.
        synchronized (PermissionsDialog.class) {
            if (instance == null) {
                instance = new PermissionsDialog();
            }
        }
        return instance;
    }

    public AlertDialog show(Context context, String msg) {
        return createAndShowDialog(context, msg, true, true, null, null,null);
    }

    public AlertDialog show(Context context, String msg, final IPermissionClickCallback callback) {
        return createAndShowDialog(context, msg, true, true, null, null, callback);
    }

    public AlertDialog show(Context context, String msg, boolean cancelable, boolean showTitle,
                            final IPermissionClickCallback callback) {
        return createAndShowDialog(context, msg, cancelable, showTitle, null, null, callback);
    }

    public AlertDialog show(Context context, String msg, boolean cancelable, boolean showTitle, String yesBtn, String noBtn,
                            final IPermissionClickCallback callback) {
        return createAndShowDialog(context, msg, cancelable, showTitle, yesBtn, noBtn, callback);
    }

    private AlertDialog createAndShowDialog(Context context, String msg, boolean cancelable, boolean showTitle,
                                            String yesBtn, String noBtn, final IPermissionClickCallback callback) {
        // Each call builds a new dialog. A dialog shown earlier is not closed here; mDialog simply
        // moves to the new one.
        mDialog = new AlertDialog.Builder(context).setCancelable(cancelable).create();
        // The listeners below capture this local, so each button closes its own dialog even after
        // mDialog points to a newer one.
        final AlertDialog dialog = mDialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // This identity check matters when dialog A is dismissed after dialog B was shown:
                // mDialog then points at B and must not be cleared.
                if (mDialog == d) {
                    mDialog = null;
                }
            }
        });
        View view = View.inflate(context, R.layout.dialog_permission, null);
        mDialog.setView(view);
        mDialog.show();
        // The window is sized after show() so that it wraps its content; without a window, the
        // default size stays.
        Window window = mDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        if (!showTitle) {
            tvTitle.setVisibility(View.GONE);
        }
        TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        TextView tvYes = (TextView) view.findViewById(R.id.tvYes);
        TextView tvNo = (TextView) view.findViewById(R.id.tvNo);
        // Null or empty text falls back to the fixed default; other text is trimmed, so "  Allow
        // " shows as "Allow". The two labels below follow the same rule.
        tvMsg.setText(TextUtils.isEmpty(msg)? "提示" : msg.trim());
        tvYes.setText(TextUtils.isEmpty(yesBtn) ? "下一步" : yesBtn.trim());
        tvNo.setText(TextUtils.isEmpty(noBtn) ? "取消" : noBtn.trim());
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs. A null callback only closes it.
                dialog.dismiss();
                if (callback != null) {
                    callback.onClickYes();
                }
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onClickNo();
                }
            }
        });

        return mDialog;
    }

    /**
     * Notified after the yes or no button has closed the dialog.
     */
    public interface IPermissionClickCallback {
        void onClickYes();
        void onClickNo();
    }


    /**
     * Only a dialog that is still showing is closed. If dismiss throws, the stack trace is printed
     * and mDialog keeps its reference.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
