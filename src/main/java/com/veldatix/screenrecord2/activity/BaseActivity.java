/*
 * Base for the app's screens: before the superclass onCreate it fixes the screen orientation,
 * landscape on pads and, on phones, landscape only for VlcActivity and portrait for everything
 * else. It then adds the instance to a static list shared by all subclasses, and onDestroy removes
 * it again, so the list holds each activity created through this class and not yet destroyed.
 */
package com.veldatix.screenrecord2.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.readfile.vlc.VlcActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    public static List<AppCompatActivity> activities ;
    static {
        activities = new ArrayList<AppCompatActivity>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (MyApp.isPad()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            if(this instanceof VlcActivity){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
        }

        super.onCreate(savedInstanceState);
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activities.remove(this);

    }
}
