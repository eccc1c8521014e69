/*
 * Shows a login form that pre-fills the account and, when "remember" was ticked, the password from
 * shared preferences. A tap validates both fields, sends them as URL-encoded JSON to the login
 * endpoint with an asynchronous GET, and disables the button until a reply arrives. Replies are
 * handled on the UI thread. A status of 1 copies the returned record into the PersonInfo user,
 * marks the session logged in, saves or clears the remembered password and closes with RESULT_OK.
 * Other replies, parse errors and network failures re-enable the button and, unless remember is
 * ticked, clear the stored password.
 */
package com.veldatix.screenrecord2.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.configure.LoginResult;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;
import com.veldatix.screenrecord2.utils.ToastUtil;
import com.veldatix.screenrecord2.utils.okhttp.OkHttp;
import com.veldatix.screenrecord2.utils.okhttp.OkHttpCallBack;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText et_username, et_password;
    private CheckBox ck_remember;
    private TextView tv_login;
    private ImageView iv_back;
    /**
     * Built in initActivity and used for the messages shown from the network callbacks.
     */
    private ToastUtil toastUtil;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActivity();
    }

    /**
     * Must run after setContentView, because it looks up views in activity_login.
     */
    private void initActivity() {
        toastUtil = new ToastUtil(getBaseContext());
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        ck_remember = (CheckBox) findViewById(R.id.ck_remember);
        tv_login = (TextView) findViewById(R.id.tv_login);
        iv_back = (ImageView) findViewById(R.id.iv_back);

        // Restores the remember checkbox; it stays unchecked until a successful login with
        // remember ticked has saved true.
        boolean isCheck = (boolean) SharedPreferencesUtils.getParam(this, "isCheck", false);
        ck_remember.setChecked(isCheck);
        String username = (String) SharedPreferencesUtils.getParam(this, "username", "");
        // The password is stored Base64 encoded (see the success branch below), so it is decoded
        // back to text before filling the field.
        String password = new String(Base64.decode((String) SharedPreferencesUtils.getParam(this, "password", ""), Base64.DEFAULT));
        // Empty saved values leave the fields as the layout defines them.
        if (!TextUtils.isEmpty(username)) {
            et_username.setText(username);
        }
        if (!TextUtils.isEmpty(password)) {
            et_password.setText(password);
        }

        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClick();
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the caller that no login happened.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Checks the account first, then the password, so only one prompt is shown per tap; the
     * request starts only when both are filled.
     */
    private void loginClick() {
        if (TextUtils.isEmpty(et_username.getText())) {
            Toast.makeText(this, "请输入教师帐号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(et_password.getText())) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else {
            //登录
            confirmBtn(true);
            // Saved before the request, so the account is pre-filled next time even if this login
            // fails.
            SharedPreferencesUtils.setParam(this, "username", et_username.getText().toString());
            JSONObject joa = new JSONObject();

            try {
                joa.put("username", et_username.getText().toString());
                joa.put("password", et_password.getText().toString());

                // The URL is domain plus API path plus the encoded JSON, e.g.
                // {"username":"t1","password":"p"} has its braces, quotes and colons
                // percent-encoded before being appended.
                OkHttp.sGetAsync(UrlConfig.domain + UrlConfig.API_LOGIN + Uri.encode(joa.toString()), new OkHttpCallBack() {
                    @Override
                    public void onResponse(final String result) {

                        // Posted to the UI thread because the handler touches views and finishes
                        // the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                try {
                                    // A reply that fails to parse, or a missing recordset, throws
                                    // and lands in the catch below with the same failure message.
                                    LoginResult loginResult = gson.fromJson(result, LoginResult.class);
                                    if (loginResult.getStatus() == 1) {
                                        // The shared user object is updated field by field from
                                        // the recordset and then written back through setUserInfo.
                                        UserInfo userInfo = PersonInfo.getInstance().getUserInfo(LoginActivity.this);
                                        userInfo.setUserId(loginResult.getRecordset().getUserId());
                                        userInfo.setRealName(loginResult.getRecordset().getRealName());
                                        userInfo.setAvatar(loginResult.getRecordset().getAvatar());
                                        userInfo.setSchoolName(loginResult.getRecordset().getSchoolName());
                                        userInfo.setUserName(loginResult.getRecordset().getUserName());
                                        userInfo.setIsTeacher(loginResult.getRecordset().getIsTeacher());
                                        userInfo.setPhone(loginResult.getRecordset().getPhone());
                                        PersonInfo.getInstance().setIslogIn(LoginActivity.this, true);
                                        PersonInfo.getInstance().setUserInfo(LoginActivity.this, userInfo);
                                        // With remember ticked, the password and flag are kept for
                                        // the next launch; otherwise both are cleared along with
                                        // the field.
                                        if (ck_remember.isChecked()) {
                                            SharedPreferencesUtils.setParam(LoginActivity.this, "password", Base64.encodeToString(et_password.getText().toString().getBytes(), Base64.DEFAULT));
                                            SharedPreferencesUtils.setParam(LoginActivity.this, "isCheck", true);
                                        } else {
                                            SharedPreferencesUtils.setParam(LoginActivity.this, "password", "");
                                            SharedPreferencesUtils.setParam(LoginActivity.this, "isCheck", false);
                                            et_password.setText("");
                                        }

                                        setResult(RESULT_OK);
                                        finish();

                                    } else {
                                        toastUtil.showToast("登录失败，请检查用户名或者密码");
                                    }
                                    // Re-enables the button after a rejected login; it also runs
                                    // after finish() on success.
                                    confirmBtn(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    toastUtil.showToast("登录失败，请检查用户名或者密码");
                                    confirmBtn(false);
                                    // Matches the non-remember cleanup of the success branch, so a
                                    // failed attempt never leaves a password stored unless
                                    // remember is ticked.
                                    if (!ck_remember.isChecked()) {
                                        SharedPreferencesUtils.setParam(LoginActivity.this, "password", "");
                                        SharedPreferencesUtils.setParam(LoginActivity.this, "isCheck", false);
                                        et_password.setText("");
                                    }
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toastUtil.showToast("登录失败，请检查网络连接");
                                confirmBtn(false);
                                // Same cleanup as for a rejected login, applied when the request
                                // itself fails.
                                if (!ck_remember.isChecked()) {
                                    SharedPreferencesUtils.setParam(LoginActivity.this, "password", "");
                                    SharedPreferencesUtils.setParam(LoginActivity.this, "isCheck", false);
                                    et_password.setText("");
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True disables the button and shows the in-progress label so a second request cannot start
     * while one is pending; false restores it.
     */
    private void confirmBtn(boolean flag) {
        if (flag == true) {
            tv_login.setEnabled(false);
            tv_login.setText("登录中...");
        } else {
            tv_login.setEnabled(true);
            tv_login.setText("登录");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
