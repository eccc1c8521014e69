/*
 * Personal-center screen: shows the user's name and avatar, the app version and its last update
 * date, and lets the user choose a recording level kept on MyApp.appContext, check for updates,
 * log in or log out. onCreate inflates the layout and calls initActivity, which binds views and
 * listeners, fills in the version text and ends by calling refreshActivity. refreshActivity is the
 * one place that paints the login-dependent parts. It runs again after logout and when
 * LoginActivity returns RESULT_OK for REQUEST_CODE, so any new login-dependent view must be
 * updated there.
 */
package com.veldatix.screenrecord2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.utils.CheckUpdateUtils;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;
import com.veldatix.screenrecord2.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import de.hdodenhof.circleimageview.CircleImageView;

/**
*@TODO  个人中心
 */
public class CenterInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private CircleImageView cv_head;
    private TextView tv_head;
    private TextView tv_version;
    private TextView tv_checkVersion;
    private TextView tv_updatetime;
    private TextView tv_logout;
    private RadioGroup radioGroup;
    private RadioButton rb1, rb2;
    private PersonInfo personInfo;
    private CheckUpdateUtils checkUpdateUtils;

    /**
     * Request code used to start LoginActivity; onActivityResult refreshes only when this code
     * comes back together with RESULT_OK.
     */
    private final static int REQUEST_CODE = 10;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_centerinfo);
        initActivity();
    }

    /**
     * @TODO  初始化界面
     */
    private void initActivity() {
        personInfo = PersonInfo.getInstance();
        iv_back = (ImageView) findViewById(R.id.iv_back);
        cv_head = (CircleImageView) findViewById(R.id.cv_head);
        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_updatetime = (TextView) findViewById(R.id.tv_updatetime);
        tv_checkVersion = (TextView) findViewById(R.id.tv_checkVersion);
        tv_logout = (TextView) findViewById(R.id.tv_logout);

        //录制
        radioGroup = findViewById(R.id.radioGroup);
        rb1 = findViewById(R.id.rb1);
        rb2 = findViewById(R.id.rb2);
        // The group starts on rb1 only when the stored level is exactly 1; any other value,
        // including one outside 1 and 2, shows rb2 and is not written back until the user picks a
        // button.
        if(MyApp.appContext.getRecordLevel()==1){
            radioGroup.check(R.id.rb1);
        }else{
            radioGroup.check(R.id.rb2);
        }
        // The listener is attached after the initial check() call, so setting the starting
        // selection does not fire it; only a user change calls setRecordLevel, with 1 for rb1 and
        // 2 for rb2.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.rb1){
                    MyApp.appContext.setRecordLevel(1);
                }else if(checkedId == R.id.rb2){
                    MyApp.appContext.setRecordLevel(2);
                }
            }
        });
        iv_back.setOnClickListener(this);
        cv_head.setOnClickListener(this);
        tv_checkVersion.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
        //获取版本号
        try {
            // Flags 0 asks for the basic PackageInfo of this app, which carries versionName and
            // lastUpdateTime. If the package lookup throws, the exception is only printed and both
            // text views keep their layout text.
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // lastUpdateTime is in epoch milliseconds and is formatted with the pattern
            // yyyy-MM-dd, so only the day is shown. Each text is set only when its string is
            // non-null and non-empty.
            String updateTime = TimeUtils.translateTime(packageInfo.lastUpdateTime, "yyyy-MM-dd");

            if (versionName != null && versionName.length() > 0) {
                tv_version.setText("当前版本：" + versionName);
            }
            if (updateTime != null && updateTime.length() > 0) {
                tv_updatetime.setText("(更新于" + updateTime + ")");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        refreshActivity();
    }

    /**
     * @TODO  刷新界面
     */
    private void refreshActivity() {
        // Login state and user details are read from PersonInfo with this context each time it
        // runs, so the screen shows whatever the last login or logout saved.
        if (personInfo.isIslogIn(this)) {
            tv_logout.setVisibility(View.VISIBLE);
            tv_head.setText(personInfo.getUserInfo(this).getRealName());
            // The avatar URL is UrlConfig.domain joined directly to the user's avatar path. The
            // placeholder shows while loading, and the failure callback falls back to the same
            // default head icon, so the view is never left empty.
            Glide.with(this).load(UrlConfig.domain + personInfo.getUserInfo(this).getAvatar())
                    .placeholder(R.drawable.icon_head)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            cv_head.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            cv_head.setImageResource(R.drawable.icon_head);
                        }
                    });
        } else {
            // Logged-out state hides the logout entry and resets both the avatar and the name
            // text.
            tv_logout.setVisibility(View.GONE);
            cv_head.setImageResource(R.drawable.icon_head);
            tv_head.setText("未登录");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.cv_head:
                // Tapping the avatar opens login only while logged out; when logged in the tap
                // does nothing.
                if (!personInfo.isIslogIn(this)) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }
                break;
            case R.id.tv_checkVersion:
                // A new CheckUpdateUtils is built on every tap and checkUpdate is called with
                // true.
                checkUpdateUtils = new CheckUpdateUtils(this);
                checkUpdateUtils.checkUpdate(true);
                break;
            case R.id.tv_logout:
                //退出登录设置、
                personInfo.setIslogIn(this,false);
                SharedPreferencesUtils.setParam(this,"password","");
                refreshActivity();

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled login, leaves the screen unchanged.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
            //登录完成刷新界面
            refreshActivity();
        }
    }
}
