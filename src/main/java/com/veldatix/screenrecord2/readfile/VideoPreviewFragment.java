/*
 * Shows a frame of the local video named by the "path" argument in a plain ImageView, loaded by
 * Glide, with an error image on failure.
 */
package com.veldatix.screenrecord2.readfile;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.veldatix.screenrecord2.R;

import java.io.File;

/**
 * 预览 "path" 参数的视频画面
 */
public class VideoPreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        // With no arguments, getArguments() is null and this throws. Glide.with(this) ties the
        // load to this fragment's lifecycle.
        Glide.with(this).load(Uri.fromFile(new File(getArguments().getString("path"))))
                .error(R.drawable.image_error).into(imageView);
        return imageView;
    }
}
