/*
 * Runs the full-screen drawing overlay: one shared instance holds a doodle view inside a window
 * added through WindowUtils under the ViewKeys.DRAW_WINDOW key. Action codes enter through
 * paintViewClick, which sends each code to a private handler that changes the pen color or size,
 * switches between pen and eraser, opens or closes the window, or toggles whether it takes
 * touches. The static flags in WindowStatues record the eraser choice, whether the window is shown
 * and whether it takes touches. The fields paintColor and paintSize keep the last pen settings so
 * they can be applied again after erasing.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.ViewKeys;
import com.veldatix.screenrecord2.view.drawview.ActionTypeEnum;
import com.veldatix.screenrecord2.view.drawview.PaintConstants;
import com.veldatix.screenrecord2.view.drawview.PaintDoodleView;

/**
 * 画笔的window窗体功能类
 */

public class PaintViewGroup extends BaseViewGroup {
    /**
     * Codes for paintViewClick; each must differ from the others because they are switch case
     * labels, so a new action needs an unused number.
     */
    public static final int ACTION_COLOR_RED = 20;//点击颜色：红色
    public static final int ACTION_COLOR_GREEN = 21;//点击颜色：绿色
    public static final int ACTION_COLOR_BLUE = 22;//点击颜色：蓝色
    public static final int ACTION_COLOR_YELLOW = 23;//点击颜色：黄色
    public static final int ACTION_COLOR_BLACK = 19;//点击颜色：黑色
    /**
     * The three size codes map to PaintConstants.PAINT_SIZE2, PAINT_SIZE8 and PAINT_SIZE18 in
     * paintViewClick.
     */
    public static final int ACTION_SIZE0 = 16;//点击画笔大小：细
    public static final int ACTION_SIZE1 = 17;//点击画笔大小：中
    public static final int ACTION_SIZE2 = 18;//点击画笔大小：粗
    public static final int ACTION_STATUE_OPEN = 24;//点击打开：开启画笔
    public static final int ACTION_STATUE_TOUCHABLE = 25;//点击可触摸切换
    public static final int ACTION_STATUE_CLOSE = 32;//点击关闭：关闭画笔
    public static final int ACTION_STATUE_ERASER = 33;//点击橡皮（当前）
    public static final int ACTION_STATUE_PAINT = 34;//点击画笔（当前）
    private PaintDoodleView paintView;//画笔界面控件
    private WindowManager.LayoutParams layoutParams;//窗体参数
    /**
     * Shared instance handed out by getInstant.
     */
    private static PaintViewGroup paintViewGroup;//单例模式
    private int paintColor;//画笔颜色
    private int paintSize;//画笔大小

    protected PaintViewGroup(Context context) {
        super(context);
        // Overlay of type TYPE_PHONE that fills the screen, with RGBA_8888 pixels.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.RGBA_8888);
        // Not focusable, so key input stays with the app below, and not touch modal, so touches
        // outside the window pass on to other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        setContentView(R.layout.layout_window_paint);
    }

    /**
     * The context is used only when a new instance is built: when none exists, or when the current
     * one's getView() returns null.
     */
    public static PaintViewGroup getInstant(Context context) {
        if (paintViewGroup == null || paintViewGroup.getView() == null)
            paintViewGroup = new PaintViewGroup(context);
        return paintViewGroup;
    }

    @Override
    protected void initView() {
        paintView = (PaintDoodleView) findView(R.id.paintView);
        ViewGroup.LayoutParams layout = paintView.getLayoutParams();
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        paintView.setLayoutParams(layout);
        // Defaults are red and PAINT_SIZE2, the size that ACTION_SIZE0 also selects.
        paintColor = mContext.getResources().getColor(R.color.color_red_d1021c);
        paintSize = PaintConstants.PAINT_SIZE2;
        // Posted so it runs after layout, when getWidth and getHeight return the laid-out size
        // rather than 0.
        paintView.post(new Runnable() {
            @Override
            public void run() {
                paintView.setWidth(paintView.getWidth());
                paintView.setHeight(paintView.getHeight());
                paintView.initMeasure();
                // isEraser is static and outlives instances, so pen mode is set up only when the
                // eraser was not the last tool chosen.
                if (!WindowStatues.isEraser)
                    paintView.init(PaintDoodleView.Mode.PAINT, 0, paintColor, paintSize, mContext);
            }
        });
    }

