/*
 * Stand-in for the Umeng share SDK (not served): share() hands the text and the link of the shared web page to the
 * system with an ACTION_SEND chooser, and reports to the listener (onStart, then onResult, or onError).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {
    private final Activity activity;
    private String text;
    private SHARE_MEDIA platform;
    private ShareContent content;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setShareContent(ShareContent content) {
        this.content = content;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        StringBuilder body = new StringBuilder(text);
        if (content != null && content.mMedia != null) {
            body.append('\n').append(content.mMedia.getTitle()).append('\n').append(content.mMedia.getDescription())
                    .append('\n').append(content.mMedia.toUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            activity.startActivity(Intent.createChooser(send, String.valueOf(platform)));
            listener.onResult(platform);
        } catch (RuntimeException e) {
            listener.onError(platform, e);
        }
    }
}
