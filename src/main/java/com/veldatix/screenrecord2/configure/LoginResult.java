/*
 * Login reply holding a status code and the user record, both readable only through getters.
 */
package com.veldatix.screenrecord2.configure;

/**
 * 登录接口返回
 */
public class LoginResult {
    private int status;
    private UserInfo recordset;

    public int getStatus() {
        return status;
    }

    public UserInfo getRecordset() {
        return recordset;
    }
}
