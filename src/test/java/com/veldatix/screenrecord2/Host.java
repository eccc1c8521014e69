package com.veldatix.screenrecord2;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.veldatix.screenrecord2.aidlfileupload.service.AIDLUpLoadService;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.db.DBSDHelper;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UploadManager;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UploadThreadPool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that the Android system plays for the app. */
public class Host {

    /** This test's AsyncTask queue: an earlier test's upload queue may still sleep on its own (UploadThreadPool waits 20 s). */
    private static ExecutorService asyncTasks;

    /** Forgets the upload singletons and database, which would keep an earlier test's service, listener and rows. */
    public static void freshUploadState() {
        asyncTasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        RuntimeEnvironment.getApplication().deleteDatabase(DBSDHelper.DBNAME);
        ReflectionHelpers.setStaticField(UploadManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(UploadThreadPool.class, "mUploadThreadPool", null);
        ReflectionHelpers.setStaticField(OperateFileUpload.class, "instance", null);
        ReflectionHelpers.setStaticField(OperateRecordFileload.class, "instance", null);
        ReflectionHelpers.setStaticField(DBSDHelper.class, "instance", null);
    }

    /**
     * Creates the app's upload service and hands its binder to every bindService, as the system would; returns once
     * the service's start-up pass over the upload table has run, as it would before any row is made.
     */
    public static AIDLUpLoadService uploadService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AIDLUpLoadService service = Robolectric.buildService(AIDLUpLoadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AIDLUpLoadService.class),
                service.onBind(new Intent()));
        asyncTasks.submit(() -> { }).get(5, TimeUnit.SECONDS);
        return service;
    }

    /** The system's media scanner: a scanned file gets a MediaStore uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Registers the media scanner that saving a recording talks to. */
    public static void mediaScanner() {
        Robolectric.setupContentProvider(MediaScanner.class, "media");
    }
}
