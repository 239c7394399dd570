/*
 * Produces one audio file for a recording page and reports its file name together with the page
 * index given at construction. A page with several recordings reuses its cached merged file if
 * that file still exists on disk. Otherwise the recordings are concatenated with FFAudioMixing. A
 * page with one recording reports that recording's own file, and a page with none reports a MERGE
 * error. Subclasses supply onSuccess and onError, which run on whichever thread runs run().
 */
package com.normeto.playbook.presenter;

import com.normeto.audiomixing.FFAudioMixing;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.data.IRecordDataManager;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.ui.fragment.RecordUploadFragment;
import com.normeto.playbook.util.Utils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PageMergeRunner implements Runnable {
    private RecordPage mRecordPage;
    private int index;
    private Logger logger = LoggerFactory.getLogger(PageMergeRunner.class);

    /**
     * When true, native memory usage is logged just before and just after the concatenation.
     */
    private static final boolean DEBUG = true;

    public PageMergeRunner(RecordPage page, int index) {
        mRecordPage = page;
        this.index = index;
    }

    @Override
    public void run() {
        int recordCount = mRecordPage.getRecordSize();
        File file = null;
        if (recordCount > 1) {
            String mergeFile = mRecordPage.getMergeFile();
            if (mergeFile != null) {
                file = new File(mergeFile);
                // The stored merge path can point to a file that has since been deleted; in that
                // case the page is merged again.
                if (!file.exists()) {
                    file = mergePage();
                }
            } else {
                file = mergePage();
            }
        } else if (recordCount == 1) {
            // A single recording needs no merge. Its path is used as is, without checking that the
            // file exists.
            RecordItem item = mRecordPage.getRecordItems().get(0);
            String filePath = item.getRecordPath();
            file = new File(filePath);
        }
        // file is null only when mergePage failed or the page has no recordings.
        if (file != null) {
            // Only the bare file name is passed on, not the full path.
            onSuccess(index, file.getName());
        } else {
            onError("On merge page fail", RecordUploadFragment.ErrorType.MERGE);
        }
    }

    protected abstract void onSuccess(int pageNum, String fileName);

    protected abstract void onError(String errorMessage, RecordUploadFragment.ErrorType
            errorType);

    private File mergePage() {
        FFAudioMixing ffAudioMixing = new FFAudioMixing() {
            @Override
            protected void printMessage(String message) {
				logger.error(message);
            }
        };

        IRecordDataManager dataManager = BookApplication.getInstance().getRecordManager();
        File localRecordPath = new File(dataManager.getLocalRecordPath());
        // The temporary name is the current milliseconds followed by the page hash as text. For
        // example, 1000 ms and hash 42 give "100042".
        String mergeFileName = "" + System.currentTimeMillis() + mRecordPage.hashCode();
        File mergedFile = new File(localRecordPath, mergeFileName);
        List<RecordItem> items = mRecordPage.getRecordItems();
        String[] itemPaths = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemPaths[i] = items.get(i).getRecordPath();
        }
        String outPath = mergedFile.getAbsolutePath();
        if (DEBUG) {
            Utils.printNativeMemory(logger, true);
        }
        // The returned string is only logged. Success is judged afterwards by whether the output
        // file exists.
        String result = ffAudioMixing.concatAudios(itemPaths, 0.4, outPath);
        if (DEBUG) {
            Utils.printNativeMemory(logger, false);
        }
        logger.error(result + " items size = " + items.size() + " pageIndex = " + index);
        if (mergedFile.exists()) {
            // The merged file is renamed to the SHA-1 of its content in the same folder, so
            // identical audio gets the same name.
            String sha = Utils.createSHA1(mergedFile);
            File newMergedFile = new File(localRecordPath, sha);
            boolean success = mergedFile.renameTo(newMergedFile);
            if (success) {
                // Storing the renamed path lets the next run() reuse this file instead of merging
                // again. If the rename fails, null is returned and a merge error is reported.
                mRecordPage.setMergeFile(newMergedFile.getAbsolutePath());
                return newMergedFile;
            }
        }
        return null;
    }
}
