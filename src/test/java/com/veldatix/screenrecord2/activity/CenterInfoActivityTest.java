/*
 * Robolectric tests of CenterInfoActivity, driven through the shared PersonInfo login state. The
 * first test logs a user in, checks the shown name and version text, checks that the two radio
 * buttons set MyApp's record level, then logs out through the screen. The second test starts
 * logged out, checks that tapping the head starts LoginActivity for a result, then stores a user
 * and delivers RESULT_OK to check that the head text changes to the new name.
 */
package com.veldatix.screenrecord2.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CenterInfoActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserChangesTheRecordLevelAndLogsOut() {
        UserInfo user = new UserInfo();
        user.setUserId("7");
        user.setRealName("Li Lei");
        // The login state is stored before the activity is built, so its setup already sees the
        // user.
        PersonInfo.getInstance().setIslogIn(MyApp.appContext, true);
        PersonInfo.getInstance().setUserInfo(MyApp.appContext, user);
        CenterInfoActivity activity = Robolectric.setupActivity(CenterInfoActivity.class);
        assertEquals("Li Lei", text(activity, R.id.tv_head));
        assertEquals("当前版本：1.1.2", text(activity, R.id.tv_version));

        // Clicking rb2 and then rb1 changes the value each time, showing that both buttons write
        // the record level.
        activity.findViewById(R.id.rb2).performClick();
        assertEquals(2, MyApp.appContext.getRecordLevel());
        activity.findViewById(R.id.rb1).performClick();
        assertEquals(1, MyApp.appContext.getRecordLevel());

        activity.findViewById(R.id.tv_logout).performClick();
        // After logout the head shows the logged-out label, the logout button is hidden and the
        // stored login flag is false.
        assertEquals("未登录", text(activity, R.id.tv_head));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_logout).getVisibility());
        assertFalse(PersonInfo.getInstance().isIslogIn(activity));
    }

    @Test
    public void loggedOutHeadOpensLoginAndRefreshesAfterIt() {
        PersonInfo.getInstance().setIslogIn(MyApp.appContext, false);
        CenterInfoActivity activity = Robolectric.setupActivity(CenterInfoActivity.class);
        activity.findViewById(R.id.cv_head).performClick();
        // Taking the pending start-for-result both checks its target and gives back the intent
        // needed to return a result to it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        UserInfo user = new UserInfo();
        user.setUserId("8");
        user.setRealName("Han Meimei");
        // The user is stored before the result arrives, so the test passes only if the activity
        // reads the login state again when the result comes back.
        PersonInfo.getInstance().setIslogIn(activity, true);
        PersonInfo.getInstance().setUserInfo(activity, user);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Han Meimei", text(activity, R.id.tv_head));
    }
}
