/*
 * Lazily created data access object for RecordFileEntity rows that passes the entity class to the
 * base constructor. getInstance is synchronized, so concurrent first calls still share a single
 * instance.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.dao;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;

public class RecordFileDao extends AbDBDaoImpl<RecordFileEntity> {
    private static RecordFileDao instance = null;

    public synchronized static RecordFileDao getInstance() {
        if (instance == null) {
            instance = new RecordFileDao();
        }
        return instance;
    }

    private RecordFileDao() {
        super(RecordFileEntity.class);
    }
}
