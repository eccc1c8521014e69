/*
 * Base for the table helpers below: it holds the helper object that supplies each SQLiteDatabase
 * they use. It also offers a generic batch insert that writes a whole list inside a single
 * transaction.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.db.DBSDHelper;

import java.util.List;

/**
 * 
 * 描述：数据库操作基类
 */
public class OperateBase {

    protected DBSDHelper dbHelper;

    public OperateBase(Context context) {

        dbHelper = DBSDHelper.getInstance(context);
    }

    /**
     * 
     * 描述：关闭数据库
     */
    public void closeDB(){

        dbHelper.close();
    }

    /**
     * 
     * 描述：保持对象列表到SQLite
     *
     * @param dao
     * @param objectList
     */
    public <T> boolean insertEntityList(AbDBDaoImpl<T> dao, List<T> objectList) throws Exception{

        boolean flag = true;

        // A null or empty list skips the database entirely and still returns true. An exception
        // from insertList skips setTransactionSuccessful, so endTransaction rolls the batch back
        // and the exception reaches the caller.
        if (objectList != null && objectList.size() != 0) {

            SQLiteDatabase db =  dbHelper.getWritableDatabase();
            try{
                db.beginTransaction();
                dao.insertList(db,objectList);
                db.setTransactionSuccessful();
                flag = true;
            }finally{
                db.endTransaction();

            }
        }

        return flag;
    }

}
