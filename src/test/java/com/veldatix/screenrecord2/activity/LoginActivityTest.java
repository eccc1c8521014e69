/*
 * Drives LoginActivity against a MockWebServer by pointing UrlConfig.domain at the server's port.
 * The login helper fills the form and taps the button. The tests then check the request sent and
 * the session and preferences stored on success, the toasts and reset form after a rejected or
 * failed reply, and the input checks that send nothing.
 */
package com.veldatix.screenrecord2.activity;

import android.app.Activity;
import android.util.Base64;
import android.widget.EditText;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.Wait;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * One server per test instance: setUp starts it and tearDown shuts it down, so each test sees
     * only its own queued replies and recorded requests.
     */
    private MockWebServer server = new MockWebServer();
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        UrlConfig.domain = "http://127.0.0.1:" + server.getPort();
        // The activity is created after the domain is set, so the URLs it builds point at the mock
        // server.
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sets both fields and the remember box, then taps login. The click is what triggers
     * validation and the request.
     */
    private void login(String user, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((android.widget.CheckBox) activity.findViewById(R.id.ck_remember)).setChecked(remember);
        activity.findViewById(R.id.tv_login).performClick();
    }

    @Test
    public void successStoresTheUserAndReturnsOk() throws Exception {
        // status 1 with a recordset is the success reply. Its fields feed the stored user info
        // checked below.
        server.enqueue(new MockResponse().setBody("{\"status\":1,\"recordset\":{\"userId\":\"7\",\"realName\":\"Li Lei\","
                + "\"avatar\":\"/a.png\",\"schoolName\":\"S\",\"userName\":\"lilei\",\"isTeacher\":\"1\",\"phone\":\"1\"}}"));
        // A password containing a space, a plus, an ampersand and a hash checks that the query
        // string is URL-encoded and decodes back unchanged.
        login("lilei", "se cr+t&#1", true);
        Wait.until(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        // The credentials travel as a JSON info parameter in the request path's query, so the path
        // is compared after decoding it as UTF-8.
        assertEquals("/api_dist/?q=json/user/Login/login&info={\"username\":\"lilei\",\"password\":\"se cr+t&#1\"}",
                java.net.URLDecoder.decode(request.getPath(), "UTF-8"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(PersonInfo.getInstance().isIslogIn(activity));
        assertEquals("Li Lei", PersonInfo.getInstance().getUserInfo(activity).getRealName());
        String saved = (String) SharedPreferencesUtils.getParam(activity, "password", "");
        // With remember checked, the password is stored Base64-encoded, and decoding it gives back
        // the original text.
        assertEquals("se cr+t&#1", new String(Base64.decode(saved, Base64.DEFAULT)));
        assertEquals(true, SharedPreferencesUtils.getParam(activity, "isCheck", false));
    }

    @Test
    public void wrongPasswordAndNoNetworkToastAndForgetThePassword() throws Exception {
        // status 0 with no recordset is a rejected login, and the activity must stay open
        // afterwards.
        server.enqueue(new MockResponse().setBody("{\"status\":0}"));
        login("lilei", "wrong", false);
        Wait.until(() -> "登录失败，请检查用户名或者密码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // A 500 response takes the failure branch, which shows a different toast, restores the
        // button's label and clears the password field.
        server.enqueue(new MockResponse().setResponseCode(500));
        login("lilei", "again", false);
        Wait.until(() -> "登录失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("登录", ((android.widget.TextView) activity.findViewById(R.id.tv_login)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void emptyFieldsAskForInput() {
        // An empty user name is checked first, then an empty password. Neither case reaches the
        // server, as the zero request count shows.
        login("", "", false);
        assertEquals("请输入教师帐号", ShadowToast.getTextOfLatestToast());
        login("lilei", "", false);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }
}
