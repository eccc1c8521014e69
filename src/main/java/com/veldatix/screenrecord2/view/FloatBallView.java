/*
 * A floating ball made of a background image, a center image shown on demand and a time label at
 * the bottom. It handles its own touches. A press that never moves past the touch slop counts as a
 * tap and sends action 18 to the callback. A drag moves the window by rewriting the x and y of the
 * stored WindowManager.LayoutParams and passing them to WindowUtils.updateWindow with key 2, so
 * setLayoutParams must be called before dragging can move anything.
 */
package com.veldatix.screenrecord2.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatix.screenrecord2.utils.WindowUtils;

/**
 * 悬浮球：背景图、中间大图和录制时间。点按回调 18，拖动时移动功能栏窗口（key 2）
 */
public class FloatBallView extends FrameLayout {
    private ImageView imgBg;
    private ImageView centerBigImg;
    private TextView tvTime;
    private WindowManager.LayoutParams windowParams;
    private BallClickCallBack ballClickCallBack;

    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging;
    /**
     * System touch slop in pixels, scaled for the screen density.
     */
    private final int touchSlop;

    public interface BallClickCallBack {
        void clickCallBack(int action);
    }

    public FloatBallView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        imgBg = new ImageView(context);
        addView(imgBg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        centerBigImg = new ImageView(context);
        // Hidden until setBigCenterStatus shows it; INVISIBLE still keeps its place in the layout.
        centerBigImg.setVisibility(INVISIBLE);
        addView(centerBigImg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tvTime = new TextView(context);
        tvTime.setTextColor(Color.WHITE);
        tvTime.setTextSize(10);
        addView(tvTime, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /** 功能栏窗口的参数，拖动时改写它的 x/y */
    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        // This overloads View.setLayoutParams instead of overriding it: a call with a
        // WindowManager.LayoutParams argument lands here and only stores the window position,
        // leaving the view's own layout params unchanged.
        windowParams = layoutParams;
    }

    public void setBallClickCallBack(BallClickCallBack callBack) {
        ballClickCallBack = callBack;
    }

    public void setBigCenterStatus(int visibility) {
        centerBigImg.setVisibility(visibility);
    }

    public void setTextTime(String time) {
        tvTime.setText(time);
    }

    public void setCenterBigImg(int resId) {
        centerBigImg.setImageResource(resId);
    }

    public void setImgBg(int resId) {
        imgBg.setImageResource(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                if (windowParams != null) {
                    // Records the window's origin at the press, so each move adds the total finger
                    // offset to this fixed base instead of accumulating steps.
                    downX = windowParams.x;
                    downY = windowParams.y;
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // With a slop of 16, a move of (10, 12) has a distance of about 15.6 and is still
                // a tap, while (12, 13) gives about 17.7 and starts a drag; dragging then lasts
                // until the next down.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging && windowParams != null) {
                    // A window at (100, 200) with the finger moved by (30, -40) goes to (130,
                    // 160).
                    windowParams.x = downX + (int) dx;
                    windowParams.y = downY + (int) dy;
                    WindowUtils.updateWindow(getContext(), 2, windowParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && ballClickCallBack != null) {
                    ballClickCallBack.clickCallBack(18);
                }
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so moves and the up arrive here; a cancel falls to
        // default and fires no tap.
        return true;
    }
}
