/*
 * Shows a progress dialog from the dialog_progress layout with a title, a 0–100 progress bar,
 * speed and percent labels, and an optional close button. createAndShowDialog stores the dialog
 * and its views in fields so that the setters can update them later. Before that call the view
 * fields are null and the setters do nothing; dismiss() closes the dialog and clears only mDialog.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldatix.screenrecord2.R;

public class ProgressDialogUtils {
    private AlertDialog mDialog;
    /**
     * These view references are set by createAndShowDialog and are kept after dismiss, so setSpeed
     * and setPercent still write to them then, while setProgressValue stops because mDialog is
     * null.
     */
    private TextView tv_speed=null;
    private TextView tv_precent=null;
    private TextView tv_clsoe=null;
    private ProgressBar progressBar;
    public ProgressDialogUtils() {
        mDialog = null;
    }

    public AlertDialog createAndShowDialog(Context context, String msg, boolean cancelable, boolean showTitle, QuitCallback callback) {
        mDialog = new AlertDialog.Builder(context).setCancelable(cancelable).create();
        View view = View.inflate(context, R.layout.dialog_progress, null);
        mDialog.setView(view);
        mDialog.show();
        mDialog.getWindow();
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(msg);
        if (!showTitle) {
            tvTitle.setVisibility(View.GONE);
        }
        tv_speed= (TextView) view.findViewById(R.id.tv_speed);
        tv_precent= (TextView) view.findViewById(R.id.tv_precent);
        tv_clsoe= (TextView) view.findViewById(R.id.tv_clsoe);

        progressBar= (ProgressBar) view.findViewById(R.id.pb);
        // With a maximum of 100 the value reads as a percentage: setProgressValue(42) fills 42%.
        progressBar.setMax(100);

        // The close button appears only when a callback is given. Tapping it calls the callback
        // but does not close the dialog itself.
        if (callback!=null) {
            tv_clsoe.setVisibility(View.VISIBLE);
            tv_clsoe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClick();
                }
            });
        }else{
            tv_clsoe.setVisibility(View.GONE);
        }
        return mDialog;
    }

    public void setProgressValue(int value){
        // Updates are ignored unless the dialog exists and is showing.
        if (mDialog!=null && mDialog.isShowing()&&progressBar!=null) {
            progressBar.setProgress(value);
        }

    }
    public void setSpeed(String speed){
        if (tv_speed!=null) {
            tv_speed.setVisibility(View.VISIBLE);
            tv_speed.setText(speed);
        }

    }
    public void setPercent(String percent){
        if (tv_precent!=null){
            tv_precent.setVisibility(View.VISIBLE);
            tv_precent.setText(percent);
        }

    }
    public interface QuitCallback {
        void onClick();
    }

    /**
     * Only a dialog that is still showing is closed. If dismiss throws, the stack trace is printed
     * and mDialog keeps its reference.
     */
    public void dismiss() {
        if (mDialog != null&&mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog=null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
