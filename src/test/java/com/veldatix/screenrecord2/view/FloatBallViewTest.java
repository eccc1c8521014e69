/*
 * Puts a FloatBallView into a toolbar window through WindowUtils and feeds it synthetic touches to
 * tell a tap from a drag. The ball holds the very LayoutParams object the test built, so moving
 * the window shows up directly in params. tearDown removes every window registered through
 * WindowUtils.
 */
package com.veldatix.screenrecord2.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.viewGroup.BaseViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatBallViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> calls = new ArrayList<>();

    @After
    public void tearDown() {
        WindowUtils.removeAllWindow();
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void aTapCallsBack18AndADragMovesTheToolbarWindow() {
        final FloatBallView ball = new FloatBallView(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(56, 56,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, 0);
        params.x = 200;
        params.y = 100;
        ball.setLayoutParams(params);
        ball.setBallClickCallBack(new FloatBallView.BallClickCallBack() {
            @Override
            public void clickCallBack(int action) {
                calls.add(action);
            }
        });
        // The anonymous BaseViewGroup hands the ball in as its view through an instance
        // initializer, and initView does nothing, so the window contains exactly this ball.
        WindowUtils.creatWindow(context, ViewKeys.TOOL_WINDOW, params, new BaseViewGroup(context) {
            {
                view = ball;
            }

            @Override
            protected void initView() {
            }
        });
        // Idling the main looper lets queued work, including the window add, run before the
        // attached check.
        shadowOf(getMainLooper()).idle();
        assertTrue(ball.isAttachedToWindow());

        touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
        // A 1 px shift between down and up still counts as a tap and reports action 18.
        touch(ball, MotionEvent.ACTION_UP, 21, 20);
        assertEquals(1, calls.size());
        assertEquals(18, (int) calls.get(0));

        touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
        // Going from (20,20) to (-20,50) is a delta of -40, +30, which moves the window from
        // (200,100) to (160,130); a drag ends without calling back.
        touch(ball, MotionEvent.ACTION_MOVE, -20, 50);
        touch(ball, MotionEvent.ACTION_UP, -20, 50);
        assertEquals(1, calls.size());
        assertEquals(160, params.x);
        assertEquals(130, params.y);
        // The ball's own layout params show the move too, because they are the same object as
        // params.
        assertEquals(160, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
    }
}
