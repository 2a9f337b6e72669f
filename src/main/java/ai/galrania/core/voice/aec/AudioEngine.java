/*
 * Records microphone audio into a static ring buffer of fixed-size 16 kHz PCM frames while a
 * companion thread plays silence, and lets callers consume, peek at, drop, re-read or rewind those
 * frames. start() allocates the buffer and starts the playback thread, which later starts the
 * record thread; stop() stops both and clears the buffer. The record thread fills the slot after
 * the last pending frame and then raises mCurCount, while readers advance mCurPos. All buffer
 * access locks on mData, so these methods must run between start() and stop(), because
 * synchronizing on a null mData throws.
 */
package ai.galrania.core.voice.aec;

import ai.galrania.aiCloudService.sdk.utils.WaveFileWriter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioEngine {
    private final static String TAG = "AudioEngine";

    private static boolean SAVE_WAVE = false;

    private final static boolean USE_LIST = false;

    public final static int RECORD_FRAME_NUM = 6;
    /**
     * One frame is 1920 bytes, which is 960 16-bit samples or 60 ms at 16 kHz.
     */
    public final static int RECORD_DATA_LEN = 320 * RECORD_FRAME_NUM;
    /**
     * Ring capacity in frames. The record thread keeps at most 699 frames pending, so one slot
     * always stays free.
     */
    public final static int RECORD_DATA_MAX_COUNT = 700;

    private static int RECORDER_SAMPLERATE = 44100;
    private final static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private final static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    protected static DummyAudioThread mThreadAudio = null;
    protected static RecordThread mThreadRecord = null;

    protected static List<byte[]> mLstData = null;
    protected static boolean mIsReady = false;

    protected static byte[][] mData = null;
    /**
     * Index of the oldest unconsumed frame. Frames behind it stay in the array until the record
     * thread overwrites them, which getLastConsumedData and restoreData rely on.
     */
    protected static int mCurPos = 0;
    /**
     * Number of pending frames, counted from mCurPos.
     */
    protected static int mCurCount = 0;

    protected static boolean USE_WAVE_FILE_AS_RECORDER = false;
    protected static boolean RECORDER_FAST = false;
    public static boolean RECORD_AUDIO_441 = true;

    protected static void printBufInfo(String fun) {
        // Logs only when the backlog exceeds 40 frames, which is more than 2.4 s of audio.
        if (mCurCount > 40)
            Log.d(TAG, fun + " printBufInfo: delayed " + mCurPos + " " + mCurCount);
    }

    protected static int getEnd() {
        // This is the slot the record thread fills next. For example, mCurPos 698 and mCurCount 5
        // give (703 % 700) = 3.
        int posEnd = (mCurPos + mCurCount) % RECORD_DATA_MAX_COUNT;
        return posEnd;
    }

    protected static int getStart() {
        return mCurPos;
    }

    public static void start() {

        if (mData == null) {
            mData = new byte[RECORD_DATA_MAX_COUNT][RECORD_DATA_LEN];
        }
        mCurPos = 0;
        mCurCount = 0;
        mIsReady = false;

        VolumeUtil.needNativeAec(true);
        mThreadRecord = new RecordThread();
        mThreadAudio = new DummyAudioThread();
        // the record thread is started by the audio thread
        mThreadAudio.start();
    }

    public static void stop() {
        // The audio thread, which starts the record thread, is stopped first; the record thread is
        // stopped before mData is cleared, because its loop locks on mData.
        if (mThreadAudio != null) {
            mThreadAudio.stopPlay();
            mThreadAudio = null;
        }
        if (mThreadRecord != null) {
            mThreadRecord.stopRecord();
            mThreadRecord = null;
        }
        mData = null;
        VolumeUtil.needNativeAec(false);
    }

    public static boolean isReady() {
        return mIsReady;
    }

    public static void clearData() {
        synchronized (mData) {
            // Drops every pending frame by moving mCurPos past it. The data stays in the array, so
            // restoreData can bring it back.
            mCurPos += mCurCount;
            if (mCurPos >= RECORD_DATA_MAX_COUNT)
                mCurPos -= RECORD_DATA_MAX_COUNT;
            mCurCount = 0;
        }
        printBufInfo("clearData");
    }

    public static byte[] peekRecordData() {
        byte[] ret = null;
        synchronized (mData) {
            if (mCurCount > 0) {
                // Returns the slot array itself without consuming it. Once the ring wraps, the
                // record thread will refill that same array.
                ret = mData[mCurPos];
            }
        }

        return ret;
    }

    public static byte[] getRecordData() {
        byte[] ret = null;
        int waitTime = 0;
        // Polls up to 50 times with 10 ms sleeps, about 500 ms in total, and returns null if no
        // frame arrives. An interrupt is ignored and polling continues.
        do {
            synchronized (mData) {
                if (mCurCount > 0) {
                    ret = mData[mCurPos];
                    mCurPos++;
                    mCurPos %= RECORD_DATA_MAX_COUNT;
                    mCurCount--;
                }
            }
            if (ret == null) {
                waitTime++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        } while (ret == null && waitTime < 50);
        if (ret == null) {
            Log.e(TAG, "audio data is not available in 500ms!");
        }

        printBufInfo("getRecordData");

        return ret;
    }

    public static List<byte[]> getCurRecordList() {
        // Consumes all pending frames in order. Returns an empty list when none are pending.
        List<byte[]> lstData = new ArrayList<>();
        synchronized (mData) {
            while (mCurCount > 0) {
                lstData.add(mData[mCurPos]);
                mCurPos ++;
                mCurPos %= RECORD_DATA_MAX_COUNT;
                mCurCount--;
            }
        }

        printBufInfo("getCurRecordList");

        return lstData;
    }

    /**
     * Finds the given array by reference among the slots and consumes it together with every frame
     * before it. Returns the number of frames removed, or 0 if no slot matched.
     */
    public static int removeData(byte[] data) {
        int removeCount = 0;
        synchronized (mData) {
            int i = 0, posEnd = getEnd();
            // If the pending range does not wrap, one scan of [mCurPos, posEnd) is enough.
            // Otherwise the tail up to 700 is scanned first, then the head up to posEnd.
            if (posEnd > mCurPos) {
                for (i = mCurPos; i< posEnd; ++i) {
                    if (data == mData[i]) {
                        removeCount = i - mCurPos + 1;
                        mCurPos = i;
                        break;
                    }
                }
            }
            else {
                for (i = mCurPos; i< RECORD_DATA_MAX_COUNT; ++i) {
                    if (data == mData[i]) {
                        removeCount = i - mCurPos + 1;
                        mCurPos = i;
                        break;
                    }
                }
                if (removeCount == 0) {
                    for (i = 0; i < posEnd; ++i) {
                        if (data == mData[i]) {
                            // Counts across the wrap. For example, mCurPos 698 and a match at 1
                            // give 700 - 698 + 1 + 1 = 4 frames: 698, 699, 0 and 1.
                            removeCount = RECORD_DATA_MAX_COUNT - mCurPos + i + 1;
                            mCurPos = i;
                            break;
                        }
                    }
                }
            }
            if (removeCount > 0) {
                mCurCount -= removeCount;
                // mCurPos points at the matched frame, so this step moves past it and consumes
                // that frame too.
                mCurPos = (mCurPos + 1) % RECORD_DATA_MAX_COUNT;
            }
        }

        printBufInfo("removeData");

        return removeCount;
    }

    public static byte[] getLastConsumedData(int len) {
        byte[] data = null;
        // Rounds len up to whole frames and copies the frames just before mCurPos, wrapping
        // backwards. For example, len 2000 gives (2000 + 1919) / 1920 = 2 frames, returned as a
        // new 3840-byte array.
        int count = (len + RECORD_DATA_LEN - 1) / RECORD_DATA_LEN;

        synchronized (mData) {
            data = new byte[RECORD_DATA_LEN * count];
            int pos = mCurPos - count;
            if (pos < 0) {
                pos += RECORD_DATA_MAX_COUNT;
            }
            for (int i = 0; i < count; ++i) {
                System.arraycopy(mData[(pos + i) % RECORD_DATA_MAX_COUNT],
                        0, data, i * RECORD_DATA_LEN, RECORD_DATA_LEN);
            }
        }
        return data;
    }

    public static byte[] getLastConsumedData(int len, int offset) {
        byte[] data = null;
        // Here offset rounds up to frames but len rounds down. For example, len 4000 and offset
        // 100 give count 2 and offCount 1, so copying starts 3 frames before mCurPos.
        int offCount = (offset + RECORD_DATA_LEN - 1) / RECORD_DATA_LEN;
        int count = len / RECORD_DATA_LEN;
        synchronized (mData) {
            data = new byte[RECORD_DATA_LEN * count];
            int pos = mCurPos - count - offCount;
            if (pos < 0) {
                pos += RECORD_DATA_MAX_COUNT;
            }
            for (int i = 0; i < count; ++i) {
                System.arraycopy(mData[(pos + i) % RECORD_DATA_MAX_COUNT],
                        0, data, i * RECORD_DATA_LEN, RECORD_DATA_LEN);
            }
        }
        return data;
    }

    public static int restoreData(int len) {
        // Moves mCurPos back by len rounded up to frames, so those consumed frames become pending
        // again. Returns the restored byte count, for example 100 gives 1 frame, which is 1920
        // bytes.
        int count = (len + RECORD_DATA_LEN - 1) / RECORD_DATA_LEN;
        synchronized (mData) {
            mCurPos -= count;
            mCurCount += count;
            if (mCurPos < 0) {
                mCurPos += RECORD_DATA_MAX_COUNT;
            }
        }
        printBufInfo("restoreData");

        return count*RECORD_DATA_LEN;
    }

    /**
     * Plays silence while recording; starts the record thread after a short warm-up.
     */
    protected static class DummyAudioThread extends Thread {
        /**
         * Volatile so the run loop sees a stop request made on another thread.
         */
        protected volatile boolean mStopPlay = false;
        protected MediaPlayer mMediaPlayer;

        public void stopPlay() {
            mStopPlay = true;

            // Waits at most 2 s for the thread to end and returns even if it has not finished.
            interrupt();
            try {
                join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            long totalLen = 0;
            int bufSize = 2048;
            // Never filled, so the track always plays zeros.
            short audioData[] = new short[bufSize];
            // Plays 44.1 kHz 16-bit stereo through the system stream with a 10240-byte buffer
            // (bufSize * 5).
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM,
                    44100,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize * 5,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();

            while (!mStopPlay) {
                audioTrack.write(audioData, 0, audioData.length);
                // Counts up to 20 writes. Each write is 1024 stereo frames, so the record thread
                // starts after about 0.46 s of silence.
                if (totalLen < 20)
                    totalLen++;
                if (totalLen == 20) {
                    mThreadRecord.start();
                    // Moving past 20 ensures the record thread is started only once.
                    totalLen ++;
                }
            }

            audioTrack.stop();
            audioTrack.release();
            super.run();
        }

        /**
         * Loops a WAV file from a fixed path. Failures are only printed, and mMediaPlayer may then
         * stay non-null in a partial state.
         */
        void startMediaPlay() {
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource("/sdcard/1.wav");
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void stopMediaPlay() {
            // Does nothing if no player was created; otherwise stops, releases and clears it.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    protected static class RecordThread extends Thread {
        protected volatile boolean mStopRecord = false;

        // resamples 44.1kHz 16-bit samples to 16kHz little-endian PCM by linear interpolation
        protected void convert441To16(short[] from, byte[] to) {
            // Takes 2.75625 input samples per output sample. For example, output 1 gives p =
            // 2.75625, m = 2, n = 3, and it interpolates 0.75625 of the way from from[2] to
            // from[3].
            double ratio = 44100.0f / 16000.0f;
            for (int i = 0; i < (to.length/2); ++i) {
                double p = i * ratio;
                int m = (int)p;
                double delta = p - m;
                int n = m;
                if (delta != 0)
                    n ++;
                // Clamps n so the last output samples never read past the input array.
                if (n >= (from.length - 1))
                    n = from.length - 1;
                short t = (short)(from[m] + (short)((from[n] - from[m]) * delta));
                // Writes the low byte first, which is little-endian.
                to[2*i] = (byte)(t & 0x0FF);
                to[2*i + 1] = (byte)((t >> 8) & 0xFF);
            }
        }

        public void stopRecord() {
            mStopRecord = true;
            interrupt();
            try {
                join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "RecordThread start");

            FileInputStream fIs = null;
            short[] buf441;
            if (RECORD_AUDIO_441) {
                // 1920 * 441 / 320 = 2646 input samples. At 2.75625 per output sample this yields
                // 960 samples, exactly one 1920-byte frame.
                buf441 = new short[(RECORD_DATA_LEN * 441) / (2 * 160)];
                // Sets the shared rate so the AudioRecord created below matches the chosen mode.
                RECORDER_SAMPLERATE = 44100;
            }
            else {
                buf441 = new short[(RECORD_DATA_LEN) / (2)];
                RECORDER_SAMPLERATE = 16000;
            }
            if (USE_WAVE_FILE_AS_RECORDER) {
                try {
                    fIs = new FileInputStream("/sdcard/simu.wav");
                    // skip the wave header
                    fIs.skip(44);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            int bufSize =
                    AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                            RECORDER_AUDIO_ENCODING);
            // Gives the recorder four times the minimum buffer size.
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE,
                    RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, bufSize * 4);

            int retry = 0;
            // Waits up to four 500 ms retries for initialization. If it still fails, the thread
            // ends without setting mIsReady, so isReady() stays false.
            while (recorder.getState() != AudioRecord.STATE_INITIALIZED && retry < 4) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry++;
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                return;
            }

            recorder.startRecording();

            WaveFileWriter fl = null;
            if (SAVE_WAVE) {
                fl = new WaveFileWriter();
                fl.createWavFile("rec001.wav", 16, 1);
            }

            do {
                byte[] buf = null;
                synchronized (mData) {
                    // Drops the oldest frame when 699 are pending, so the write slot never
                    // overlaps a pending frame.
                    if (mCurCount >= (mData.length - 1)) {
                        mCurPos = (mCurPos + 1) % RECORD_DATA_MAX_COUNT;
                        mCurCount--;
                    }
                    int posEnd = getEnd();
                    // The slot is filled outside the lock and becomes visible only when mCurCount
                    // rises below, so readers never see a half-written frame.
                    buf = mData[posEnd];
                }

                int readLen = 0;
                if (!RECORDER_FAST) {
                    if (RECORD_AUDIO_441) {
                        // Converts only a complete 2646-sample read. A short read leaves readLen
                        // at 0, so the frame is not published and the slot is reused.
                        if (recorder.read(buf441, 0, buf441.length ) == buf441.length) {
                            convert441To16(buf441, buf);
                            readLen = buf.length;
                        }
                    }
                    else {
                        // In 16 kHz mode the microphone fills the frame bytes directly.
                        readLen = recorder.read(buf, 0, buf.length );
                    }
                }
                // In simulation mode, file data replaces the frame after a full microphone read.
                // With RECORDER_FAST the microphone is skipped, and reading pauses 100 ms whenever
                // 20 frames are pending.
                if (USE_WAVE_FILE_AS_RECORDER && (readLen == buf.length || RECORDER_FAST)) {
                    readLen = 0;
                    if (RECORDER_FAST && mCurCount >= 20) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fIs != null) {
                        try {
                            readLen = fIs.read(buf);
                        } catch (IOException e) {
                            Log.i(TAG, "simu file is over!");
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, "simu file not exist!");
                    }

                    // A missing or exhausted file yields silent frames, so frames keep being
                    // published.
                    if (readLen <= 0) {
                        // use silence audio.
                        for (int i = 0; i < buf.length; ++i) {
                            buf[i] = 0;
                        }
                        readLen = buf.length;
                    }
                }

                // Only complete frames are published. The first one also sets mIsReady.
                if (readLen == buf.length) {
                    if (SAVE_WAVE) {
                        fl.write(buf);
                    }
                    synchronized (mData) {
                        mCurCount++;
                        mIsReady = true;
                    }
                }

                printBufInfo("RecordThread");
            } while (!mStopRecord);

            if (USE_WAVE_FILE_AS_RECORDER) {
                if (fIs != null) {
                    try {
                        fIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            recorder.stop();
            recorder.release();
            if (SAVE_WAVE) {
                fl.refreshWavHeader();
            }
        }
    }
}
