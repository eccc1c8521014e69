/*
 * Lists the device's video and audio files from the MediaStore and lets the user delete them.
 * onCreate binds the views and starts MyAsyncTask. The task shows the loading dialog, queries
 * video rows and then audio rows on a background thread, keeps only entries whose path is an
 * existing regular file, and gives the combined list to FileAdapter for the ListView. It reaches
 * the activity only through a WeakReference that it checks at every stage, so a destroyed activity
 * is skipped rather than touched. Confirming a delete on a row removes the file from disk and the
 * entry from the adapter's list.
 */
package com.veldatix.screenrecord2.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.util.AbFileUtil;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.utils.LoadingDialog;
import com.veldatix.screenrecord2.utils.PopuWindowUtil;
import com.veldatix.screenrecord2.utils.ScreenUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @TODO 文件选择
 */
public class FileChooseActivity extends BaseActivity {
    private ImageView ivBack;//返回
    private TextView tvTitle;//标题
    private LinearLayout ll_all;//全部按钮
    private ListView listview;
    private Context mContext;
    /**
     * Shared with MyAsyncTask, which shows it before querying and dismisses it once results
     * arrive.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filechoose_activity);
        mContext = this;

        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_filetitle);
        ll_all = (LinearLayout) findViewById(R.id.ll_all);
        listview = (ListView) findViewById(R.id.dirchoose_listview_body);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog has to exist before execute(), because onPreExecute runs on this thread
        // inside execute() and uses loadingDialog straight away.
        loadingDialog = new LoadingDialog();
        new MyAsyncTask(this).execute();

    }


    /**
     * A static nested class holds no hidden reference to the activity, which is why the activity
     * is reached through the WeakReference. MediaInfo and FileAdapter are inner classes of this
     * task, so their instances are created inside it.
     */
    static class MyAsyncTask extends AsyncTask<Void, Void, List<MyAsyncTask.MediaInfo>> {
        private boolean tag = true;
        WeakReference<FileChooseActivity> fileChooseActivityWeakReference;
        public MyAsyncTask(FileChooseActivity  fileChooseActivity){
            fileChooseActivityWeakReference = new WeakReference<>(fileChooseActivity);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown with the arguments true and false. If external storage is not
            // mounted, a toast says so and tag is set to false.
            if(fileChooseActivityWeakReference.get()!=null){
                fileChooseActivityWeakReference.get().loadingDialog.show(fileChooseActivityWeakReference.get(), true, false);
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(fileChooseActivityWeakReference.get(), "暂无外部存储", Toast.LENGTH_SHORT).show();
                    tag = false;
                }
            }
        }

