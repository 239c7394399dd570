// Stand-in for the audio library's recorder: microphone to a 16-bit mono WAV file through AudioRecord.
package com.normeto.audiomixing;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.RandomAccessFile;

/**
 * Records 16 kHz 16-bit mono PCM on its own thread into a WAV file, whatever name the caller
 * gives it (e.g. temp.m4a). getCurAmplitude() is the largest sample of the last block read.
 */
public class FFRecorder {

    private static final int SAMPLE_RATE = 16000;

    /** The running recording, or null. Guarded by this. */
    private Session mSession;
    private volatile int mCurAmplitude;

    /** Starts recording into path. started runs on the recording thread once sound comes in. */
    public synchronized void startRecording(String path, Runnable started) {
        mSession = new Session(path, started);
        mSession.start();
    }

    public synchronized boolean isRecording() {
        return mSession != null;
    }

    /** Ends the recording, if any. stopped (may be null) runs on the recording thread once the file is complete. */
    public synchronized void stopRecording(Runnable stopped) {
        if (mSession != null) {
            mSession.mStopped = stopped;
            mSession.mStop = true;
            mSession = null;
        }
    }

    public int getCurAmplitude() {
        return mCurAmplitude;
    }

    private class Session extends Thread {
        private final String mPath;
        private final Runnable mStarted;
        private volatile Runnable mStopped;
        private volatile boolean mStop;

        Session(String path, Runnable started) {
            super("FFRecorder");
            mPath = path;
            mStarted = started;
        }

        @Override
        public void run() {
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            short[] samples = new short[SAMPLE_RATE / 10];
            byte[] bytes = new byte[samples.length * 2];
            long total = 0;
            try (RandomAccessFile out = new RandomAccessFile(mPath, "rw")) {
                out.setLength(0);
                out.write(FFAudioMixing.wavHeader(SAMPLE_RATE, 0));
                record.startRecording();
                long begin = System.currentTimeMillis();
                mStarted.run();
                while (!mStop) {
                    int n = record.read(samples, 0, samples.length);
                    if (n <= 0) {
                        break;
                    }
                    int max = 0;
                    for (int i = 0; i < n; i++) {
                        max = Math.max(max, Math.abs(samples[i]));
                        bytes[2 * i] = (byte) samples[i];
                        bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                    mCurAmplitude = max;
                    out.write(bytes, 0, n * 2);
                    total += n;
                    // read() blocks on a device; where it returns at once, this keeps to real time.
                    long ahead = total * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - begin);
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
                out.seek(0);
                out.write(FFAudioMixing.wavHeader(SAMPLE_RATE, (int) (total * 2)));
            } catch (Exception e) {
                // The file keeps what was written; the caller judges it by its length.
            } finally {
                record.release();
                mCurAmplitude = 0;
            }
            Runnable stopped;
            synchronized (FFRecorder.this) {
                if (mSession == this) {
                    mSession = null;
                }
                stopped = mStopped;
            }
            if (stopped != null) {
                stopped.run();
            }
        }
    }
}
