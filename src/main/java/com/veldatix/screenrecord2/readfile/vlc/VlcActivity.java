/*
 * Plays the "url" extra in a VideoView that fills the activity, with standard media controls, and
 * starts playback at once.
 */
package com.veldatix.screenrecord2.readfile.vlc;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.veldatix.screenrecord2.activity.BaseActivity;

/**
 * 播放 "url" 传入的视频
 */
public class VlcActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // Uri.parse takes both file and network URIs. A missing extra is null, and Uri.parse
        // throws on null.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