        @Override
        protected List<MediaInfo> doInBackground(Void... voids) {
            //从媒体库获取视频和音频文件
            if(fileChooseActivityWeakReference.get()!=null){
                FileChooseActivity fileChooseActivity = fileChooseActivityWeakReference.get();

                List<MediaInfo> videoFiles = new ArrayList<>();
                // Columns for the per-video thumbnail lookup: the thumbnail file path and the id
                // of the video it belongs to.
                String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
                String[] mediaColumns = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE,MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE  };
                String sort = MediaStore.Video.Media.DISPLAY_NAME;
                // The query orders rows by display name. The list is later sorted by size, and
                // because Collections.sort is stable, files of equal size keep this name order.
                Cursor cursor =fileChooseActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null, sort);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            MediaInfo media = new MediaInfo();
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            // One extra query per video returns the thumbnail rows whose VIDEO_ID
                            // equals this video's _ID. The first row's DATA becomes thumbPath;
                            // with no row, thumbPath stays null.
                            Cursor thumbCursor = fileChooseActivity.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id , null, null);
                            if (thumbCursor.moveToFirst()) {
                                media.setThumbPath(thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
                            }
                            thumbCursor.close();
                            media.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                            media.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                            media.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                            media.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
                            media.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                            media.setVideo(true);
                            // MediaStore rows whose file is missing or is not a regular file are
                            // dropped, so stale index entries are not listed.
                            File file =new File(media.getPath());
                            if(file !=null &&file.exists()&&file.isFile()){
                                videoFiles.add(media);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // Sorts largest first: with sizes 5 MB and 20 MB, Long.compare(20 MB, 5 MB) is
                    // positive, so the 20 MB file goes ahead.
                    Collections.sort(videoFiles, new Comparator<MediaInfo>() {
                        @Override
                        public int compare(MediaInfo o1, MediaInfo o2) {
                            return Long.compare(o2.getSize(), o1.getSize());
                        }
                    });

                }
                // The audio pass reads the same fields as the video pass but does no thumbnail
                // lookup, and it marks each entry as not a video.
                List<MediaInfo> audioFiles = new ArrayList<>();
                String[] audio_projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.MIME_TYPE,
                };
                String audio_sort = MediaStore.Audio.Media.DISPLAY_NAME;
                Cursor audio_cursor = fileChooseActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio_projection, null, null, audio_sort);
                if(audio_cursor != null){
                    if(audio_cursor != null){
                        if (audio_cursor.moveToFirst()) {
                            do {
                                MediaInfo media = new MediaInfo();
                                media.setPath(audio_cursor.getString(audio_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                                media.setTitle(audio_cursor.getString(audio_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                                media.setDisplayName(audio_cursor.getString(audio_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                                media.setMimeType(audio_cursor.getString(audio_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
                                media.setSize(audio_cursor.getLong(audio_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                                media.setVideo(false);
                                File file =new File(media.getPath());
                                if(file !=null &&file.exists()&&file.isFile()){
                                    audioFiles.add(media);
                                }
                            } while (audio_cursor.moveToNext());
                        }
                        audio_cursor.close();
                        Collections.sort(audioFiles, new Comparator<MediaInfo>() {
                            @Override
                            public int compare(MediaInfo o1, MediaInfo o2) {
                                return Long.compare(o2.getSize(), o1.getSize());
                            }
                        });
                    }
                }
                // All videos come first and then all audio, each group sorted largest first. If
                // both queries find nothing the result is an empty list; null is returned only
                // when the activity has already been collected.
                List<MediaInfo> mediaInfos = new ArrayList<>();
                mediaInfos.addAll(videoFiles);
                mediaInfos.addAll(audioFiles);
                return mediaInfos;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MediaInfo> mediaInfos) {
            super.onPostExecute(mediaInfos);
            if(fileChooseActivityWeakReference.get()!=null){
                FileChooseActivity fileChooseActivity = fileChooseActivityWeakReference.get();
                fileChooseActivity.loadingDialog.dismiss();
                // A null or empty result shows a toast and sets no adapter, so the list stays
                // blank.
                if (mediaInfos == null || mediaInfos.size() == 0) {
                    Toast.makeText(fileChooseActivity.getApplicationContext(), "没有文件，请前往文件管理器删除其他文件!", Toast.LENGTH_SHORT).show();
                } else {
                    FileAdapter fileAdapter = new FileAdapter(fileChooseActivity, mediaInfos);
                    fileChooseActivity.listview.setAdapter(fileAdapter);
                }

            }
        }
        /**
         * Holder for one media row, filled from cursor columns in doInBackground. thumbPath is set
         * only for videos that have a thumbnail row, and isVideo tells the two kinds apart.
         */
        class MediaInfo {
            String thumbPath;
            String path;
            String title;
            String displayName;
            String mimeType;
            long size;
            boolean isVideo;

            public String getThumbPath() {
                return thumbPath;
            }

            public String getPath() {
                return path;
            }

            public String getTitle() {
                return title;
            }

            public String getDisplayName() {
                return displayName;
            }

            public String getMimeType() {
                return mimeType;
            }

            public long getSize() {
                return size;
            }

            public void setThumbPath(String thumbPath) {
                this.thumbPath = thumbPath;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }

            public void setMimeType(String mimeType) {
                this.mimeType = mimeType;
            }

            public void setSize(long size) {
                this.size = size;
            }

            public boolean isVideo() {
                return isVideo;
            }

            public void setVideo(boolean video) {
                isVideo = video;
            }
        }
        /**
         * Adapter over the list built by the task. It keeps that same list object, so removing an
         * entry in the delete callback changes what getCount and getItem return.
         */
        class FileAdapter extends BaseAdapter {
            private Activity mContext;
            private List<MediaInfo> mMediaInfos;

            public FileAdapter(Activity context, List<MediaInfo> videos) {
                mContext = context;
                mMediaInfos = videos;
            }

            @Override
            public int getCount() {
                return mMediaInfos.size();
            }

            @Override
            public Object getItem(int position) {
                return mMediaInfos.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position is used as the id, so ids move when an earlier entry is deleted.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Reuses a recycled row view when one is given; its child views are looked up
                // again on every call.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext)
                            .inflate(R.layout.layout_filechoose_item, parent, false);
                }
                final MediaInfo mediaInfo = (MediaInfo) mMediaInfos.get(position);
                ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                TextView tv_fileName = (TextView) convertView.findViewById(R.id.tv_fileName);
                ImageView iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
                TextView tv_fileSize = (TextView) convertView.findViewById(R.id.tv_fileSize);
                // Either kind loads the file's Uri through Glide into an 80dp square converted to
                // pixels, and shows image_error when the file cannot be decoded.
                if (mediaInfo.isVideo) {
                    Glide.with(mContext).load(Uri.fromFile(new File(mediaInfo.getPath()))).error(R.drawable.image_error)
                            .override(ScreenUtil.dip2px(80.0F), ScreenUtil.dip2px(80.0F))
                            .into(iv_icon);
                } else {
                    Glide.with(mContext).load(Uri.fromFile(new File(mediaInfo.getPath()))).error(R.drawable.image_error)
                            .override(ScreenUtil.dip2px(80.0F), ScreenUtil.dip2px(80.0F))
                            .into(iv_icon);
                }
                tv_fileName.setText(mediaInfo.getDisplayName());
                // Formatter.formatFileSize turns the byte count into a short size string with a
                // unit, using the device's own formatting rules.
                tv_fileSize.setText(Formatter.formatFileSize(mContext, Long.valueOf(mediaInfo.getSize())));
                // A new listener is set on every bind and captures this position's mediaInfo, so a
                // recycled row always deletes the item it currently shows.
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //弹出是否删除
                        PopuWindowUtil.showDeleteFileWindow(mContext, parent, "确定删除?", new PopuWindowUtil.TipsCallBack() {
                            @Override
                            public void clickYes() {
                                //删除文件
                                if (AbFileUtil.deleteFile(new File(mediaInfo.getPath()))) {
                                    mMediaInfos.remove(mediaInfo);
                                    notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void clickNo() {
                            }
                        });
                    }
                });
                return convertView;
            }
        }
    }
}
