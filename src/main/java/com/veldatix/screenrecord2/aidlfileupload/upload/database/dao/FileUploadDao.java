/*
 * Lazily created data access object for FileUploadEntity rows that passes the entity class to the
 * base constructor. getInstance is synchronized, so concurrent first calls still share a single
 * instance.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.dao;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;

public class FileUploadDao extends AbDBDaoImpl<FileUploadEntity> {
    private static FileUploadDao instance = null;

    public synchronized static FileUploadDao getInstance() {
        if (instance == null) {
            instance = new FileUploadDao();
        }
        return instance;
    }

    private FileUploadDao() {
        super(FileUploadEntity.class);
    }
}
