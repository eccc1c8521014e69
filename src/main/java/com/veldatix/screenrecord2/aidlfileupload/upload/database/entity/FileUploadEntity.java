/*
 * Database row for one file upload task, mapped by the annotations to the table fileupload, with
 * id as the primary key. It records the file path, owner, status text, times, byte counts and
 * digest, along with priority and a remark. It also holds the upload, check and merge URLs, the
 * chunk size, the check parameters and an error counter. UploadUrl.addFileUpLoadEntity reads these
 * values back to rebuild the upload parameters. The task field is the only field without a Column
 * annotation.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UpLoadFileTask;

@Table(name = "fileupload")
public class FileUploadEntity {
	
    /**
     * Leaves each field at its declared default: empty strings, status "0", zero counts and
     * priority, and a null id, URLs, check parameters and task.
     */
    public FileUploadEntity(){
        
    }
    
    /**
     * Assigns all nineteen arguments as given, with no checks, so a null string argument replaces
     * the empty-string default of that field.
     */
    public FileUploadEntity(String id,String absolutepath,String userid,String name,String uploadtime,
    				String uploadsuccesstime,String status,long uploadsize,long size,String filemd5,int priority,String bz,
                    String urlUpload, String urlCheck, String urlMerge,int blockLength, String checkParamJson,int errorsize,UpLoadFileTask task){
        this.id=id;
        this.absolutepath=absolutepath;
        this.userid=userid;
        this.name=name;
        this.uploadtime=uploadtime;
        this.uploadsuccesstime=uploadsuccesstime;
        this.status=status;
        this.uploadsize=uploadsize;
        this.size=size;
        this.filemd5=filemd5;
        this.priority=priority;
        this.bz=bz;
        this.urlUpload=urlUpload;
        this.urlCheck=urlCheck;
        this.urlMerge=urlMerge;
        this.blockLength=blockLength;
        this.checkParamJson=checkParamJson;
        this.errorsize=errorsize;
        this.task=task;
    }
    
    /**
     * The Java field is called name but is stored in the column filename.
     */
    @Column(name = "filename")
    private String name = "";
    /**
     * UploadUrl copies this value into its fileAbsolute field, and UploadUrl.isNotNull fails if it
     * is null.
     */
    @Column(name = "absolutepath")
    private String absolutepath = "";//绝对路径
    @Column(name = "userid")
    private String userid = "";//创建日记的用户
    /**
     * Defaults to "0", which matches none of the status strings in Contasts, such as "new" or
     * "over".
     */
    @Column(name = "status")
    private String status = "0";
    /**
     * Primary key. Unlike the other string fields it has no default, so it stays null unless it is
     * set.
     */
    @Column(name = "id")
    @Id
    private String id;	

    @Column(name = "uploadtime")
    private String uploadtime = "";
    @Column(name = "uploadsuccesstime")
    private String uploadsuccesstime = "";
    /**
     * Both byte counts are long values, so their range goes beyond that of an int.
     */
    @Column(name = "uploadsize")
    private long uploadsize = 0;
    @Column(name = "size")
    private long size = 0;
    @Column(name = "filemd5")
    private String filemd5 = "";
    @Column(name = "priority")
    private int priority = 0;/**优先级**/
    @Column(name = "bz")
    private String bz = "";

    /**
     * The five fields from here to checkParamJson play the same roles as the UploadUrl fields and
     * default to null. UploadUrl.isNotNull rejects the copied values if any of them is null or
     * blockLength is below 1048576.
     */
    @Column(name = "urlupload")
    private String urlUpload;    //上传的地址的URL
    @Column(name = "urlcheck")
    private String urlCheck;     //校验的URL
    @Column(name = "urlmerge")
    private String urlMerge;     //合并的URL
    @Column(name = "blocklength")
    private int blockLength;     //切割这个文件的大小
    @Column(name = "checkparamjson")
    private String checkParamJson;//校验过程中的参数信息
    /**
     * Starts at 0. It is changed only through the constructor or setErrorsize.
     */
    @Column(name = "errorsize")
    private int errorsize=0;//错误同时上传的次数

    /**
     * This is the only field without a Column annotation. It holds a task object alongside the
     * row's values.
     */
    private UpLoadFileTask task;

    public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
    public String getAbsolutepath() {
        return absolutepath;
    }
    public void setAbsolutepath(String absolutepath) {
        this.absolutepath = absolutepath;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getBz() {
        return bz;
    }
    public void setBz(String bz) {
        this.bz = bz;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFilemd5() {
        return filemd5;
    }

    public void setFilemd5(String filemd5) {
        this.filemd5 = filemd5;
    }

	public long getUploadsize() {
		return uploadsize;
	}
	public void setUploadsize(long uploadsize) {
		this.uploadsize = uploadsize;
	}

    public String getUploadtime() {
        return uploadtime;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }

    public String getUploadsuccesstime() {
        return uploadsuccesstime;
    }

    public void setUploadsuccesstime(String uploadsuccesstime) {
        this.uploadsuccesstime = uploadsuccesstime;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUrlUpload() {
        return urlUpload;
    }

    public void setUrlUpload(String urlUpload) {
        this.urlUpload = urlUpload;
    }

    public String getUrlCheck() {
        return urlCheck;
    }

    public void setUrlCheck(String urlCheck) {
        this.urlCheck = urlCheck;
    }

    public String getUrlMerge() {
        return urlMerge;
    }

    public void setUrlMerge(String urlMerge) {
        this.urlMerge = urlMerge;
    }

    public int getBlockLength() {
        return blockLength;
    }

    public void setBlockLength(int blockLength) {
        this.blockLength = blockLength;
    }

    public String getCheckParamJson() {
        return checkParamJson;
    }

    public void setCheckParamJson(String checkParamJson) {
        this.checkParamJson = checkParamJson;
    }
    public UpLoadFileTask getTask() {
        return task;
    }

    public void setTask(UpLoadFileTask task) {
        this.task = task;
    }

    public int getErrorsize() {
        return errorsize;
    }

    public void setErrorsize(int errorsize) {
        this.errorsize = errorsize;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
