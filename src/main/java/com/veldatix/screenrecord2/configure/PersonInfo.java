/*
 * Lazily created singleton that tracks whether a user is logged in and stores a UserInfo as Gson
 * JSON under the "UserInfo" preference key. The in-memory flag starts true. It is cleared only
 * when isIslogIn finds no stored user id, or by setIslogIn(false), which also blanks the stored
 * JSON. Once the flag is false, neither isIslogIn nor getUserInfo reads preferences again until
 * setIslogIn(true).
 */
package com.veldatix.screenrecord2.configure;

import android.content.Context;
import android.text.TextUtils;

import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;
import com.google.gson.Gson;

public class PersonInfo {
    private static final String TAG = PersonInfo.class.getSimpleName();
    private static PersonInfo ourInstance;
    private boolean islogIn = true;

    private PersonInfo() {

    }

    /**
     * Created on first call and the same instance returned afterwards, so the login flag lives for
     * the whole process.
     */
    public static PersonInfo getInstance() {
        if (ourInstance == null) {
            ourInstance = new PersonInfo();
        }
        return ourInstance;
    }


    public boolean isIslogIn(Context context) {
        // Once the flag is false it is returned at once, so data saved later with setUserInfo is
        // not noticed here until setIslogIn(true) is called.
        if (!islogIn) {
            return islogIn;
        }
        String json = (String) SharedPreferencesUtils.getParam(context, "UserInfo", "");
        UserInfo userInfo = new UserInfo();
        // An empty stored string skips parsing and leaves the freshly constructed UserInfo, so the
        // check below then depends on that object's getUserId.
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            userInfo = gson.fromJson(json, UserInfo.class);
        }

        if (userInfo == null || TextUtils.isEmpty(userInfo.getUserId())) {
            islogIn = false;
        }
        return islogIn;
    }

    /**
     * When the flag is false this returns a new UserInfo without reading storage. Otherwise it
     * returns the parsed stored value, or a new object if nothing is stored.
     */
    public UserInfo getUserInfo(Context context) {
        UserInfo userInfo = new UserInfo();
        if (islogIn) {
            String json = (String) SharedPreferencesUtils.getParam(context, "UserInfo", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                userInfo = gson.fromJson(json, UserInfo.class);
            }
        }
        return userInfo;
    }

    /**
     * Overwrites the stored JSON but leaves the login flag unchanged.
     */
    public void setUserInfo(Context context, UserInfo userInfo) {
        Gson gson = new Gson();
        String json = gson.toJson(userInfo);
        SharedPreferencesUtils.setParam(context, "UserInfo", json);

    }

    /**
     * Passing true only sets the flag and keeps the stored data. Passing false also erases the
     * stored user JSON.
     */
    public void setIslogIn(Context context, boolean logIn) {
        islogIn = logIn;
        if (!islogIn) {
            SharedPreferencesUtils.setParam(context, "UserInfo", "");
        }

    }
}
