/*
 * Checks that the host-choice screen adds an unlisted current UrlConfig.domain to its spinner as a
 * fourth entry and selects it. It also checks that picking another entry and tapping OK applies it
 * to UrlConfig.domain at once, and that the application's onCreate later restores that pick over a
 * newer value.
 */
package com.veldatix.screenrecord2.activity;

import android.widget.Spinner;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExtraActivityTest {

    @Test
    public void chosenHostIsUsedAtOnceAndRestoredAtTheNextStart() {
        // The domain is set before setupActivity because the screen reads it while it is built;
        // this port-bearing value is the unknown host that becomes the fourth entry.
        UrlConfig.domain = "http://127.0.0.1:8099";
        ExtraActivity activity = Robolectric.setupActivity(ExtraActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinner_domain);
        // an unknown current host is added and selected
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("127.0.0.1:8099", spinner.getSelectedItem());

        spinner.setSelection(1);
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("http://e.test.service.example", UrlConfig.domain);

        UrlConfig.domain = "http://server.example";
        // Rerunning onCreate on the live application simulates the next start, so the domain
        // chosen above must win over the value set just before.
        MyApp.appContext.onCreate();
        assertEquals("http://e.test.service.example", UrlConfig.domain);
    }
}
