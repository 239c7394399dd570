/*
 * Uploads one or more local files to their URLs with HTTP PUT in an AsyncTask, then reports
 * progress and the outcome to an UploadResultCallBack on the main thread. doInBackground first
 * sums the sizes of all files, then uploads them one at a time through uploadFile. The request
 * body streams each file in reads of up to 4096 bytes and calls back after every read, so the
 * running total can be published. The first failed upload stops the rest, and its error text
 * becomes the result; null means every upload succeeded. Cancelling drops the callback, so no
 * later events reach it.
 */
package com.normeto.playbook.api;

import android.os.AsyncTask;
import android.util.Log;

import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadTask extends AsyncTask<IFile, Long, String> {
    private Logger logger = LoggerFactory.getLogger(UploadTask.class);
    /**
     * Byte totals across every file in this run. An AsyncTask instance runs only once, so they
     * start from zero.
     */
    private long totalSize;
    private long uploadedSize;

    private UploadResultCallBack mCallBack;

    public UploadTask(UploadResultCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(IFile... params) {
        // Keyed by URL, so two entries with the same URL keep only the last file while both sizes
        // still count. Example: files of 100 and 200 bytes sharing one URL give a totalSize of
        // 300, but only the 200-byte file is uploaded.
        Map<String, File> urlAndFile = new HashMap<>();

        for (IFile page : params) {
            File file = new File(page.getFile());
            String url = page.getUrl();
            urlAndFile.put(url, file);
            totalSize += file.length();
        }

        // HashMap order is unspecified, so files are not uploaded in the order they were passed.
        for (String url : urlAndFile.keySet()) {
            String result = uploadFile(logger, urlAndFile.get(url), url, new CallBack<Long>() {
                @Override
                public void doCallBack(Long writeCount) {
                    uploadedSize += writeCount;
                    publishProgress(totalSize, uploadedSize);
                }
            });
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public final static MediaType STREAM = MediaType.parse("application/octet-stream");
    /**
     * Returns null on success and the exception's stack trace text on failure. writeCallBack may
     * be null when the method is used outside a task.
     */
    public static String uploadFile(Logger logger, final File file, String urlStr, final CallBack<Long> writeCallBack) {
        String errorMessage = null;

        Request.Builder builder = HttpHelper.getRequestBuilder(urlStr, null);

        Request request = builder.put(new RequestBody() {
            @Override
            public MediaType contentType() {
                return STREAM;
            }

            @Override
            public long contentLength() throws IOException {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buffer = new Buffer();
                    long readCount;
                    // Each read moves up to 4096 bytes into the buffer, and writing that count to
                    // the sink drains it again, so the buffer does not grow.
                    while ((readCount = source.read(buffer, 4096)) != -1) {
                        sink.write(buffer, readCount);
                        if (writeCallBack != null) {
                            writeCallBack.doCallBack(readCount);
                        }
                    }
                } finally {
                    Util.closeQuietly(source);
                }
            }
        }).build();
        try {
            Response response = HttpHelper.executeRequestTimeOut(request, 60000);
            // Only status 200 counts as success. Any other code, including other 2xx codes,
            // becomes an IOException handled below.
            if (response.code() != 200) throw new IOException("Unexpected code " + response);
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("error = ", e);
            errorMessage = Log.getStackTraceString(e);
        }

        return errorMessage;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (mCallBack != null) {
            mCallBack.onUploading(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        // A cancelled task reports neither success nor failure.
        if (!isCancelled() && mCallBack != null) {
            if (error != null) {
                mCallBack.onFailure(error);
            } else {
                mCallBack.onSuccess();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing the callback also silences progress updates that were queued before the cancel.
        mCallBack = null;
        super.onCancelled();
    }

    public interface UploadResultCallBack {
        void onUploading(long totalSize, long uploadedSize);
        void onSuccess();
        void onFailure(String message);
    }
}
