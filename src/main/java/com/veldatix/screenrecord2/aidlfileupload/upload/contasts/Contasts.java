/*
 * Shared constants for the upload code. The integer codes label error, start, progress,
 * completion, merge, background, cancel and thread notifications. The strings are status labels
 * for a task and for entity or parameter errors.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.contasts;

/**更新常量***/

public class Contasts {
    /**
     * The codes run consecutively from 0x0040 (64) to 0x0048 (72), so each one is distinct, and a
     * new code has to avoid this range to stay distinct.
     */
    public static final int ERRORCODE=0x0040;      //错误code码
    public static final int SUCCESS=0x0041;        //开启一项任务,成功开启上传的任务码
    public static final int UPPROCESS=0x0042;      //正在上传的进度的通知  1
    public static final int OVER=0x0043;           //任务完成  1
    public static final int MERGE=0x0044;          //通知任务正在合并文件  1
    public static final int DOINBACE=0x0045;       //后台正在做任务的通知的code码 1
    public static final int CANCLE=0x0046;         //任务取消的通知的code码        1
    public static final int THREAD_SUCCESS=0x0047;   //合并上传完成的通知码      1
    public static final int THREAD_MERGE=0x0048;     //检验成功,000线程合并成功的通知码   1


    public static final String UPLOAD_NEW="new";         //任务刚刚创建
    public static final String UPLOAD_OVER="over";       //任务完成
    public static final String UPLOAD_PAUSE="pause";     //任务休眠
    public static final String UPLOAD_ERROR="error";     //任务错误
    public static final String UPLOAD_ON="on";           //任务malloc
    public static final String ENTITY_ERROR="entity_error";     //任务错误
    public static final String PARAM_ERROR="param_error";     //任务错误
}
