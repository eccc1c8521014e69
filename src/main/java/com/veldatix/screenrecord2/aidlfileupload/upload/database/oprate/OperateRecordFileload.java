/*
 * Reads and changes rows of the recordfile table through RecordFileDao, mainly by absolutepath. It
 * keeps the same conventions as the fileupload helper: a lazily created shared instance, null or
 * -1 when the database is not open, and one transaction per write. A write is committed only if
 * its DAO call returns without an exception.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldatix.screenrecord2.aidlfileupload.upload.database.dao.RecordFileDao;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;

import java.util.List;

/**
 * 
 * 描述：对表RecordFileload的操作
 */
public class OperateRecordFileload extends OperateBase {
    private RecordFileDao recordFileDao;
	/**
	 * Set by the first getInstance call. Only that call's Context is used, and the public
	 * constructor can still make more objects.
	 */
	private static OperateRecordFileload instance;

	public OperateRecordFileload(Context context) {
		super(context);
		recordFileDao = RecordFileDao.getInstance();
	}

	/**
	 * 
	 * 描述：获得单例对象
	 *
	 * @param context
	 */
	public synchronized static OperateRecordFileload getInstance(Context context) {
		if (instance == null) {
			instance = new OperateRecordFileload(context);
		}
		return instance;
	}

	/**
	 * 
	 * 描述：文件查询
	 * 
	 * @param filepath
	 */
	public RecordFileEntity queryRecordFile(String filepath) {
	    RecordFileEntity recordFileEntity = null;
		// 创建条件
		String whereClause = "absolutepath=?";
		// 创建参数
		String[] whereArgs = new String[] { filepath };

		// Reading goes through the writable database. A closed database yields null, the same
		// result as no match.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return null;
		}

		List<RecordFileEntity> objectList = recordFileDao.queryList(db, whereClause, whereArgs);
		// Zero matches and more than one match both return null, so duplicate paths read as
		// absent.
		if(objectList!= null&& objectList.size()==1){
		    recordFileEntity =  objectList.get(0);
		}

		return recordFileEntity;
	}

	/**
	 * 
	 * 描述：批量文件查询
	 */
	public List<RecordFileEntity> queryRecordFileAll() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return null;
		}

		// Null clause and arguments request all rows. The result is null only when the database is
		// not open.
		List<RecordFileEntity> objectList = recordFileDao.queryList(db, null, null);

		return objectList;
	}

	/**
	 * 
	 * 描述：保存文件记录
	 * 
	 * @param recordFileEntity
	 */
	public long saveRecordFile(RecordFileEntity recordFileEntity) {
		// -1 reports a closed database. An exception from the DAO rolls back and propagates.
		long row = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return row;
		}

		try {
			db.beginTransaction();
			row = recordFileDao.insert(db, recordFileEntity, false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return row;
	}

	/**
	 * 
	 * 描述：更新文件记录到数据库.
	 * 
	 * @param recordFileEntitys
	 */
	public int upRecordFileList(List<RecordFileEntity> recordFileEntitys) {
		int rownum = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return rownum;
		}

		try {
			db.beginTransaction();
			// The list is applied in one transaction. Any exception undoes all of it and reaches
			// the caller.
			rownum = recordFileDao.updateList(db, recordFileEntitys);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();

		}

		return rownum;
	}

	/**
	 * 
	 * 描述：更新文件记录到数据库.
	 * 
	 * @param recordFileEntity
	 */
	public int upRecordFile(RecordFileEntity recordFileEntity) {
		int rownum = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return rownum;
		}

		try {
			db.beginTransaction();
			rownum = recordFileDao.update(db, recordFileEntity);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();

		}

		return rownum;
	}

	/**
	 * 
	 * 描述：删除一个file
	 * 
	 * @param fileName 文件路径
	 */
	public int deleteRecordFileByAbsolutepath(String fileName) {

		int row = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return row;
		}

		try {
			db.beginTransaction();
			String whereClause = "absolutepath=?";
			String[] whereArgs = new String[] { fileName };
			// The parameter is named fileName, but it is matched against the absolutepath column,
			// so callers must pass a full path.
			row = recordFileDao.delete(db, whereClause, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return row;
	}

	/**
	 * 
	 * 描述：根据条件删除文件
	 * 
	 * @param whereClause
	 * @param whereArgs
	 */
	public int deleteFile(String whereClause, String[] whereArgs) {

		// The DAO receives the clause and arguments as given. A count of 0 means nothing matched,
		// and -1 means the database was closed.
		int row = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return row;
		}

		try {
			db.beginTransaction();
			row = recordFileDao.delete(db, whereClause, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();

		}

		return row;
	}
}
