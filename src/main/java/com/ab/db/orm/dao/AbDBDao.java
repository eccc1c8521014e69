package com.ab.db.orm.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * Android的数据操作的接口层,为扩展提供抽象方法.// 抽象接口，增加子类需要实现的方法，扩展抽象SQL数据库相关实现接口层<br/>
 * 
 */
public interface AbDBDao<T> {

    /**
     * 根据ID获取对象.
     * 
     * @param id ID
     * 
     * @return 返回对象
     */
    public T queryOne(SQLiteDatabase mSQLiteDatabase,int id);

    /**
     * 返回List</T>
     * 
     * @return 返回List</T>对象
     */
    public List<T> queryList(SQLiteDatabase mSQLiteDatabase);
    
    /**
     * 增加一个对象到数据库中.
     * 
     * @param object 对象
     * 
     * @return long
     */
    public long insert(SQLiteDatabase mSQLiteDatabase,T object);    

    
    /**
     * 增加一个List到数据库中
     * 
     * @param list 对象集合
     * 
     * @return 影响的记录数
     */
    public long[] insertList(SQLiteDatabase mSQLiteDatabase,List<T> list);    
    
    /**
     * 增加或更新一个对象到数据库中.
     * 
     * @param object 对象
     * 
     * @return long
     */
    public long replace(SQLiteDatabase mSQLiteDatabase,T object);    
    /**
     * 替换一个List到数据库中
     * 
     * @param list 对象集合
     * 
     * @return 影响的记录数
     */
    public long[] replaceList(SQLiteDatabase mSQLiteDatabase,List<T> list); 
    /**
     * 更新一个对象到数据库中.
     * 
     * @param object 对象
     * 
     * @return 影响的记录数
     */
    public int update(SQLiteDatabase mSQLiteDatabase,T object);    
    /**
     * 更新一个List到数据库中
     * 
     * @param list 对象集合
     * 
     * @return 影响的记录数
     */
    public int updateList(SQLiteDatabase mSQLiteDatabase,List<T> list);    
    /**
     * 根据ID删除对象.
     * 
     * @param id ID
     * 
     * @return 返回影响行数
     * 
     */
    public int delete(SQLiteDatabase mSQLiteDatabase,int id);    
    
    /**
     * 根据IDs删除对象.
     * 
     * @param ids ID数组
     * 
     * @return 返回影响行数
     * 
     */
    public int delete(SQLiteDatabase mSQLiteDatabase,Integer... ids);
    
    /**
     * 根据IDs删除对象.
     * 
     * @param idlist id的List
     * 
     * @return 返回影响行数
     * 
     */
    public int delete(SQLiteDatabase mSQLiteDatabase,List<Integer> idlist);  
    
    /**
     * 根据条件查询所有的对象.
     * 
     * @param sql
     *            查询条件 即:  "id=? and sex=? name like '%e%'"
     * @param selectionArgs
     *            查询参数,并与条件参数个数相对应
     *            即:params = new String[{"2","男","e"};
     * @return 返回List对象
     */
    public List<T> queryList(SQLiteDatabase mSQLiteDatabase, String sql,String[] selectionArgs);
    
    /**
     * 根据条件查询所有的对象.
     * 
     * @param selection
     *            查询条件 即:  "id=? and sex=? name like '%e%'"
     * @param selectionArgs
     *            查询参数,并与条件参数个数相对应
     *            即:params = new String[{2,"男","e"};
     * @return 返回List对象
     */
    public List<T> queryList(SQLiteDatabase mSQLiteDatabase,String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit);
    
    /**
     * 根据条件查询唯一对象
     * 
     * @param selection
     *            查询条件 即:  "id=? and sex=? name like '%e%'"
     * @return 返回T对象
     */
    public T queryOne(SQLiteDatabase mSQLiteDatabase,String selection);

    /**
     * 根据条件查询所有的对象.
     * 
     * @param sql 
     *            查询条件 即:  "select count(*) from 表名"
     * @param selectionArgs sql语句中条件的参数
     * @return t对象List
     */
    List<T> rawQuery(SQLiteDatabase mSQLiteDatabase,String sql, String[] selectionArgs);
    
    /**
     * 返回List<Map<String, String>>
     * 
     * @param selection
     *            查询条件 即:  "id=? and sex=? name like '%e%'"
     * @param selectionArgs
     *            查询参数,并与条件参数个数相对应
     *            即:params = new String[{2,"男","e"};
     * @return 返回List<Map<String, String>>对象
     */
    List<Map<String, String>> queryMapList(SQLiteDatabase mSQLiteDatabase,String selection,
            String[] selectionArgs);


    /**
     * 返回单条记录的count数量
     * 
     * @param sql
     *            查询条件 即:  "select count(*) from 表名"
     * @param params sql语句中条件的参数
     * @param countName
     *            count显示名
     * 
     * @return count(*) 数量
     */
    public int queryCountBySql(SQLiteDatabase mSQLiteDatabase,String sql, String params[],
            String countName);
    
    /**
     * 
     * 返回单条记录的count数量
     * 
     * @param selection
     *            查询条件 即:  "id=? and sex=? name like '%e%'"
     * @param selectionArgs
     *            查询参数,并与条件参数个数相对应
     *            即:params = new String[{2,"男","e"};
     * 
     * @return count(*) 数量
     */
    public int queryCount(SQLiteDatabase mSQLiteDatabase,String selection,
            String[] selectionArgs);
    

    
    /**
     * 判断符合条件的记录是否存在
     * 
     * @param selection
     *            查询条件 即:  "id=? and sex=? name like '%e%'"
     * @param selectionArgs
     *            查询参数,并与条件参数个数相对应
     *            即:params = new String[{2,"男","e"};
     */
    public boolean isExist(SQLiteDatabase mSQLiteDatabase,String selection,
            String[] selectionArgs);
    

    
    /**
     * 更新,删除通用执行方法.
     * 
     * @param sql
     * @param selectionArgs
     */
    public void execSql(SQLiteDatabase mSQLiteDatabase,String sql, Object[] selectionArgs);
    


    /**
     * 删除全部.
     * 
     * @return 影响的行数
     * 
     */
    public int deleteAll(SQLiteDatabase mSQLiteDatabase);
   
    /**
    * 删除条件.
    * 
    * @param condition
    * @param conditionArgs
    * 
    * @return 影响行数
    * 
    * 例子:
    * dao.delete("sex=? and age>?", new String[] { "man","15" });
    */
   public int delete(SQLiteDatabase mSQLiteDatabase,String condition, String[] conditionArgs);
   
    /**
     * 增加一个对象到数据库中.
     * 
     * @param object 对象
     * @param isTransaction 是否使用事务
     * @return long
     */
    public long insert(SQLiteDatabase mSQLiteDatabase,T object, boolean isTransaction);

    /**
     * 增加一个List到数据库中
     * 
     * @param list 对象集合
     * @param isTransaction 是否使用事务
     * @return 影响的记录数
     */
    public long[] insertList(SQLiteDatabase mSQLiteDatabase,List<T> list, boolean isTransaction);
}