    @Override
    public void clearView() {
        // The doodle view is ended before the base class clears the view.
        paintView.end();
        super.clearView();
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void paintViewClick(int action) {
        // Until initView has set paintView every code is ignored; codes not listed in the switch
        // also do nothing.
        if (paintView != null) {
            switch (action) {
                case ACTION_COLOR_BLACK:
                    clickPaintColor(R.color.color_balck_000000);
                    break;
                case ACTION_COLOR_RED:
                    clickPaintColor(R.color.color_red_d1021c);
                    break;
                case ACTION_COLOR_BLUE:
                    clickPaintColor(R.color.color_blue_228bf7);
                    break;
                case ACTION_COLOR_GREEN:
                    clickPaintColor(R.color.color_green_7dd21f);
                    break;
                case ACTION_COLOR_YELLOW:
                    clickPaintColor(R.color.color_yellow_fddc01);
                    break;
                case ACTION_SIZE0:
                    clickPaintSize(PaintConstants.PAINT_SIZE2);
                    break;
                case ACTION_SIZE1:
                    clickPaintSize(PaintConstants.PAINT_SIZE8);
                    break;
                case ACTION_SIZE2:
                    clickPaintSize(PaintConstants.PAINT_SIZE18);
                    break;
                case ACTION_STATUE_ERASER:
                    clickEraser();
                    break;
                case ACTION_STATUE_PAINT:
                    clickPaint();
                    break;
                case ACTION_STATUE_OPEN:
                    clickOpen();
                    break;
                case ACTION_STATUE_CLOSE:
                    clickClose();
                    break;
                case ACTION_STATUE_TOUCHABLE:
                    clickTouchAble();
                    break;
            }
        }
    }

    /**
     * 点击画笔颜色
     *
     * @param color 被点击的颜色id
     */
    private void clickPaintColor(int color) {
        // Choosing a color also leaves eraser mode: the flag is cleared, and if the view is
        // erasing in either way its type goes back to Path.
        WindowStatues.isEraser = false;
        if (paintView.isErase() || paintView.isArbitrarilyErase())
            paintView.setPaintType(ActionTypeEnum.Path.getValue());
        // The argument is a color resource id; it is resolved here to a color value and
        // remembered.
        paintColor = mContext.getResources().getColor(color);
        paintView.setPaintColor(paintColor);
    }

    /**
     * 点击画笔大小
     *
     * @param size 被点击的画笔大小（宽度）
     */
    private void clickPaintSize(int size) {
        WindowStatues.isEraser = false;
        if (paintView.isErase() || paintView.isArbitrarilyErase())
            paintView.setPaintType(ActionTypeEnum.Path.getValue());
        // Kept so clickPaint can apply it again later.
        paintSize = size;
        paintView.setPaintSize(paintSize);
    }

    /**
     * 点击画笔
     */
    private void clickPaint() {
        WindowStatues.isEraser = false;
        if (paintView.isErase() || paintView.isArbitrarilyErase())
            paintView.setPaintType(ActionTypeEnum.Path.getValue());
        // Applies the remembered pen size again, since the eraser was set up with ERASER_SIZE.
        paintView.setPaintSize(paintSize);
    }

    /**
     * 点击橡皮擦
     */
    private void clickEraser() {
        WindowStatues.isEraser = true;
        // Only switches when the view is not already erasing, so a second eraser click changes
        // nothing.
        if (!paintView.isErase()) {
            paintView.setEraseType(PaintConstants.ERASER_SIZE);
        }
    }

    /**
     * 点击开启
     */
    private void clickOpen() {
        // The isPaintShow check keeps the window from being added twice; clickClose uses the same
        // flag in reverse.
        if (!WindowStatues.isPaintShow)
            creatWindow();
    }

    /**
     * 点击关闭
     */
    private void clickClose() {
        if (WindowStatues.isPaintShow) {
            removeWindow();
        }
    }

    /**
     * 点击开启或关闭可触摸
     */
    private void clickTouchAble() {
        // Toggle: if the window takes touches, adding FLAG_NOT_TOUCHABLE sends every touch to what
        // lies below; otherwise the flags set at creation are restored. The changed flags take
        // effect only through updateWindow.
        if (WindowStatues.isPaintCanTouch) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            WindowUtils.updateWindow(mContext, ViewKeys.DRAW_WINDOW, layoutParams);
            WindowStatues.isPaintCanTouch = false;
        } else {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            WindowUtils.updateWindow(mContext, ViewKeys.DRAW_WINDOW, layoutParams);
            WindowStatues.isPaintCanTouch = true;
        }
    }

    /**
     * 创建窗体方法
     */
    public void creatWindow() {
        // A new window always starts touchable, which matches the flags set below.
        WindowStatues.isPaintCanTouch = true;
        WindowStatues.isPaintShow = true;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowUtils.creatWindow(mContext, ViewKeys.DRAW_WINDOW, layoutParams, this);
    }

    /**
     * 移除窗体方法
     */
    public void removeWindow() {
        // isPaintCanTouch is left as it is here; creatWindow sets it again.
        WindowUtils.removeWindow(ViewKeys.DRAW_WINDOW);
        WindowStatues.isPaintShow = false;
    }

    public void setScreenRotation(int mScreenRotation) {
        // Before initView runs, the rotation is dropped.
        if (paintView != null)
            paintView.setScreenRotation(mScreenRotation);
    }
}
