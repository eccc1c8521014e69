/*
 * Database row for a recorded file, mapped by the annotations to the table recordFile, with id as
 * the primary key. It holds the file path, a name, a duration text, a modification time and an
 * image path.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.database.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "recordFile")
public class RecordFileEntity {

    public RecordFileEntity() {

    }

    /**
     * Assigns the six arguments as given, with no checks. A null argument replaces the field's
     * default, such as the "00:00" duration.
     */
    public RecordFileEntity(String id, String absolutepath, String name, String fileRecordLong,
                            String fileModifyTime,String imagePath) {
        this.id = id;
        this.absolutepath = absolutepath;
        this.name = name;
        this.fileRecordLong = fileRecordLong;
        this.fileModifyTime = fileModifyTime;
        this.imagePath = imagePath;
    }

    /**
     * The Java field is called name but is stored in the column filename.
     */
    @Column(name = "filename")
    private String name = "";
    @Column(name = "absolutepath")
    private String absolutepath = "";//绝对路径
    @Column(name = "id")
    @Id
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAbsolutepath() {
        return absolutepath;
    }

    public void setAbsolutepath(String absolutepath) {
        this.absolutepath = absolutepath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The duration is kept as text with a default of "00:00" instead of as a number.
     */
    @Column(name = "fileRecordLong")
    private String fileRecordLong = "00:00";
    /**
     * This field has no default, so it stays null unless it is set. It and imagePath are
     * package-private, while the other fields are private.
     */
    @Column(name = "fileModifyTime")
    String fileModifyTime;
    @Column(name = "imagePath")
    String imagePath = "";

    public String getFileRecordLong() {
        return fileRecordLong;
    }

    public void setFileRecordLong(String fileRecordLong) {
        this.fileRecordLong = fileRecordLong;
    }

    public String getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(String fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
