// Stand-in for the audio library's mixer: joins and mixes 16-bit PCM WAV files in plain Java.
package com.normeto.audiomixing;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Inputs must be 16-bit PCM WAV; stereo is folded to mono, and every input is taken to have the
 * sample rate of the first voice file (no resampling). The output is always a mono WAV file,
 * whatever its name (.mp3, .aac or none) says. Both methods return "ok" or the error text.
 */
public abstract class FFAudioMixing {

    /** One book to mix: the page recordings in order plus the music around and under them. */
    public static class RecordAudio {
        public final String[] recordAudios;
        public final String outFile;
        /** Played under the text pages, looped or cut to their length; "" for none. */
        public String bkgMusicFile = "";
        /** Played first, before the intro page; "" for none. */
        public String beginEffect = "";
        /** Played last, after the ending page; "" for none. */
        public String endEffect = "";
        /** Whether recordAudios[0] is the intro page (no background music under it). */
        public boolean haveIntroPage;
        /** Whether the last of recordAudios is the ending page (no background music under it). */
        public boolean haveEndingPage;
        /** Silence between two pieces, in seconds. */
        public double timeSpanSec;
        /** Background music gain, 0..1. */
        public float bkgVolume;

        public RecordAudio(String[] recordAudios, String outFile) {
            this.recordAudios = recordAudios;
            this.outFile = outFile;
        }
    }

    protected abstract void printMessage(String message);

    /** Joins the files in order with gapSec of silence between them into outPath. */
    public String concatAudios(String[] paths, double gapSec, String outPath) {
        try {
            Track track = null;
            for (String path : paths) {
                Pcm pcm = readWav(path);
                if (track == null) {
                    track = new Track(pcm.mRate, (int) (gapSec * pcm.mRate));
                }
                track.add(pcm.mData);
            }
            track.write(outPath);
            return "ok";
        } catch (Exception e) {
            printMessage("concatAudios: " + e);
            return e.toString();
        }
    }

    /**
     * Mixes in playing order: begin effect, intro page, text pages with the background music
     * under them, ending page, end effect; timeSpanSec of silence between any two of them.
     */
    public String startAudioMixing(RecordAudio audio) {
        try {
            int count = audio.recordAudios.length;
            Pcm[] pages = new Pcm[count];
            for (int i = 0; i < count; i++) {
                pages[i] = readWav(audio.recordAudios[i]);
            }
            Track track = new Track(pages[0].mRate, (int) (audio.timeSpanSec * pages[0].mRate));
            track.add(readMusic(audio.beginEffect));
            int first = audio.haveIntroPage ? 1 : 0;
            int last = audio.haveEndingPage && count > first ? count - 1 : count;
            for (int i = 0; i < first; i++) {
                track.add(pages[i].mData);
            }
            int bgmFrom = -1;
            for (int i = first; i < last; i++) {
                track.add(pages[i].mData);
                if (bgmFrom < 0) {
                    bgmFrom = track.mLength - pages[i].mData.length;
                }
            }
            short[] bgm = readMusic(audio.bkgMusicFile);
            if (bgm != null && bgm.length > 0 && bgmFrom >= 0) {
                for (int i = bgmFrom; i < track.mLength; i++) {
                    int v = track.mData[i] + Math.round(bgm[(i - bgmFrom) % bgm.length] * audio.bkgVolume);
                    track.mData[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                }
            }
            for (int i = last; i < count; i++) {
                track.add(pages[i].mData);
            }
            track.add(readMusic(audio.endEffect));
            track.write(audio.outFile);
            return "ok";
        } catch (Exception e) {
            printMessage("startAudioMixing: " + e);
            return e.toString();
        }
    }

    /** Music that is missing or not a readable WAV file is left out. */
    private short[] readMusic(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return readWav(path).mData;
        } catch (IOException e) {
            printMessage("music left out: " + e);
            return null;
        }
    }

    private static class Pcm {
        final int mRate;
        final short[] mData;

        Pcm(int rate, short[] data) {
            mRate = rate;
            mData = data;
        }
    }

    /** Mono samples growing at the end, with a gap of silence before each piece but the first. */
    private static class Track {
        final int mRate;
        final int mGap;
        short[] mData = new short[0];
        int mLength;

        Track(int rate, int gap) {
            mRate = rate;
            mGap = gap;
        }

        void add(short[] samples) {
            if (samples == null) {
                return;
            }
            int start = mLength == 0 ? 0 : mLength + mGap;
            mData = Arrays.copyOf(mData, Math.max(mData.length, start + samples.length));
            System.arraycopy(samples, 0, mData, start, samples.length);
            mLength = start + samples.length;
        }

        void write(String path) throws IOException {
            ByteBuffer out = ByteBuffer.allocate(44 + mLength * 2).order(ByteOrder.LITTLE_ENDIAN);
            out.put(wavHeader(mRate, mLength * 2));
            for (int i = 0; i < mLength; i++) {
                out.putShort(mData[i]);
            }
            try (FileOutputStream file = new FileOutputStream(path)) {
                file.write(out.array());
            }
        }
    }

    private static Pcm readWav(String path) throws IOException {
        byte[] bytes;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !"RIFF".equals(chunkId(bytes, 0)) || !"WAVE".equals(chunkId(bytes, 8))) {
            throw new IOException("not a WAV file: " + path);
        }
        int channels = 1;
        int rate = 16000;
        int bits = 16;
        for (int pos = 12; pos + 8 <= bytes.length; pos += 8 + in.getInt(pos + 4) + (in.getInt(pos + 4) & 1)) {
            String id = chunkId(bytes, pos);
            if (id.equals("fmt ")) {
                channels = in.getShort(pos + 10);
                rate = in.getInt(pos + 12);
                bits = in.getShort(pos + 22);
            } else if (id.equals("data")) {
                if (bits != 16) {
                    throw new IOException("not 16-bit PCM: " + path);
                }
                int frames = Math.min(in.getInt(pos + 4), bytes.length - pos - 8) / 2 / channels;
                short[] data = new short[frames];
                for (int i = 0; i < frames; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += in.getShort(pos + 8 + (i * channels + c) * 2);
                    }
                    data[i] = (short) (sum / channels);
                }
                return new Pcm(rate, data);
            }
        }
        throw new IOException("no data in " + path);
    }

    private static String chunkId(byte[] bytes, int pos) {
        return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file holding dataBytes of samples. */
    static byte[] wavHeader(int rate, int dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }
}
