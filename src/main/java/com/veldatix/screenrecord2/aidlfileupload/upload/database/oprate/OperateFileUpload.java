/*
 * Reads and changes rows of the fileupload table through FileUploadDao, mostly by absolutepath,
 * filemd5, status, priority or uploadtime. Callers normally reach it through the lazily created
 * shared instance. Most methods take a database from the inherited helper and return null or -1
 * when it is not open. Each write runs in its own transaction, committed only if the DAO call
 * finishes. queryFileUploadWithMaxPriority picks the next row by first calling queryMaxPriority,
 * then loading a row whose priority equals that value.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldatix.screenrecord2.aidlfileupload.upload.database.dao.FileUploadDao;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;

import java.util.List;
import java.util.Map;

/**
 * 
 * 描述：对表fileupload的操作
 */
public class OperateFileUpload extends OperateBase{

    private FileUploadDao fileUploadDao;
    /**
     * Shared instance, created on the first getInstance call, whose Context is the only one used.
     * The public constructor can still build separate objects.
     */
    private static OperateFileUpload instance;

    public OperateFileUpload(Context context) {
        super(context);
        fileUploadDao = FileUploadDao.getInstance();
    }

    /**
     * 
     * 描述：获得单例对象
     *
     * @param context
     */
    public synchronized static OperateFileUpload getInstance(Context context) {
        // The synchronized method keeps concurrent first calls from creating two instances.
        if(instance == null){
            instance = new OperateFileUpload(context);
        }
        return instance;
    }
    /**
     * 
     * 描述：文件查询
     * @param filepath
     * @param md5
     */
    public List<FileUploadEntity> queryFileUpload(String filepath,String md5){
        //创建条件
        String whereClause = "absolutepath=? and filemd5=?";
        //创建参数
        String[] whereArgs = new String[]{filepath,md5};

        // When the database is closed this returns null rather than an empty list, so callers must
        // handle both.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return null;
        }

        List<FileUploadEntity> objectList = fileUploadDao.queryList(db, whereClause, whereArgs);

