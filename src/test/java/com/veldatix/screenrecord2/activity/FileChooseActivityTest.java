/*
 * Feeds FileChooseActivity a fake media-store provider and checks its listing: only files that
 * exist on disk appear, videos come before audio, and each group is sorted by size, largest first.
 * It then checks that confirming a row's delete popup removes both the file and its row. The
 * static row lists hold the data that MediaIndex serves, and the test fills them before it
 * registers the provider.
 */
package com.veldatix.screenrecord2.activity;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veldatix.screenrecord2.Host;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileChooseActivityTest {
    /**
     * Each row is {path, size}. The lists are static so that the provider instance Robolectric
     * creates can read what the test put in.
     */
    static final List<Object[]> videos = new ArrayList<>();
    static final List<Object[]> audios = new ArrayList<>();

    /** The host's media store: rows of video and audio files, no thumbnails. */
    public static class MediaIndex extends Host.MediaScanner {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns follow the caller's projection, so any projection the activity
            // asks for gets rows of matching width. A URI other than the two media tables gives an
            // empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object[]> rows = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? videos
                    : uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? audios : new ArrayList<Object[]>();
            for (Object[] row : rows) {
                // row: path, size; the other columns follow from them
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // _id is the row's index in its own list, so a video and an audio row can
                    // share an id. Any other column, such as a display name, gets the file's base
                    // name.
                    values[i] = column.equals("_data") ? row[0] : column.equals("_size") ? row[1]
                            : column.equals("_id") ? rows.indexOf(row) : new File((String) row[0]).getName();
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    /**
     * Writes size zero bytes to a file of that name in the JVM temp directory, overwriting any
     * earlier one, and returns its path, so the real length matches the size given to its row.
     */
    private static String file(String name, int size) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file.getPath();
    }

    @Test
    public void listsExistingMediaLargestFirstAndDeletesAfterConfirmation() throws Exception {
        String small = file("small.mp4", 5), big = file("big.mp4", 20), song = file("song.mp3", 50);
        videos.add(new Object[]{small, 5L});
        videos.add(new Object[]{big, 20L});
        // The path does not exist. With size 99 the row would sort first, so its absence checks
        // that rows whose file is gone are dropped.
        videos.add(new Object[]{"/nowhere/gone.mp4", 99L});
        audios.add(new Object[]{song, 50L});
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);

        FileChooseActivity activity = Robolectric.setupActivity(FileChooseActivity.class);
        ListView list = activity.findViewById(R.id.dirchoose_listview_body);
        // The adapter is set only after the query, so the test waits for it before counting.
        Wait.until(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        // videos first, each group largest first; the stale row is dropped
        String[] names = {"big.mp4", "small.mp4", "song.mp3"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_fileName)).getText());
        }

        // Row 0 is big.mp4. Its delete icon opens a confirmation popup instead of deleting
        // directly.
        adapter.getView(0, null, list).findViewById(R.id.iv_delete).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_yes).performClick();
        assertFalse(new File(big).exists());
        // The count drops from 3 to 2 on the same adapter instance, so the deletion updates the
        // list in place.
        assertEquals(2, adapter.getCount());
    }
}
