/*
 * Downloads a batch of IFile entries one by one on the AsyncTask background thread. Each URL is
 * streamed through HttpHelper into a .tmp file beside the target, which is renamed into place when
 * the stream ends. Progress is published per chunk and reaches the callback's onLoading on the UI
 * thread. The first exception ends the batch and becomes the result passed to onPostExecute.
 * Cancelling clears the callback, so after a cancel no progress, success or failure is reported.
 */
package com.normeto.playbook.api;

import android.os.AsyncTask;

import com.normeto.playbook.util.HttpHelper;
import com.normeto.playbook.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTask extends AsyncTask<IFile, Long, Exception> {

    public interface DownLoadResultCallBack {
        void onFailure(Exception ex);

        void onSuccess();

        void onLoading(long total, long current, long totalCounts, long downloadedCounts);
    }

    private DownLoadResultCallBack mCallBack;
    private Logger logger = LoggerFactory.getLogger(DownloadTask.class);

    public DownloadTask(DownLoadResultCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Runs on the background thread after each file that was not cancelled, with its zero-based
     * index. It also runs when the server returned no body and nothing was written. It is empty
     * here, so subclasses can override it.
     */
    protected void onBackgroundFinishOne(IFile file, int index){

    }

    @Override
    protected Exception doInBackground(IFile... params) {
        if (params != null) {
            try {
                for (int i = 0; i < params.length; i++) {
                    IFile p = params[i];
                    downloadFile(p.getUrl(), p.getFile(), params.length, i);
                    // A cancel during the file leaves it unfinished and the rest untouched.
                    if (isCancelled()) break;
                    onBackgroundFinishOne(p, i);
                }
            } catch (Exception e) {
                return e;
            }
        }
        return null;
    }

    private void downloadFile(String url, String file, long totalCounts, long downloadedCount) throws Exception {
        InputStream input = null;
        OutputStream output = null;
        try {
            ResponseBody body = HttpHelper.getResponseBodyFromURL(url);
            // A null body is treated as done: no file is written and no error is raised.
            if (null == body) {
                return;
            }
            input = body.byteStream();

            // Data goes to path.tmp and only a complete stream is renamed to the real path. A read
            // cut short by an error or a cancel therefore never leaves a partial file under the
            // final name.
            String tmpFile = file+".tmp";
            output = new FileOutputStream(tmpFile);

            long fileLength = body.contentLength();
            long writtenSize = 0;
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                // Checked once per 4096-byte chunk; returning here skips the rename and leaves the
                // .tmp file in place.
                if (isCancelled()) {
                    input.close();
                    return;
                }
                writtenSize += count;
                // OkHttp reports -1 for an unknown length, and in that case no progress is
                // published.
                if (fileLength > 0)
                    publishProgress(fileLength, writtenSize, totalCounts, downloadedCount);
                output.write(data, 0, count);
            }

            File downloadedFile = new File(tmpFile);
            if(!downloadedFile.exists() || !downloadedFile.renameTo(new File(file))){
                throw new FileNotFoundException();
            }

        } finally {
            Utils.closeQuietly(output);
            Utils.closeQuietly(input);
        }
    }

    @Override
    protected final void onPostExecute(Exception result) {
        if (!isCancelled()) {
            if (null != mCallBack) {
                if (null == result) {
                    mCallBack.onSuccess();
                } else {
                    mCallBack.onFailure(result);
                }
            } else {
                if (null != result) {
                    logger.error("download task", result);
                }
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Long... values) {
        if (null != mCallBack) {
            // Values arrive as file length, bytes written, file count and the current file's
            // zero-based index.
            mCallBack.onLoading(values[0], values[1], values[2], values[3]);
        }
    }

    @Override
    protected void onCancelled() {
        mCallBack = null;
        super.onCancelled();
    }

}
