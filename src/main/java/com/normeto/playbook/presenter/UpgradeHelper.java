/*
 * Keeps the app up to date from downloaded packages. checkUpgrade first looks for a downloaded
 * package newer than the installed version and, if one exists, offers to install it. Otherwise,
 * and only on Wi-Fi, it asks the server for upgrade info and starts a background download of a
 * newer package into the upgrade directory. Nothing here reacts to the download finishing, so a
 * fresh package is offered only by a later checkUpgrade call. Package names carry their version
 * code, and that number is how the files are recognised later.
 */
package com.normeto.playbook.presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.BuildConfig;
import com.normeto.playbook.api.DownloadFile;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.UpgradeInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.NetWorkStateReceiver;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeHelper {
    private MainActivity mActivity;
    /**
     * The version code is the only run of digits in the name: version 57 is saved as
     * normeto_57.apk, and checkUpgradeFileExist reads 57 back with its digit pattern.
     */
    private static final String FILE_FORMAT = "normeto_%d.apk";
    private String mRootFileDir;

    public UpgradeHelper(MainActivity mainActivity) {
        mActivity = mainActivity;
        mRootFileDir = BookApplication.getInstance().getSDCardManager().getUpgradeFilePath();
    }

    public void checkUpgrade() {
        final File upgradeFile = checkUpgradeFileExist();
        if (upgradeFile != null) {
            DialogManager.showUpgradeDialog(mActivity, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    //执行动作
                    intent.setAction(Intent.ACTION_VIEW);
                    //执行的数据类型
                    intent.setDataAndType(Uri.fromFile(upgradeFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent, false);
                }
            });
        } else {
            // Off Wi-Fi, nothing is fetched; the check runs again on a later call.
            boolean isWIFI = NetWorkStateReceiver.isWIFIConnected(mActivity);
            if (isWIFI) {
                requestDownload();
            }
        }
    }

    private void requestDownload() {
        new AsyncTask<Void, Exception, UpgradeInfo>() {
            @Override
            protected UpgradeInfo doInBackground(Void... params) {
                try {
                    UpgradeInfo upgradeInfo = UserInfoApi.getUpgradeInfo();
                    // only versions newer than the installed one are downloaded
                    if (upgradeInfo != null && upgradeInfo.getVersionCode() > BuildConfig.VERSION_CODE) {
                        return upgradeInfo;
                    }
                } catch (Exception e) {
                    // Failures are logged and treated as "no upgrade", so onPostExecute does
                    // nothing.
                    mActivity.logger.error("requestDownload", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(UpgradeInfo upgradeInfo) {
                if (upgradeInfo != null) {
                    try {
                        // The directory has to exist before the download starts; a
                        // FileNotFoundException from making it skips the download.
                        BookApplication.getInstance().getSDCardManager().mkUpgradeDir();
                        File upgradeFile = new File(mRootFileDir, String.format(FILE_FORMAT, upgradeInfo.getVersionCode()));
                        DownloadFile downloadFile = new DownloadFile(upgradeFile.getAbsolutePath(), upgradeInfo.getDownloadPath());
                        DownloadTask downloadTask = new DownloadTask(null);
                        downloadTask.execute(downloadFile);
                    } catch (java.io.FileNotFoundException e) {
                        mActivity.logger.error("mkUpgradeDir", e);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns a package whose first run of digits is greater than the installed version code, and
     * deletes older or unnumbered .apk files as it scans. With installed version 56,
     * normeto_55.apk is deleted and normeto_57.apk is returned. If several are newer, the last one
     * listed wins, in listFiles order. Any exception, including a digit run too long for int, is
     * logged and gives null.
     */
    private File checkUpgradeFileExist() {
        File fileExist = null;
        Pattern pattern = Pattern.compile("\\d+");
        try {
            File root = new File(mRootFileDir);
            // listFiles returns null for a missing or unreadable directory, which yields no file.
            File[] files = root.listFiles();
            if (files != null && files.length >= 0) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (file.isFile() && fileName.endsWith(".apk")) {
                        Matcher matcher = pattern.matcher(fileName);
                        if (matcher.find()) {
                            String str = matcher.group();
                            int versionCode = Integer.parseInt(str);
                            // keep only packages newer than the installed version, delete the rest
                            if (versionCode > BuildConfig.VERSION_CODE) {
                                fileExist = file;
                            } else {
                                file.delete();
                            }
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            mActivity.logger.error("checkUpgradeFileExist", e);
            return null;
        }
        return fileExist;
    }
}
