/*
 * Tests the upload-file and record-file tables through the OperateFileUpload and
 * OperateRecordFileload singletons under Robolectric. setUp clears the static instances so
 * getInstance builds new ones for each test's application. One test saves four upload rows with
 * different status and priority, queries them by status, path, MD5 and priority, renames one, and
 * deletes it. The other does the same round trip for a record-file row.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldatix.screenrecord2.aidlfileupload.upload.database.db.DBSDHelper;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** The upload tables as the file screens (BaseFileFragment, RecordFileActivity) read and change them. */
@RunWith(RobolectricTestRunner.class)
public class OperateDBTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without these resets getInstance would hand back helpers bound to an earlier test's
        // application.
        ReflectionHelpers.setStaticField(DBSDHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(OperateFileUpload.class, "instance", null);
        ReflectionHelpers.setStaticField(OperateRecordFileload.class, "instance", null);
    }

    /**
     * Name is the text after the last '/' and the MD5 is "md5" plus the path, so
     * queryFileUpload(path, md5) can find the row.
     */
    private FileUploadEntity upload(String path, String status, int priority) {
        FileUploadEntity e = new FileUploadEntity();
        e.setId(UUID.randomUUID().toString());
        e.setAbsolutepath(path);
        e.setName(path.substring(path.lastIndexOf('/') + 1));
        e.setStatus(status);
        e.setPriority(priority);
        e.setFilemd5("md5" + path);
        // 3L << 32 is 12884901888, above Integer.MAX_VALUE, so a size truncated to int would fail
        // the check below.
        e.setSize(3L << 32); // beyond int
        OperateFileUpload.getInstance(context).saveFile(e);
        return e;
    }

    @Test
    public void fileUploadTable() {
        OperateFileUpload db = OperateFileUpload.getInstance(context);
        assertTrue(db.queryFileUpload().isEmpty());
        assertNull(db.queryFileUpload("/v/a.mp4"));
        assertNull("no pending row", db.queryFileUploadWithMaxPriority());

        FileUploadEntity a = upload("/v/a.mp4", "new", 5);
        upload("/v/b.mp4", "over", 9);
        upload("/v/c.mp4", "error", 7);
        upload("/v/d.mp4", "on", 8);
        // Rows are a new/5, b over/9, c error/7, d on/8. Expecting c means the query passes over
        // the over and on rows and picks the highest priority among the rest.
        assertEquals("/v/c.mp4", db.queryFileUploadWithMaxPriority().getAbsolutepath());
        assertEquals(1, db.queryFileUploadByStatus("over").size());
        assertEquals(3L << 32, db.queryFileUpload("/v/a.mp4", "md5/v/a.mp4").get(0).getSize());

        // rename keeps the row: same id, new path and name
        FileUploadEntity renamed = db.queryFileUpload("/v/a.mp4");
        renamed.setAbsolutepath("/v/a2.mp4");
        renamed.setName("a2.mp4");
        // The update has to find the row while its path changes; 1 means exactly one row was
        // rewritten.
        assertEquals(1, db.upFile(renamed));
        assertNull(db.queryFileUpload("/v/a.mp4"));
        // The id from the first save shows the rename changed the existing row.
        assertEquals(a.getId(), db.queryFileUpload("/v/a2.mp4").getId());
        assertEquals("a2.mp4", db.queryFileUpload("/v/a2.mp4").getName());

        assertEquals(1, db.deleteFileByAbsolutepath("/v/a2.mp4"));
        // Four rows were saved and one deleted.
        assertEquals(3, db.queryFileUpload().size());
    }

    @Test
    public void recordFileTable() {
        OperateRecordFileload db = OperateRecordFileload.getInstance(context);
        assertTrue(db.queryRecordFileAll().isEmpty());

        // Constructor order, as the asserts read it back: id, path, name, record length, modify
        // time, image path.
        db.saveRecordFile(new RecordFileEntity(UUID.randomUUID().toString(), "/v/a.mp4", "a.mp4", "01:05",
                "2024-01-01 10:00", "/v/img/a.jpg"));
        RecordFileEntity e = db.queryRecordFile("/v/a.mp4");
        assertEquals("01:05", e.getFileRecordLong());
        assertEquals("/v/img/a.jpg", e.getImagePath());

        e.setAbsolutepath("/v/b.mp4");
        e.setName("b.mp4");
        assertEquals(1, db.upRecordFile(e));
        assertNull(db.queryRecordFile("/v/a.mp4"));
        // Fields the rename left alone keep their values through upRecordFile.
        assertEquals("2024-01-01 10:00", db.queryRecordFile("/v/b.mp4").getFileModifyTime());

        assertEquals(1, db.deleteRecordFileByAbsolutepath("/v/b.mp4"));
        assertTrue(db.queryRecordFileAll().isEmpty());
    }
}
