/*
 * Inflates the floating toolbar layout and checks how CircleMenuLayout numbers clicks on its items
 * and which key its centre view reports, logging each callback as a string in clicks.
 */
package com.veldatix.screenrecord2.view;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.screenrecord2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircleMenuLayoutTest {
    private final List<String> clicks = new ArrayList<>();

    @Test
    public void itemsReportTheirPositionAndTheCentreSends10OnlyInBackMode() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.layout_window_toolbar, null);
        CircleMenuLayout menu = (CircleMenuLayout) root.findViewById(R.id.menulayout);
        // The menu starts hidden, but clicks are still dispatched while it is GONE.
        assertEquals(View.GONE, menu.getVisibility());
        menu.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {
            @Override
            public void itemClick(View view, int pos) {
                clicks.add("item" + pos);
            }

            @Override
            public void itemCenterClick(View view, int key) {
                clicks.add("centre" + key);
            }
        });
        menu.setMenuItemIconsAndTexts(new int[]{R.drawable.icon_pause, R.drawable.icon_choose, R.drawable.icon_paint},
                new String[]{"暂停", "选择", "画笔"});
        // The second call replaces the three items instead of adding to them: 2 items plus the
        // centre view make 3 children.
        menu.setMenuItemIconsAndTexts(new int[]{R.drawable.icon_start_record, R.drawable.icon_choose},
                new String[]{"录制", "选择"});
        assertEquals(3, menu.getChildCount());

        // Child 0 is the centre, so child 2 is the second item and reports position 1; positions
        // count from 0 among the items only.
        menu.getChildAt(2).performClick();
        View centre = menu.getChildAt(0);
        menu.setCenterText("00:05");
        centre.performClick();
        menu.setCenterImageSrc(R.drawable.icon_back);
        centre.performClick();
        menu.setCenterText("00:06");
        centre.performClick();

        // The centre reports 10 only while it shows the back icon, and setting text again brings
        // it back to 0.
        assertEquals("[item1, centre0, centre10, centre0]", clicks.toString());
    }
}
