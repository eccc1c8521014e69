/*
 * Shared database helper that opens upload.db at version 1 and hands both entity classes to the
 * base helper as its tables. Creation is lazy and synchronized.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.db;

import android.content.Context;

import com.ab.db.orm.AbDBHelper;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;

/**
 * @Des 数据库操作DBHelper
 */
public class DBSDHelper extends AbDBHelper {
    // 数据库名

    public final static String DBNAME = "upload.db";
    // 数据库版本
    private final static int DBVERSION = 1;
    // 表名
    private final static Class<?>[] clazz = {FileUploadEntity.class,RecordFileEntity.class};
    //DBSDHelper实例
    private static DBSDHelper instance = null;

    public synchronized static DBSDHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBSDHelper(context);
        }
        return instance;
    }

    /**
     * If no instance exists yet, this form creates the helper with a null Context. Calling
     * getInstance(Context) first therefore decides which Context the shared instance keeps.
     */
    public synchronized static DBSDHelper getInstance() {
        if (instance == null) {
            instance = new DBSDHelper(null);
        }
        return instance;
    }

    /**
     * The constructor is public, so calling new creates separate helpers outside the shared
     * instance.
     */
    public DBSDHelper(Context context) {
        super(context, DBNAME, null, DBVERSION, clazz);
    }

}
