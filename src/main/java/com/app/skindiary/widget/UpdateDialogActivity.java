/*
 * Shows an update dialog for the AppVersionBean passed in the "version" extra, with its update
 * notes and latest version. Tapping update downloads the APK through FileDownloader and reports
 * progress in a bar. On completion it launches the system package installer and closes; on error
 * it restores the button so the user can retry. When the update is forced the cancel button is
 * hidden. Back presses are ignored in every case, and leaving the screen clears FileDownloader's
 * task data.
 */
package com.app.skindiary.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.R;
import com.app.skindiary.bean.AppVersionBean;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.other.FileUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class UpdateDialogActivity extends Activity {

    private AppVersionBean mVersion;
    private Button mBtnUpdate;
    private Button mBtnCancel;
    private TextView mUpdateDesc;
    private TextView mTvLatestVersion;
    private ProgressBar mDownloadProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_update_dialog);

        // Without a version bean there is nothing to show, so the activity finishes immediately.
        mVersion = (AppVersionBean) getIntent().getSerializableExtra("version");
        // Touches outside the dialog window do not close it.
        setFinishOnTouchOutside(false);
        // The flag is saved before the null check, so it is recorded even when the activity closes
        // at once.
        SharedUtil.putBoolean("has_check_update_auto", getIntent().getBooleanExtra("has_check_update_auto", false));

        if (mVersion == null) {
            finish();
            return;
        }

        mBtnUpdate = findViewById(R.id.btn_update);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mUpdateDesc = findViewById(R.id.tv_update_info);

        // With cancel hidden and back ignored, a forced update leaves the user no way to dismiss
        // the dialog.
        if (mVersion.isForceUpdate()) {
            mBtnCancel.setVisibility(View.GONE);
        }

        mUpdateDesc.setText(mVersion.getUpdateInfo());

        mTvLatestVersion = findViewById(R.id.version);
        mTvLatestVersion.setText("最新版本：" + mVersion.getLatestVersion());

        mDownloadProgress = findViewById(R.id.progress_bar);

        mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops repeated taps from starting more downloads for the
                // same update.
                mBtnUpdate.setEnabled(false);
                mBtnUpdate.setTextColor(getResources().getColor(R.color.color_69));
                mBtnUpdate.setText("正在下载..");
                mDownloadProgress.setVisibility(View.VISIBLE);
                mDownloadProgress.setProgress(0);
                // The file name comes from the current time in milliseconds, so each download gets
                // a fresh file under the save path.
                FileDownloader.getImpl().create(mVersion.getDownloadUrl())
                        .setPath(Constant.APK_SAVE_PATH + "/" + System.currentTimeMillis() + ".apk")
                        .setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                // The fraction is computed in floating point to avoid integer
                                // division; for example, 512 of 2048 bytes gives 0.25, which sets
                                // the bar to 25.
                                float v = (float) (1.0 * soFarBytes / totalBytes);
                                mDownloadProgress.setProgress((int) (v * 100));
                            }

                            @Override
                            protected void blockComplete(BaseDownloadTask task) {
                            }

                            @Override
                            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                File apk = new File(task.getTargetFilePath());
                                // The installer is launched, and the dialog closed, only when the
                                // downloaded file is actually present.
                                if (apk.exists()) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The install intent runs in a new task, separate from this
                                    // dialog.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.setDataAndType(FileUtils.getUriForFile(apk), "application/vnd.android.package-archive");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } else {
                                        // Older versions accept a plain file URI built from the
                                        // absolute path.
                                        intent.setDataAndType(Uri.parse("file://" + apk.getAbsolutePath()), "application/vnd.android.package-archive");
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void error(BaseDownloadTask task, final Throwable ex) {
                                Toast.makeText(UpdateDialogActivity.this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                                // Re-enabling the button and hiding the bar return the dialog to
                                // its initial state so the user can try again.
                                mBtnUpdate.setEnabled(true);
                                mBtnUpdate.setTextColor(Color.parseColor("#00a0e9"));
                                mBtnUpdate.setText("立即更新");
                                mDownloadProgress.setVisibility(View.GONE);
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {
                            }
                        }).start();

            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Leaving the body empty stops the back key from closing the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears FileDownloader's stored task data whenever this screen is destroyed.
        FileDownloader.getImpl().clearAllTaskData();
    }
}
