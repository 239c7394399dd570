/*
 * Uploads the audio of changed record pages as a Runnable, and reports progress, success or
 * failure through abstract callbacks that a subclass supplies. run first picks one file per page
 * and adds up their sizes. It then asks the record API for upload addresses by file name and
 * uploads each file to the address at the same index. Every callback runs on whichever thread
 * executes run.
 */
package com.normeto.playbook.presenter;

import com.normeto.playbook.api.AudioRecordApi;
import com.normeto.playbook.api.UploadTask;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UploadPagesRunner implements Runnable {
    private static final boolean DEBUG = true;

    private Logger logger = LoggerFactory.getLogger(UploadPagesRunner.class);

    private Map<Integer, RecordPage> mChangedPages;
    private List<UploadPage> mUploadFiles;
    /**
     * Total bytes of all chosen files, summed before any upload starts; the denominator for
     * onUploading.
     */
    private long mTotalSize;
    /**
     * Grows by each byte count that UploadTask reports, so onUploading receives running totals.
     */
    private long mUploadedSize;
    private UserInfo mUserInfo;

    public UploadPagesRunner(Map<Integer, RecordPage> pages, UserInfo userInfo) {
        mChangedPages = pages;
        mUserInfo = userInfo;
        mUploadFiles = new ArrayList<>(pages.size());
    }

    @Override
    public void run() {
        for (int key : mChangedPages.keySet()) {
            RecordPage page = mChangedPages.get(key);
            int size = page.getRecordSize();
            // Pages with no recordings are skipped and are not uploaded.
            if (size > 0) {
                String mergePath = page.getMergeFile();
                String filePath;
                // A merged file is used only for a page with more than one recording; a single
                // recording, or a missing merge path, uploads the first item's own file.
                if (size > 1 && mergePath != null) {
                    filePath = mergePath;
                } else {
                    RecordItem item = page.getRecordItems().get(0);
                    filePath = item.getRecordPath();
                }

                File uploadFile = new File(filePath);
                // File.length is 0 for a missing file, so such a file adds nothing to the total.
                mTotalSize += uploadFile.length();
                UploadPage uploadPage = new UploadPage();
                uploadPage.uploadFile = uploadFile;
                uploadPage.page = page;
                mUploadFiles.add(uploadPage);
            }
        }

        try {
            ArrayList<String> sha1s = new ArrayList<>();
            for (int i = 0; i < mUploadFiles.size(); i++) {
                // The server receives file names, in the same order as mUploadFiles.
                sha1s.add(mUploadFiles.get(i).uploadFile.getName());
            }

            List<String> uploadUrls = AudioRecordApi.requestUpload(mUserInfo, sha1s);
            // Addresses pair with files by index, so a count mismatch goes through the catch to
            // onError before anything is uploaded.
            if (uploadUrls.size() != mUploadFiles.size()) {
                throw new IllegalArgumentException("the changed size is unEqual to the upload url size !");
            }

            for (int i = 0; i < mUploadFiles.size(); i++) {
                UploadPage uploadPage = mUploadFiles.get(i);
                if (DEBUG) {
                    logger.error("upload file = " + uploadPage.uploadFile.getName());
                }

                String error = UploadTask.uploadFile(logger, uploadPage.uploadFile, uploadUrls.get(i), new CallBack<Long>() {
                    @Override
                    public void doCallBack(Long uploadByte) {
                        mUploadedSize += uploadByte;
                        onUploading(mTotalSize, mUploadedSize);
                    }
                });

                // A non-null string from uploadFile means failure: the remaining files are
                // skipped, and files already sent stay uploaded.
                if (error != null) {
                    onError();
                    return;
                }
            }

            onSuccess();
        } catch (Exception e) {
            if (DEBUG) {
                logger.error("error = ", e);
            }
            onError();
        }
    }

    /**
     * Pairs a chosen upload file with the page it came from.
     */
    class UploadPage {
        File uploadFile;
        RecordPage page;
    }

    protected abstract void onUploading(long totalSize, long uploadedSize);

    protected abstract void onSuccess();

    protected abstract void onError();
}
