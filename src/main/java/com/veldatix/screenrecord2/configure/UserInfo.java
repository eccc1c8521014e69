/*
 * Serializable user profile of id, real name, avatar, school name, user name, teacher flag and
 * phone, all kept as strings in private fields with a getter and setter each. Because it is
 * Serializable, it can be put into an Intent or a Bundle as one object.
 */
package com.veldatix.screenrecord2.configure;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String userId;
    private String realName;
    private String avatar;
    private String schoolName;
    private String userName;
    /**
     * Holds text, not a boolean, so code that reads the flag must compare string values rather
     * than test it as true or false.
     */
    private String isTeacher;
    private String phone;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIsTeacher() {
        return isTeacher;
    }

    public void setIsTeacher(String isTeacher) {
        this.isTeacher = isTeacher;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