        return objectList;
    }
    /**
     * 
     * 描述：文件查询
     * @param filepath
     */
    public FileUploadEntity queryFileUpload(String filepath){
        FileUploadEntity fileUploadEntity = null;
        //创建条件
        String whereClause = "absolutepath=?";
        //创建参数
        String[] whereArgs = new String[]{filepath};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return null;
        }

        List<FileUploadEntity> objectList = fileUploadDao.queryList(db, whereClause, whereArgs);
        // Returns an entity only when exactly one row has this path. No match and duplicate paths
        // both give null.
        if(objectList!= null&& objectList.size()==1){
            fileUploadEntity =  objectList.get(0);
        }
        return fileUploadEntity;
    }

    /**
     * 
     * 描述：查询on和over以外文件的最大优先级
     */
    public String queryMaxPriority(){

        // The result is the maximum priority, as text, over rows whose status is neither "on" nor
        // "over". For example, priorities 3 "wait", 5 "on" and 2 "fail" give "3".
        String max = null;
        //创建条件
        String sqlstr = "select max(priority) as num from fileupload where status <> ? and status <> ?";
        //创建参数
        String[] whereArgs = new String[]{"on","over"};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return null;
        }

        List<Map<String,String>> objectList =  fileUploadDao.queryMapList(db,sqlstr, whereArgs);
        // An aggregate without GROUP BY still yields one row when nothing matches, with a SQL NULL
        // in num. So the "1" default applies only when the DAO returns null or no rows.
        if(objectList!=null&&objectList.size()>0){
            max = objectList.get(0).get("num");
        }else{
            // 没有找到，设初值=1
            max = "1";
        }
        
        return max;
    }

    /**
     * 
     * 描述：获得上传文件
     */
    public FileUploadEntity queryFileUploadWithMaxPriority(){
        FileUploadEntity fileUploadEntity = null;
        String max = queryMaxPriority();
        // A null max, from a closed database or a NULL aggregate, leaves the result null without a
        // second query.
        if(max != null){
            //创建条件
            String whereClause = "priority=? and status != ? and status != ? ";
            //创建参数
            String[] whereArgs = new String[]{max,"on","over"};

            // This is the only query here that uses the readable database instead of the writable
            // one.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if(!db.isOpen()){
                return null;
            }
            List<FileUploadEntity> objectList = fileUploadDao.queryList(db, whereClause, whereArgs);
            // Several rows can share the maximum priority. The first one the DAO returns is
            // chosen.
            if(objectList!=null && objectList.size()>0){
                fileUploadEntity = objectList.get(0);
            }	
        }
        return fileUploadEntity;
    }

    /**
     * 
     * 描述：批量文件查询
     */
    public List<FileUploadEntity> queryFileUpload(){

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return null;
        }

        // Null clause and arguments ask the DAO for every row in the table.
        List<FileUploadEntity> objectList = fileUploadDao.queryList(db, null, null);

        return objectList;
    }
    /**
     * 
     * 描述：按照状态批量查询文件
     *
     * @param status
     */
    public List<FileUploadEntity> queryFileUploadByStatus(String status){
        //创建条件
        String whereClause = "status=?";
        //创建参数
        String[] whereArgs = new String[]{status};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return null;
        }

        List<FileUploadEntity> objectList = fileUploadDao.queryList(db, whereClause, whereArgs);

        return objectList;
    }
    /**
     * 
     * 描述：保存文件记录
     *
     * @param fileUploadEntity
     */
    public long saveFile(FileUploadEntity fileUploadEntity) {
        // -1 means the database was not open. Otherwise the result is whatever the DAO insert
        // returns. An exception rolls the insert back and propagates.
        long row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        try{
            db.beginTransaction();
            row = fileUploadDao.insert(db,fileUploadEntity,false);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        return row;
    }

    /**
     * 
     *  描述：更新文件记录到数据库. 
     *
     * @param fileUploadEntitys
     */
    public int upFileList(List<FileUploadEntity> fileUploadEntitys) {
        // The whole list is updated in one transaction, so an exception part way through undoes
        // every update in it.
        int rownum = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return rownum;
        }

        try{
            db.beginTransaction();
            rownum = fileUploadDao.updateList(db,fileUploadEntitys);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();

        }

        return rownum;
    }

    /**
     * 
     *  描述：更新文件记录到数据库. 
     *
     * @param fileUploadEntity
     */
    public int upFile(FileUploadEntity fileUploadEntity) {
        int rownum = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return rownum;
        }

        try{
            db.beginTransaction();
            rownum = fileUploadDao.update(db,fileUploadEntity);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();

        }

        return rownum;
    }

    /**
     * 
     * 描述：更新指定状态的所有的文件为指定状态
     *
     * @param oldstatus,指定的文件状态
     * @param newstatus
     */
    public boolean upFileByStatus(String oldstatus,String newstatus) {
        // The open check runs before the null-argument check, so both closed-database and
        // null-status cases give false.
        boolean flag = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return flag;
        }
        if(oldstatus == null||newstatus ==null){
            return flag;
        }
        try{
            db.beginTransaction();
            String sql = "update fileupload set status= ? where status= ?";
            // Arguments bind in placeholder order, so newstatus (for SET) must come before
            // oldstatus (for WHERE).
            String[] whereArgs = new String[]{newstatus,oldstatus};
            fileUploadDao.execSql(db,sql, whereArgs);
            db.setTransactionSuccessful();
            // True means the statement ran without error, not that any row changed, because
            // execSql reports no count.
            flag = true;
        }catch(Exception e){
            // Returning from the catch still runs finally, and since setTransactionSuccessful was
            // skipped the update is rolled back.
            return flag;
        }finally{
            db.endTransaction();

        }

        return flag;
    }

    /**
     * 
     * 描述：更新指定文件的状态
     *
     * @param absolutePath,指定的文件
     * @param newstatus
     */
    public boolean upFileByAbsolutePath(String absolutePath,String newstatus) {
        boolean flag = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return flag;
        }
        // Null arguments skip the update and return false. A path that matches no row still
        // returns true.
        if(absolutePath != null && newstatus !=null){
            try{

                db.beginTransaction();
                String sql = "update fileupload set status= ?  where absolutepath = ?";
                String[] whereArgs = new String[]{newstatus,absolutePath};
                fileUploadDao.execSql(db,sql, whereArgs);
                db.setTransactionSuccessful();
                flag = true;
            }catch(Exception e){
                return flag;
            }finally{
                db.endTransaction();

            }
        }
        return flag;
    }

    /**
     * 
     * 描述：删除一个file
     *
     * @param filename
     */
    public int deleteFileByFileName(String filename) {

        // Unlike the next two deletes, exceptions here are not caught. They roll back and reach
        // the caller.
        int row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        try{
            db.beginTransaction();
            String whereClause = "filename=?";
            String[] whereArgs = new String[] { filename };
            row = fileUploadDao.delete(db, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();

        }

        return row;
    }

    /**
     * 
     * 描述：删除一个file
     *
     * @param absolutepath 路径
     */
    public int deleteFileByAbsolutepath(String absolutepath) {

        int row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        // Reset to 0 so that -1 afterward means either a closed database or a caught failure.
        row = 0;
        try{
            db.beginTransaction();
            String whereClause = "absolutepath=?";
            String[] whereArgs = new String[] { absolutepath};
            row = fileUploadDao.delete(db, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
            row = -1;
        }finally{
            db.endTransaction();

        }

        return row;
    }

    /**
     * 
     * 描述：删除一个file
     *
     * @param absolutepath 路径
     * @param md5 MD5
     */
    public int deleteFile(String absolutepath,String md5) {

        int row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        row = 0;
        try{
            db.beginTransaction();
            String whereClause = "absolutepath=? and filemd5=?";
            String[] whereArgs = new String[] { absolutepath,md5};
            row = fileUploadDao.delete(db, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
            // -1 reports a caught failure, and the rolled-back delete leaves no rows removed.
            row = -1;
        }finally{
            db.endTransaction();

        }

        return row;
    }

    /**
     * 
     * 描述：删除个状态的所有File
     *
     * @param status
     */
    public int deleteFileWithStatus(String status) {

        // A status that matches no row gives 0, while -1 is kept for a closed database.
        int row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        try{
            db.beginTransaction();
            //创建条件
            String whereClause = "status=?";
            //创建参数
            String[] whereArgs = new String[]{status};
            row = fileUploadDao.delete(db, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }finally{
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
    public int deleteFile(String whereClause,String[] whereArgs) {

        // The clause and arguments go to the DAO unchanged, so callers are responsible for
        // matching placeholders to arguments.
        int row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        try{
            db.beginTransaction();
            row = fileUploadDao.delete(db, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();

        }

        return row;
    }

    /**
     * 
     * 描述：清理上传时间在N天前的文件记录
     * @param num 天数
     */
    public int deleteFile(String num) {

        int row = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(!db.isOpen()){
            return row;
        }

        //创建条件
        String whereClause = "uploadtime< strftime('%Y-%m-%d %H:%M:%f','now', ? ,'localtime')";
        //创建参数
        String[] whereArgs = new String[]{"-"+num+" day"};

        try{
            db.beginTransaction();
            row = fileUploadDao.delete(db, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();

        }

        return row;
    }

}
