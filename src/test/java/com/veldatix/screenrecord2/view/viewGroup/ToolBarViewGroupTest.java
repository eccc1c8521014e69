/*
 * Robolectric tests for the floating recording toolbar. Each test starts from setUp, which builds
 * the toolbar window, registers a callback and picks out the root, the ball and the circle menu.
 * The tests then tap the ball, click menu items or send events, and advance the paused main looper
 * with idle. They check visibility, window parameters, menu labels and the order of action ids the
 * callback received. tearDown removes every window and resets the static WindowStatues flags, so
 * one test's state does not carry into the next.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.event.MessageEventObservable;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.CircleMenuLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolBarViewGroupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because timeReturn can come from a thread other than the test thread; the timer
     * test waits on a real-time latch for it. The ids are kept in arrival order and compared as a
     * whole at the end of the menu test.
     */
    private final List<Integer> ids = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<String> times = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Released by the first timeReturn call, so only the first timer value unblocks await.
     */
    private final CountDownLatch tick = new CountDownLatch(1);
    private ToolBarViewGroup toolbar;
    private ViewGroup root;
    private ViewGroup ball;
    private CircleMenuLayout menu;

    /** A screen that says yes to every button; starting a recording reports success, as the launcher does. */
    @Before
    public void setUp() {
        toolbar = ToolBarViewGroup.getInstant(context);
        toolbar.setButtonClickBack(new ToolBarViewGroup.ButtonClickBack() {
            @Override
            public boolean clickDown(int action) {
                ids.add(action);
                if (action == 22) {
                    toolbar.resultBack(true);
                }
                return true;
            }

            @Override
            public void timeReturn(String timeStr) {
                times.add(timeStr);
                tick.countDown();
            }
        });
        // The window must be created before getView; the root's child 0 is the ball, whose child 1
        // is the hint and child 2 the timer text.
        toolbar.creatWindow();
        root = (ViewGroup) toolbar.getView();
        ball = (ViewGroup) root.getChildAt(0);
        menu = (CircleMenuLayout) root.findViewById(R.id.menulayout);
    }

    @After
    public void tearDown() {
        WindowUtils.removeAllWindow();
        // WindowStatues fields are static, so each flag is set back to the value the other tests
        // expect at start, with the microphone open.
        WindowStatues.isToolBarShow = false;
        WindowStatues.isPaintShow = false;
        WindowStatues.isEraser = false;
        WindowStatues.isMicOpen = true;
    }

    /**
     * Moves the paused main looper's clock forward and runs the tasks that come due; idle(0) runs
     * only tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Down and up at one point 50 ms apart form a tap rather than a drag; the 300 ms idle lets the
     * posted menu work finish before asserting.
     */
    private void tapBall() {
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(300);
    }

    /**
     * Menu child 0 is the centre holding the timer text, so item position p is child p + 1; for
     * example, item(0) clicks child 1.
     */
    private void item(int pos) {
        menu.getChildAt(pos + 1).performClick();
        idle(0);
    }

    private String itemText(int pos) {
        ViewGroup item = (ViewGroup) menu.getChildAt(pos + 1);
        // An item without a second child has no label, which gives "", as the paint menu's first
        // item does.
        return item.getChildCount() > 1 ? ((TextView) item.getChildAt(1)).getText().toString() : "";
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theBallShowsWithTheHintUntilTheShakeEnds() {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(WindowStatues.isToolBarShow);
        // Two windows are added at first; after 3000 ms only one is left and the hint is
        // invisible, while the root stays attached.
        assertEquals(2, wm.getViews().size());
        assertEquals(View.VISIBLE, ball.getChildAt(1).getVisibility());

        idle(3000);
        assertTrue(root.isAttachedToWindow());
        assertEquals(1, wm.getViews().size());
        assertEquals(View.INVISIBLE, ball.getChildAt(1).getVisibility());
    }

    @Test
    public void aTapOpensTheMenuAroundTheBallAndATouchOutsideClosesIt() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        int small = params.width;
        int x = params.x;
        int y = params.y;

        tapBall();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, ball.getVisibility());
        assertEquals((int) context.getResources().getDimension(R.dimen.toolbar_window_width_big), params.width);
        // Opening the menu widens the window and sets FLAG_WATCH_OUTSIDE_TOUCH, which is how the
        // ACTION_OUTSIDE dispatched below reaches the root.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0);
        // Nine children means the centre plus eight items while not recording; during recording
        // there are eight in all.
        assertEquals(9, menu.getChildCount());
        assertEquals("录制", itemText(0));
        assertEquals("00:00", text(((ViewGroup) menu.getChildAt(0)).getChildAt(0)));

        long t = SystemClock.uptimeMillis();
        // The outside touch hides the menu at once; the ball only comes back after 300 ms idle,
        // with the original width and position restored.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, -5, -5, 0));
        assertEquals(View.GONE, menu.getVisibility());
        idle(300);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(small, params.width);
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }

    @Test
    public void eachItemSendsItsIdAndTheMenuFollowsTheRecordingState() {
        tapBall();
        // Items 7, 4 and 6 pressed while not recording send 18, 24 and 17, and each closes the
        // menu.
        item(7);
        item(4);
        item(6);
        assertEquals(View.GONE, menu.getVisibility());
        idle(300);

        tapBall();
        // From the new state item 0 sends 22, and setUp's callback answers with resultBack(true),
        // so the first label turns to pause.
        item(0);
        idle(300);
        tapBall();
        assertEquals("暂停", itemText(0));
        assertEquals(8, menu.getChildCount());
        item(0);
        // The resume label ends in a space, and the comparison is exact.
        assertEquals("继续 ", itemText(0));
        item(0);
        assertEquals("暂停", itemText(0));
        item(6);
        assertEquals(View.GONE, menu.getVisibility());
        idle(300);
        tapBall();
        assertEquals("录制", itemText(0));

        // Trace of the whole test: 18, 24 and 17 while idle; 22 to start; 21 to pause; 23 to
        // resume; 20 when item 6 is pressed during recording.
        assertEquals("[18, 24, 17, 22, 21, 23, 20]", ids.toString());
    }

    @Test
    public void theCentreGoesBackOnlyFromThePaintMenu() {
        tapBall();
        // A centre click from the main menu changes nothing.
        menu.getChildAt(0).performClick();
        assertEquals("录制", itemText(0));

        // Item 2 opens the paint menu and sets isPaintShow. Reopening after item 3 returns to that
        // menu, and only there does a centre click go back to the main menu, with the paint flag
        // still set.
        item(2);
        assertTrue(WindowStatues.isPaintShow);
        assertEquals(9, menu.getChildCount());
        assertEquals("", itemText(0));
        item(3);
        assertEquals(View.GONE, menu.getVisibility());
        idle(300);

        tapBall();
        assertEquals("", itemText(0));
        menu.getChildAt(0).performClick();
        assertEquals("录制", itemText(0));
        assertTrue(WindowStatues.isPaintShow);
    }

    @Test
    public void theTimerShowsMinutesAndSecondsAndStopsAtFifteenMinutes() throws Exception {
        // resultBack(true) starts the timer without any clickDown. The private counter is set to
        // 899 s, so the next tick makes 900 s, which is 15 min 0 s, "15:00", and ends the
        // recording.
        toolbar.resultBack(true);
        ReflectionHelpers.setField(toolbar, "currentTime", 899);
        assertTrue(tick.await(3, TimeUnit.SECONDS));
        // The tick is awaited in real time; idle(0) then runs the main-thread work it posted,
        // which includes the stop id 20 as the first id and the toast.
        idle(0);
        assertEquals("15:00", times.get(0));
        assertEquals("15:00", text(ball.getChildAt(2)));
        assertEquals(20, (int) ids.get(0));
        assertEquals("录制结束!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecorderErrorResetsTheToolbarToNew() {
        toolbar.resultBack(true);
        tapBall();
        assertEquals("暂停", itemText(0));
        // An ERROR_RECORD event through the shared observable, delivered by idle(0), puts the menu
        // back to its record label.
        MessageEventObservable.getInstance().onNewEvent("ERROR_RECORD", "encoder failed");
        idle(0);
        assertEquals("录制", itemText(0));
    }
}
