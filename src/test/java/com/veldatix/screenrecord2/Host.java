package com.veldatix.screenrecord2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.veldatix.screenrecord2.aidlfileupload.service.AIDLUpLoadService;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.db.DBSDHelper;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UploadManager;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UploadThreadPool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that the Android system plays for the app. */
public class Host {

    /** Forgets the upload singletons and database, which would keep an earlier test's service, listener and rows. */
    public static void freshUploadState() {
        RuntimeEnvironment.getApplication().deleteDatabase(DBSDHelper.DBNAME);
        ReflectionHelpers.setStaticField(UploadManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(UploadThreadPool.class, "mUploadThreadPool", null);
        ReflectionHelpers.setStaticField(OperateFileUpload.class, "instance", null);
        ReflectionHelpers.setStaticField(OperateRecordFileload.class, "instance", null);
        ReflectionHelpers.setStaticField(DBSDHelper.class, "instance", null);
    }

    /** Creates the app's upload service and hands its binder to every bindService, as the system would. */
    public static AIDLUpLoadService uploadService() {
        Application app = RuntimeEnvironment.getApplication();
        AIDLUpLoadService service = Robolectric.buildService(AIDLUpLoadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AIDLUpLoadService.class),
                service.onBind(new Intent()));
        return service;
    }
}
