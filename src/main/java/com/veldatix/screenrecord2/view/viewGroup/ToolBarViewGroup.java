/*
 * Runs a singleton overlay window that shows either a small floating ball or, after a tap on it, a
 * larger circular menu centered on the ball. A state field (new, recording, paused, painting)
 * decides which items the menu shows, how the ball looks and what each menu position does. Button
 * presses go to the host through ButtonClickBack, and the state usually changes only when the host
 * accepts the action. Start results come back later through resultBack. A one-second Timer counts
 * recording time, updates the visible ball or menu text through the main-thread handler, and stops
 * recording at the time limit. Callers obtain the instance with getInstant, show it with
 * creatWindow, and must register the callback before any recording button has an effect.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.activity.RecordActivity;
import com.veldatix.screenrecord2.activity.RecordFileActivity;
import com.veldatix.screenrecord2.event.MessageExecute;
import com.veldatix.screenrecord2.utils.AnimationUtils;
import com.veldatix.screenrecord2.utils.ScreenUtil;
import com.veldatix.screenrecord2.utils.ToastUtil;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.CircleMenuLayout;
import com.veldatix.screenrecord2.view.FloatBallView;
import com.veldatix.screenrecord2.view.ViewKeys;
import com.veldatix.screenrecord2.view.drawview.PaintConstants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * FUN: 功能栏
 */
