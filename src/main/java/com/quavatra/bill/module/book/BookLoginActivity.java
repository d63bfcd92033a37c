/*
 * Offers to download an APK from a fixed address and opens the installer once the download
 * completes. A click builds a DownloadManager request with a new file name under a public
 * "/quavatra/" folder and enqueues it. It then registers a one-shot receiver that reacts only to
 * the completion broadcast for that download's id. onDownloadComplete checks the status and, on
 * success, rebuilds the saved path and passes it to installApk. installApk changes the file's
 * permissions, then starts the package installer with a FileProvider URI on Android 7.0 and later,
 * or a plain file URI before that.
 */
package com.quavatra.bill.module.book;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

import java.io.File;
import java.io.IOException;

public class BookLoginActivity extends BaseSwipeBackActivity {

    private Context context;

    private ImageView backImage;
    private Button downloadButton;

    private DownloadManager downloadManager;
    /**
     * Id of the most recent enqueue; onDownloadComplete queries the status by this field.
     */
    private long downloadId;
    private final String apkUrl = "https://wxz.myapp.com/16891/EF890E30BF1190B00845529EA38ACC7F"
            + ".apk?fsname=com.ushaqi.doukou_1.4.0_140.apk&hsr=4d5s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_login);
        initViews();
        initEmpty();
        bindListeners();
    }

    private void initViews() {
        downloadButton = (Button) findViewById(R.id.btnDownload);
        backImage = (ImageView) findViewById(R.id.imgBack);
    }

    private void initEmpty() {
    }

    private void bindListeners() {
        backImage.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        downloadButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The name is the current millisecond time plus ".apk", so every click writes a
                // separate file.
                final String fileName = System.currentTimeMillis() + ".apk";
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(apkUrl));
                request.setAllowedOverRoaming(false);

                // The MIME type comes from the extension that MimeTypeMap finds in the fixed URL.
                String mimeString = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apkUrl));
                request.setMimeType(mimeString);
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                // Saves into the "/quavatra/" folder of public external storage;
                // onDownloadComplete rebuilds this same path from fileName.
                request.setDestinationInExternalPublicDir(
                        "/quavatra/", fileName);
                downloadManager = (DownloadManager) context
                        .getSystemService(DOWNLOAD_SERVICE);
                downloadId = downloadManager.enqueue(request);
                // A final copy, so each receiver matches the id of its own request even if
                // downloadId changes later.
                final long enqueuedId = downloadId;
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Completion broadcasts for other downloads are skipped; -1 is the value
                        // used when the extra is missing.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueuedId) {
                            return;
                        }
                        // Unregisters before handling, so each receiver acts on only one
                        // completion.
                        BookLoginActivity.this.unregisterReceiver(this);
                        onDownloadComplete(fileName);
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        });
    }

    private void onDownloadComplete(String fileName) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // Only STATUS_SUCCESSFUL leads to an install; failed, paused, pending and running
        // downloads do nothing.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    break;
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    String dir;
                    //手机是否有sd卡
                    boolean isSdcardExist = Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED);
                    // With mounted external storage, the path matches the download destination.
                    // Otherwise a fixed fallback folder is used.
                    if (isSdcardExist) {
                        dir = Environment.getExternalStorageDirectory() + "/quavatra/";
                    } else {
                        dir = "/mnt/emmc/quavatra/";
                    }
                    File outputFile = new File(dir, fileName);
                    installApk(outputFile);
                    break;
            }
        }
    }


    protected void installApk(File file) {
        // Returns quietly when the file is not at the rebuilt path.
        if (!file.exists()) {
            return;
        }
        //文件权限问题
        grantExecutePermission(file.getPath());
        //安装应用
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //版本在7.0以上是不能直接通过uri访问的
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                Uri apkUri = FileProvider
                        .getUriForFile(context, AppConfig.packageName + ".fileprovider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
            }
            // Any failure while starting the installer is only printed.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 修改apk文件权限，否则安装包无法解析
     */
    public static void grantExecutePermission(String fileAbsolutePath) {
        // Starts a separate chmod 777 process on the path. exec returns without waiting for it,
        // and an IOException is only printed.
        String command = "chmod 777 " + fileAbsolutePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