public class ToolBarViewGroup extends BaseViewGroup
        implements FloatBallView.BallClickCallBack, IRecrodResultBack, MessageExecute.MessageExecuteCallBack {
    //单例
    private static ToolBarViewGroup toolBarViewGroup;

    //窗口的尺寸设置
    private WindowManager.LayoutParams layoutParams;
    /**
     * Shared by the window and the ball; the same object is changed to switch between ball size
     * and menu size and then pushed with WindowUtils.updateWindow.
     */
    private WindowManager windowManager;
    /**
     * The small pair sizes the collapsed ball window and the big pair sizes the expanded menu
     * window; both are read from dimension resources in the constructor.
     */
    private int windowWidthSmall = 0;
    private int windowHeightSmall = 0;
    private int windowWidthBig = 0;
    private int windowHeightBig = 0;
    /**
     * True while collapsed to the ball; it flips to false only when the expand runnable finishes
     * and back to true only when the collapse runnable finishes, 300 ms after each starts.
     */
    private boolean isBall = true;
    /**
     * Ball position saved just before expanding, so that collapsing puts the ball back where it
     * was and not at the shifted top-left corner of the big window.
     */
    private int lastBallX = 0;
    private int lastBallY = 0;

    //Toast提示
    private ToastUtil mToastUtil;

    //时间
    private Timer mTimer;

    //功能的状态
    private int mToolBarStatues = 0;
    /**
     * Idle state: nothing is recording. This is also the value restored after stop, after a failed
     * start and after an error message.
     */
    public static final int TOOL_SATUES_NEW = 0;
    //录制中
    public static final int TOOL_SATUES_ON = 1;
    //暂停中
    public static final int TOOL_SATUES_PAUSE = 2;
    //画板中
    public static final int TOOL_SATUES_PAINT = 3;

    //处理悬浮球大小改变的Handler
    private Handler mHandler;
    //上一个功能状态
    private int mPreToolBarStatues = 0;
    //画板窗体
    private PaintViewGroup paintViewGroup;

    /**
     * Copied once from ScreenUtil in the constructor, so later changes to those static values are
     * not seen by this instance.
     */
    private int screenW;
    private int screenH;

    //圆圈菜单的点击监听是否已初始化
    private boolean hasInitCircleMenu = false;


    /**
     * 功能栏初始化
     * 1.悬浮球
     * 2.功能菜单
     * <p>
     * 核心控制中心
     *
     * @param context
     */
    protected ToolBarViewGroup(Context context) {
        // Field initializers, including the main-thread handler and currentTime, have already run
        // by the end of this call, before the rest of the constructor.
        super(context);
        //画笔大小初始化
        initPaint();
        //悬浮窗口的Layout设置
        if (ScreenUtil.screenWidth == 0 || ScreenUtil.screenHeight == 0) {
            // ScreenUtil is initialised only when its cached size is still zero, so the first
            // window that creates the toolbar sets the screen size used by all later instances.
            ScreenUtil.init(context);
        }
        // Registers this object for string messages such as "ERROR_RECORD"; clearView releases it.
        messageExecute = new MessageExecute(this);
        screenW = ScreenUtil.screenWidth;
        screenH = ScreenUtil.screenHeight;
        //窗口大小定义
        windowWidthSmall = (int) mContext.getResources().getDimension(R.dimen.toolbar_window_width_small);
        windowHeightSmall = (int) mContext.getResources().getDimension(R.dimen.toolbar_window_height_small);
        windowWidthBig = (int) mContext.getResources().getDimension(R.dimen.toolbar_window_width_big);
        windowHeightBig = (int) mContext.getResources().getDimension(R.dimen.toolbar_window_height_big);

        // Starts at ball size. x is set to the full screen width and y to half the screen height,
        // so the ball opens at the right side, halfway down.
        layoutParams = new WindowManager.LayoutParams(windowWidthSmall, windowHeightSmall,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.RGBA_8888);
        // Not focusable, so key input stays with the app underneath. Not touch modal, so touches
        // outside the small window go to whatever lies below it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = screenW;
        layoutParams.y = screenH / 2;

        // Used to post the expand and collapse steps so they run on the UI thread after the
        // current touch event has finished.
        mHandler = new Handler(Looper.getMainLooper());
        //接口设置与创建
        if (mContext instanceof RecordFileActivity) {
            ((RecordFileActivity) mContext).setRecrodResultBack(this);
        } else if (mContext instanceof RecordActivity) {
            ((RecordActivity) mContext).setRecrodResultBack(this);
        }
        // Whichever record activity owns the context gets this object as its result listener, so
        // resultBack receives the outcome of a start request.
        mToastUtil = new ToastUtil(mContext);

        //其他的工具
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // initView uses layoutParams and the menu view from this layout, so every window setting
        // above must be in place before this call.
        setContentView(R.layout.layout_window_toolbar);
    }

    //获取实例
    public static ToolBarViewGroup getInstant(Context context) {
        // A new instance is built only when none exists or the old one has no view; otherwise the
        // passed context is ignored and the first one is kept.
        if (toolBarViewGroup == null || toolBarViewGroup.getView() == null) {
            toolBarViewGroup = new ToolBarViewGroup(context);
        }
        return toolBarViewGroup;
    }

    //创建窗口
    public void creatWindow() {
        // The first call adds the window and plays the intro animation. Later calls, while the
        // static flag says the window is shown, only refresh its content for the current state.
        if (!WindowStatues.isToolBarShow) {
            WindowStatues.isToolBarShow = true;
            WindowUtils.creatWindow(mContext, ViewKeys.TOOL_WINDOW, layoutParams, this);
            startAnimation();
        } else {
            //窗口刷新
            refreshWindow();
        }
    }

    //Toast提示
    private void startAnimation() {
        // Briefly shows a toast-style overlay 180 by 50 dp, set to the left of the ball at the
        // same height, while the ball plays its attention animation.
        final View view = LayoutInflater.from(mContext).inflate(R.layout.view_toast, null);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(ScreenUtil.dip2px(180), ScreenUtil.dip2px(50),
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.RGBA_8888);
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Places the toast so it ends where the ball begins. With a 1080-pixel screen, 180 dp
        // equal to 540 px and a 150-pixel ball window, x is 1080 - 540 - 150 = 390.
        layoutParams.x = screenW - ScreenUtil.dip2px(180) - windowWidthSmall;
        layoutParams.y = screenH / 2 - ScreenUtil.dip2px(10);
        //加入
        windowManager.addView(view, layoutParams);
        //设置View的属性
        floatBallView.setBigCenterStatus(View.VISIBLE);
        // Removal of the toast is tied to the end of the ball animation, not to the alpha
        // animation, so the toast stays up as long as the ball animates.
        ObjectAnimator objectAnimator = AnimationUtils.tada(floatBallView);
        ObjectAnimator alphaAnimator = AnimationUtils.alpha(view);
        alphaAnimator.start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Also hides the ball's big center again, so the ball returns to its normal look once
            // the intro is over.
            @Override
            public void onAnimationEnd(Animator animation) {
                floatBallView.setBigCenterStatus(View.INVISIBLE);
                windowManager.removeViewImmediate(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();


    }

    //移除窗口
    public void removeWindow() {
        // The flag is cleared first, so the next creatWindow adds the window again instead of only
        // refreshing it.
        WindowStatues.isToolBarShow = false;
        WindowUtils.removeWindow(ViewKeys.TOOL_WINDOW);
    }


    //回调接口
    public interface ButtonClickBack {
        /**
         * Returns whether the host accepted the action. Most handlers stop the timer or change
         * state only on true; starting a recording ignores the value and waits for resultBack
         * instead.
         */
        public boolean clickDown(int action);

        /**
         * Called from the Timer thread once per second, not on the main thread, with the elapsed
         * time formatted as mm:ss.
         */
        public void timeReturn(String timeStr);
    }


    //回调～
    private ButtonClickBack mButtonClickBack;

    //绑定事件
    public void setButtonClickBack(ButtonClickBack buttonClickBack) {
        // Until this is set, every recording, camera, microphone and exit button does nothing.
        // Paint, eraser and home work without it.
        this.mButtonClickBack = buttonClickBack;
    }


    //悬浮球
    private FloatBallView floatBallView;
    //圆圈菜单
    private CircleMenuLayout circleMenuLayout;

    /**
     * 初始化数据
     */
    @Override
    protected void initView() {
        // Every build of the view starts in the idle state with no previous state to return to.
        mToolBarStatues = TOOL_SATUES_NEW;
        mPreToolBarStatues = TOOL_SATUES_NEW;
        //初始化 悬浮球
        floatBallView = new FloatBallView(mContext);
        // The ball receives the same LayoutParams object as the window, so changes made for expand
        // and collapse are visible to it as well.
        floatBallView.setLayoutParams(layoutParams);
        floatBallView.setBallClickCallBack(this);

        //悬浮球布局
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The ball is inserted at child index 0, so it is drawn below the menu that is already in
        // the layout.
        layout.gravity = Gravity.CENTER;

        ((ViewGroup) view).addView(floatBallView, 0, layout);

        //圆圈菜单
        circleMenuLayout = (CircleMenuLayout) findView(R.id.menulayout);
        circleMenuLayout.setScrollAble(false);
        //开始状态
        executeFloatBall(mToolBarStatues);
    }

    //时间关闭
    @Override
    public void clearView() {
        // The timer is stopped before the view is torn down, so later ticks cannot post updates to
        // views that no longer exist.
        cancleTimer();
        if (messageExecute != null) {
            messageExecute.release();
        }
        super.clearView();
    }

    /**
     * Timer.cancel only stops future runs and the field keeps the cancelled timer. A cancelled
     * Timer cannot be scheduled again, which is why startTimer always creates a new one.
     */
    private void cancleTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * The first tick comes one second after the call and the next ones follow every second, on the
     * Timer's own thread. currentTime is not reset here, so resuming after a pause keeps counting
     * from the paused value.
     */
    private void startTimer() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //每秒计时，在Handler中发送更新
                currentTime++;
                // Updates the menu center when the menu is visible, otherwise the ball text.
                // Neither is updated while painting, because the menu center then shows the back
                // icon.
                if (mToolBarStatues != TOOL_SATUES_PAINT && circleMenuLayout.getVisibility() == View.VISIBLE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            circleMenuLayout.setCenterText(translateTime(currentTime));
                        }
                    });
                } else if (mToolBarStatues != TOOL_SATUES_PAINT && floatBallView.getVisibility() == View.VISIBLE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            floatBallView.setTextTime(translateTime(currentTime));
                        }
                    });
                }
                //回调
                if (mButtonClickBack != null) {
                    // Runs on the Timer thread, unlike the view updates above, which are posted to
                    // the main thread.
                    mButtonClickBack.timeReturn(translateTime(currentTime));
                }
                //录制15分钟自动停止
                if (currentTime >= WindowStatues.maxTime * 60) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clickStopRecord();
                            mToastUtil.showToast("录制结束!");
                        }
                    });
                }
            }
        }, 1000, 1000);
    }


    /**
     * 初始化菜单点击事件
     */
    private void initCircleMenu() {
        // Installs one listener that reads the current state on every click, so the same position
        // runs a different action per state: for example, position 0 starts recording in the idle
        // menu and pauses it in the recording menu.
        if (circleMenuLayout != null) {
            circleMenuLayout.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {

                @Override
                public void itemClick(View view, int pos) {
                    switch (mToolBarStatues) {
                        case TOOL_SATUES_NEW:
                            itemClick0(pos);
                            break;
                        case TOOL_SATUES_ON:
                            itemClick1(pos);
                            break;
                        case TOOL_SATUES_PAUSE:
                            itemClick2(pos);
                            break;
                        case TOOL_SATUES_PAINT:
                            itemClick3(pos);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void itemCenterClick(View view, int key) {
                    // The back key appears in the paint menu's center. It goes back to the state
                    // saved before painting; that call records painting as the new previous state.
                    if (key == CircleMenuLayout.CENTER_KEY_BACK) {
                        executeToolBarStatues(mPreToolBarStatues);
                    }
                }
            });

            // The flag is set only when the menu view exists, so with no menu both the refresh
            // path and the expand path try again later.
            hasInitCircleMenu = true;
        }
    }

    /**
     * 刷新窗口状态
     */

    public void refreshWindow() {
        // In ball mode only the ball's look is refreshed. In menu mode the items are reloaded, and
        // while painting the previous state is kept so the back key still returns to the menu that
        // opened the painting.
        if (isBall) {
            executeFloatBall(mToolBarStatues);
        } else {
            circleMenuLayout.setCenterText(translateTime(currentTime));
            //使用初始化标志位
            if (!hasInitCircleMenu) {
                initCircleMenu();
            }
            if (mToolBarStatues == TOOL_SATUES_PAINT) {
                executeToolBarStatues(mToolBarStatues, false);
            } else {
                executeToolBarStatues(mToolBarStatues);
            }
        }
    }

    //退出圆圈
    private void quitCircleMenu() {
        //退出
        if (!isBall) {
            // Hides the menu at once. The window shrinks on the next main-loop turn, and the ball
            // reappears 300 ms later. Nothing happens while the ball is already showing.
            circleMenuLayout.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //恢复悬浮球的大小和位置
                    layoutParams.width = windowWidthSmall;
                    layoutParams.height = windowHeightSmall;
                    layoutParams.x = lastBallX;
                    layoutParams.y = lastBallY;
                    // Removes watch-outside-touch and restores not-touch-modal, so taps outside
                    // the small ball are no longer reported to this window.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    WindowUtils.updateWindow(mContext, ViewKeys.TOOL_WINDOW, layoutParams);
                }
            }, 0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatBallView.setVisibility(View.VISIBLE);
                    floatBallView.setTextTime(translateTime(currentTime));
                    isBall = true;
                    //ToolBar状态切换
                    executeFloatBall(mToolBarStatues);

                }
            }, 300);
        }
    }

    @Override
    public void clickCallBack(int action) {
        switch (action) {
            case 18:
                if (isBall) {
                    floatBallView.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //窗口放大并以悬浮球为中心
                            lastBallX = layoutParams.x;
                            lastBallY = layoutParams.y;
                            layoutParams.x -= (windowWidthBig - windowWidthSmall) / 2;
                            layoutParams.y -= (windowHeightBig - windowHeightSmall) / 2;
                            layoutParams.width = windowWidthBig;
                            layoutParams.height = windowHeightBig;
                            // Watch-outside-touch makes a tap outside the menu arrive as
                            // ACTION_OUTSIDE, which onTouchEvent turns into a collapse.
                            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                            WindowUtils.updateWindow(mContext, ViewKeys.TOOL_WINDOW, layoutParams);
                        }
                    }, 0);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 300 ms after the resize. The listener is installed on first
                            // use, and isBall turns false only after the items are loaded.
                            circleMenuLayout.setVisibility(View.VISIBLE);
                            circleMenuLayout.setCenterText(translateTime(currentTime));
                            //使用初始化标志位
                            if (!hasInitCircleMenu) {
                                initCircleMenu();
                            }
                            if (mToolBarStatues == TOOL_SATUES_PAINT) {
                                executeToolBarStatues(mToolBarStatues, false);
                            } else {
                                executeToolBarStatues(mToolBarStatues);
                            }
                            isBall = false;
                        }
                    }, 300);
                }
                break;
        }
    }

    @Override
    protected void onTouchEvent(View touchView, MotionEvent event) {
        // The base class handles the event first. An outside tap then collapses the menu; every
        // other action is ignored here.
        super.onTouchEvent(touchView, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
                quitCircleMenu();
                break;
            default:
                break;
        }
    }


    /**
     * 时间转变
     *
     * @param time
     * @return
     */
    private String translateTime(int time) {
        // Formats seconds as two-digit minutes and seconds. Minutes do not wrap at 60: 65 gives
        // "01:05" and 3725 gives "62:05".
        StringBuffer stringBuffer = new StringBuffer();
        int second = time % 60;
        int minute = time / 60;
        if (minute < 10) {
            stringBuffer.append("0" + minute);
        } else {
            stringBuffer.append(minute);
        }
        stringBuffer.append(":");
        if (second < 10) {
            stringBuffer.append("0" + second);
        } else {
            stringBuffer.append(second);
        }
        return stringBuffer.toString();
    }

    //各状态菜单的文字和图标
    private String[] mItemTexts0 = new String[]{
            "录制", "选择", "画笔", "擦除",
            "退出", "主页", "摄像", "麦克风",};
    /**
     * Parallel to mItemTexts0, and the index is the click position. Slot 7 is overwritten with the
     * open or closed microphone icon each time this menu is loaded, and the change persists in the
     * array.
     */
    private int[] mItemImgs0 = new int[]{
            R.drawable.icon_start_record, R.drawable.icon_choose, R.drawable.icon_paint, R.drawable.icon_eraser,
            R.drawable.icon_exit, R.drawable.icon_home, R.drawable.icon_camera, R.drawable.icon_mic_open
    };

    /**
     * The recording menu has seven items: the microphone is at position 5 and stop at 6, matching
     * itemClick1 and refreshMic.
     */
    private String[] mItemTexts1 = new String[]{
            "暂停", "选择", "画笔", "擦除",
            "摄像", "麦克风", "停止"
    };
    private int[] mItemImgs1 = new int[]{
            R.drawable.icon_pause, R.drawable.icon_choose, R.drawable.icon_paint, R.drawable.icon_eraser,
            R.drawable.icon_camera, R.drawable.icon_mic_open, R.drawable.icon_stop_record
    };

    private String[] mItemTexts2 = new String[]{
            "继续 ", "选择", "画笔", "擦除",
            "摄像", "麦克风", "停止"
    };
    private int[] mItemImgs2 = new int[]{
            R.drawable.icon_start_record, R.drawable.icon_choose, R.drawable.icon_paint, R.drawable.icon_eraser,
            R.drawable.icon_camera, R.drawable.icon_mic_open, R.drawable.icon_stop_record
    };

    /**
     * The paint menu has no labels. Its icons are five colors followed by three brush sizes, in
     * the same order as the cases in itemClick3.
     */
    private String[] mItemTexts3 = new String[]{
            "", "", "", "", "", "", "", ""};
    private int[] mItemImgs3 = new int[]{
            R.drawable.shape_rect_black, R.drawable.shape_rect_red, R.drawable.shape_rect_green, R.drawable.shape_rect_blue, R.drawable.shape_rect_yellow,
            R.drawable.move_point1, R.drawable.move_point2, R.drawable.move_point3
    };

    /**
     * button item点击事件信息
     */
    private void itemClick0(int pos) {
        // Each case matches the position of its label in mItemTexts0.
        switch (pos) {
            case 0:
                //开始录制
                clickStartRecord();
                break;
            case 1:
                //选择
                clickPaintAction(PaintViewGroup.ACTION_STATUE_CLOSE);
                break;
            case 2:
                //画笔
                clickPaint();
                break;
            case 3:
                //橡皮擦
                clickPaintAction(PaintViewGroup.ACTION_STATUE_ERASER);
                break;
            case 4:
                //退出
                clickExit();

                break;
            case 5:
                //主页
                clickHome();
                break;
            case 6:
                //摄像头
                clickCamera();

                break;
            case 7:
                //麦克风
                clickMic();
                break;
            default:
                break;
        }
    }

    private void itemClick1(int pos) {
        switch (pos) {
            case 0:
                //暂停录制
                clickPauseRecord();
                break;
            case 1:
                //选择
                clickPaintAction(PaintViewGroup.ACTION_STATUE_CLOSE);
                break;
            case 2:
                //画笔
                clickPaint();
                break;
            case 3:
                //橡皮擦
                clickPaintAction(PaintViewGroup.ACTION_STATUE_ERASER);
                break;
            case 4:
                //摄像头
                clickCamera();
                break;
            case 5:
                //麦克风
                clickMic();
                break;
            case 6:
                //停止录制
                clickStopRecord();
                // The paint board and the camera window are closed even when the host refuses the
                // stop.
                clickPaintAction(PaintViewGroup.ACTION_STATUE_CLOSE);
                closeCamera();
                break;
            default:
                break;
        }
    }

    private void itemClick2(int pos) {
        switch (pos) {
            case 0:
                //继续录制
                clickGoOn();
                break;
            case 1:
                //选择
                clickPaintAction(PaintViewGroup.ACTION_STATUE_CLOSE);
                break;
            case 2:
                //画笔
                clickPaint();
                break;
            case 3:
                //橡皮擦
                clickPaintAction(PaintViewGroup.ACTION_STATUE_ERASER);
                break;
            case 4:
                //摄像头
                clickCamera();
                break;
            case 5:
                //麦克风
                clickMic();
                break;
            case 6:
                //停止录制
                clickStopRecord();
                clickPaintAction(PaintViewGroup.ACTION_STATUE_CLOSE);
                closeCamera();
                break;
            default:
                break;
        }
    }

    //画板菜单：颜色和笔画大小
    private void itemClick3(int pos) {
        switch (pos) {
            case 0:
                clickPaintAction(PaintViewGroup.ACTION_COLOR_BLACK);
                break;
            case 1:
                clickPaintAction(PaintViewGroup.ACTION_COLOR_RED);
                break;
            case 2:
                clickPaintAction(PaintViewGroup.ACTION_COLOR_GREEN);
                break;
            case 3:
                clickPaintAction(PaintViewGroup.ACTION_COLOR_BLUE);
                break;
            case 4:
                clickPaintAction(PaintViewGroup.ACTION_COLOR_YELLOW);
                break;
            case 5:
                clickPaintAction(PaintViewGroup.ACTION_SIZE0);
                break;
            case 6:
                clickPaintAction(PaintViewGroup.ACTION_SIZE1);
                break;
            case 7:
                clickPaintAction(PaintViewGroup.ACTION_SIZE2);
                break;
            default:
                break;
        }
    }

    //停止录制
    private void clickStopRecord() {
        // Acts only when the host accepts the stop. currentTime keeps its value until the next
        // successful start resets it. In ball mode the state is set directly, so the previous
        // state is not updated.
        if (mButtonClickBack != null) {
            if (mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_STOP)) {
                //暂停了时间
                cancleTimer();
                if (isBall) {
                    mToolBarStatues = TOOL_SATUES_NEW;
                    executeFloatBall(mToolBarStatues);
                } else {
                    executeToolBarStatues(TOOL_SATUES_NEW);
                }
            }
        }
    }

    private void clickExit() {
        if (mButtonClickBack != null) {
            // The 200 ms delay lets the accepted exit finish before the app shuts down.
            if (mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_EXIT)) {
                cancleTimer();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyApp.exitApp();
                    }
                }, 200);
            }
        }
    }

    private void clickCamera() {
        if (mButtonClickBack != null) {
            // Collapses the menu only when the host accepts the camera action.
            if (mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_CAMERA)) {
                quitCircleMenu();
            }
        }

    }

    //暂停录制
    private void clickPauseRecord() {
        if (mButtonClickBack != null) {
            // The elapsed time is kept, so a later resume continues counting from the same value.
            if (mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_PAUSE)) {
                cancleTimer();
                executeToolBarStatues(TOOL_SATUES_PAUSE);
            }
        }
    }

    //开始录制
    private void clickStartRecord() {
        if (mButtonClickBack != null) {
            // The return value is not used. The state moves to recording only when resultBack
            // reports success, and the menu collapses either way.
            mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_START);
            quitCircleMenu();
        }
    }

    //麦克风
    private void clickMic() {
        if (mButtonClickBack != null) {
            if (mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_AUDIO)) {
                // Swaps only the microphone icon in the visible menu instead of reloading every
                // item.
                refreshMic();
            }
        }
    }

    //继续录制
    private void clickGoOn() {
        if (mButtonClickBack != null) {
            // A new timer is started, and it counts on from the paused value of currentTime.
            if (mButtonClickBack.clickDown(ViewKeys.CAST_ACTION_GO_ON)) {
                startTimer();
                executeToolBarStatues(TOOL_SATUES_ON);
            }
        }
    }

    //主页
    private void clickHome() {
        // After returning to the owning activity, the paint board is closed as well.
        if (mContext instanceof RecordFileActivity) {
            ((RecordFileActivity) mContext).returnCurrentActivity();
        } else if (mContext instanceof RecordActivity) {
            ((RecordActivity) mContext).returnCurrentActivity();
        }
        clickPaintAction(PaintViewGroup.ACTION_STATUE_CLOSE);
    }

    //画笔
    private void clickPaint() {
        // Opens the paint board if it is not shown yet, then puts it into paint mode. The menu
        // stays open and switches to colors and sizes, saving the current state for the back key.
        if (!WindowStatues.isPaintShow) {
            paintViewGroup = PaintViewGroup.getInstant(mContext);
            paintViewGroup.paintViewClick(PaintViewGroup.ACTION_STATUE_OPEN);
            mToastUtil.showToast("启动画板");
        }
        if (paintViewGroup != null) {
            paintViewGroup.paintViewClick(PaintViewGroup.ACTION_STATUE_PAINT);
        }
        executeToolBarStatues(TOOL_SATUES_PAINT);
    }

    private void clickPaintAction(int action) {
        // Only the eraser opens the paint board when it is not shown. Other actions reach the
        // board only if one was opened before, and the menu collapses in every case.
        if (action == PaintViewGroup.ACTION_STATUE_ERASER) {
            if (!WindowStatues.isPaintShow) {
                paintViewGroup = PaintViewGroup.getInstant(mContext);
                paintViewGroup.paintViewClick(PaintViewGroup.ACTION_STATUE_OPEN);
                mToastUtil.showToast("启动画板");
            }
        }
        if (paintViewGroup != null) {
            paintViewGroup.paintViewClick(action);
        }
        quitCircleMenu();
    }

    private void closeCamera() {
        // Removes the camera overlay and clears its flag, so a later camera action starts from a
        // closed state.
        WindowUtils.removeWindow(ViewKeys.CAMERA_WINDOW);
        WindowStatues.isCameraShow = false;
    }

    /**
     * 悬浮球的变化
     *
     * @param toolBarStatues
     */
    private void executeFloatBall(int toolBarStatues) {
        // The painting state has no case, so the ball keeps the look of the state that was active
        // before painting.
        if (floatBallView != null) {
            switch (toolBarStatues) {
                case TOOL_SATUES_NEW:
                    floatBallView.setCenterBigImg(R.drawable.icon_bigimg_default);
                    floatBallView.setImgBg(R.drawable.icon_imgbg_default);
                    break;
                case TOOL_SATUES_ON:
                    floatBallView.setCenterBigImg(R.drawable.icon_bigimg_red);
                    floatBallView.setImgBg(R.drawable.icon_imgbg_red);
                    break;
                case TOOL_SATUES_PAUSE:
                    floatBallView.setCenterBigImg(R.drawable.icon_bigimg_pause);
                    floatBallView.setImgBg(R.drawable.icon_imgbg_pause);
                    break;
                default:
                    break;
            }
        }
    }

    //状态设置
    private void executeToolBarStatues(int toolBarStatues) {
        // Records the current state as the previous one before switching.
        executeToolBarStatues(toolBarStatues, true);
    }

    /**
     * @param toolBarStatues 工具状态
     * @param change         是否改变preToolBarStatues
     */
    private void executeToolBarStatues(int toolBarStatues, boolean change) {
        // Does nothing until the menu view exists. The center text is set only when coming back
        // from painting, whose center showed the back icon, or when the state is unchanged;
        // otherwise the timer keeps it current.
        if (circleMenuLayout != null) {
            if (change) {
                mPreToolBarStatues = mToolBarStatues;
            }
            mToolBarStatues = toolBarStatues;

            switch (toolBarStatues) {
                case TOOL_SATUES_NEW:
                    if (mPreToolBarStatues == TOOL_SATUES_PAINT || mPreToolBarStatues == mToolBarStatues) {
                        circleMenuLayout.setCenterText(translateTime(currentTime));
                    }
                    //麦克风开关
                    if (WindowStatues.isMicOpen) {
                        mItemImgs0[7] = R.drawable.icon_mic_open;
                    } else {
                        mItemImgs0[7] = R.drawable.icon_mic_close;
                    }
                    circleMenuLayout.setMenuItemIconsAndTexts(mItemImgs0, mItemTexts0);
                    break;
                case TOOL_SATUES_ON:
                    if (mPreToolBarStatues == TOOL_SATUES_PAINT || mPreToolBarStatues == mToolBarStatues) {
                        circleMenuLayout.setCenterText(translateTime(currentTime));
                    }
                    //麦克风开关
                    if (WindowStatues.isMicOpen) {
                        mItemImgs1[5] = R.drawable.icon_mic_open;
                    } else {
                        mItemImgs1[5] = R.drawable.icon_mic_close;
                    }
                    circleMenuLayout.setMenuItemIconsAndTexts(mItemImgs1, mItemTexts1);
                    break;
                case TOOL_SATUES_PAUSE:
                    if (mPreToolBarStatues == TOOL_SATUES_PAINT || mPreToolBarStatues == mToolBarStatues) {
                        circleMenuLayout.setCenterText(translateTime(currentTime));
                    }
                    //麦克风开关
                    if (WindowStatues.isMicOpen) {
                        mItemImgs2[5] = R.drawable.icon_mic_open;
                    } else {
                        mItemImgs2[5] = R.drawable.icon_mic_close;
                    }
                    circleMenuLayout.setMenuItemIconsAndTexts(mItemImgs2, mItemTexts2);
                    break;
                case TOOL_SATUES_PAINT:
                    // The back icon is set only when entering painting, not when painting is
                    // reloaded with change set to false.
                    if (mPreToolBarStatues != TOOL_SATUES_PAINT) {
                        circleMenuLayout.setCenterImageSrc(R.drawable.icon_back);
                    }
                    circleMenuLayout.setMenuItemIconsAndTexts(mItemImgs3, mItemTexts3);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 麦克风开关的转变
     */
    public void refreshMic() {
        // Position 7 in the idle menu and position 5 in the recording and paused menus hold the
        // microphone, matching the item arrays. The paint menu has no microphone item.
        if (WindowStatues.isMicOpen) {
            switch (mToolBarStatues) {
                case TOOL_SATUES_NEW:
                    circleMenuLayout.setItemImage(R.drawable.icon_mic_open, 7);
                    break;
                case TOOL_SATUES_ON:
                    circleMenuLayout.setItemImage(R.drawable.icon_mic_open, 5);
                    break;
                case TOOL_SATUES_PAUSE:
                    circleMenuLayout.setItemImage(R.drawable.icon_mic_open, 5);
                    break;
                default:
                    break;
            }
        } else {
            switch (mToolBarStatues) {
                case TOOL_SATUES_NEW:
                    circleMenuLayout.setItemImage(R.drawable.icon_mic_close, 7);
                    break;
                case TOOL_SATUES_ON:
                    circleMenuLayout.setItemImage(R.drawable.icon_mic_close, 5);
                    break;
                case TOOL_SATUES_PAUSE:
                    circleMenuLayout.setItemImage(R.drawable.icon_mic_close, 5);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void resultBack(boolean result) {
        // On success in the idle state, counting restarts from 0 and the menu switches to
        // recording. During painting, only the return state is set, so the back key lands in the
        // recording menu.
        if (result) {
            if (mToolBarStatues == TOOL_SATUES_NEW) {
                //开始录制
                currentTime = 0;
                startTimer();
                executeToolBarStatues(TOOL_SATUES_ON);
            } else if (mToolBarStatues == TOOL_SATUES_PAINT) {
                mPreToolBarStatues = TOOL_SATUES_ON;
            }
        } else {
            // On failure, a recording or paused state is reset to idle with the timer stopped.
            // During painting, only the return state is set to idle.
            if (mToolBarStatues == TOOL_SATUES_ON || mToolBarStatues == TOOL_SATUES_PAUSE) {
                cancleTimer();
                executeToolBarStatues(TOOL_SATUES_NEW);
            } else if (mToolBarStatues == TOOL_SATUES_PAINT) {
                mPreToolBarStatues = TOOL_SATUES_NEW;
            }
        }
    }

    /**
     * 由于横竖屏切换，笔画的旋转
     *
     * @param screenRotation
     */
    public void setScreenRotation(int screenRotation) {
        // Forwarded only when a paint board has been opened; before that the rotation is ignored.
        if (paintViewGroup != null) {
            paintViewGroup.setScreenRotation(screenRotation);
        }
    }

    /**
     * 初始化Paint
     * 默认大小
     */
    private void initPaint() {
        // Writes the shared static brush and eraser sizes in pixels, so every later paint view
        // uses the values set by the last toolbar built.
        PaintConstants.PAINT_SIZE2 = ScreenUtil.dip2px(2);
        PaintConstants.PAINT_SIZE8 = ScreenUtil.dip2px(8);
        PaintConstants.PAINT_SIZE18 = ScreenUtil.dip2px(18);
        PaintConstants.ERASER_SIZE = ScreenUtil.dip2px(35);
    }

    @Override
    public void callBack(String action, Object obj) {
        // Only "ERROR_RECORD" is handled. The reset is posted to the main looper so the timer and
        // views are changed on the UI thread.
        if (action.equals("ERROR_RECORD")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancleTimer();
                    if (isBall) {
                        mToolBarStatues = TOOL_SATUES_NEW;
                        executeFloatBall(mToolBarStatues);
                    } else {
                        executeToolBarStatues(TOOL_SATUES_NEW);
                    }
                }
            });
        }
    }

    /**
     * Declared here but set up before the constructor body runs. It carries the timer's view
     * updates, the auto-stop and the delayed exit.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Seconds counted by the timer. It is increased on the Timer thread, reset to 0 only in
     * resultBack, and shown through translateTime.
     */
    private int currentTime = 0;

    /**
     * Set in the constructor and released in clearView.
     */
    private MessageExecute messageExecute;
}
