/*
 * Feeds 16 kHz 16-bit mono PCM to a shared GalraniaSpeechRecognizer and hands back its result.
 * getInstance keeps one object. initViaSpeechRecognizer must run before setAuthorization,
 * setInputType, start, stop and cancel, which use the recognizer it builds. create must run before
 * the microphone path, which sizes its buffer from mBufSize. Each getStringFromVoice variant
 * clears mStop, starts the recognizer and sends chunks until a forwarded callback, stop or cancel
 * sets mStop. The callbacks also store mResult, which the blocking variants return, and toggle
 * mIsWriteToFile, which limits the optional wav copy of microphone audio to detected speech.
 */
package ai.galrania.aiCloudService.sdk.speech;

import ai.galrania.aiCloudService.SpeechRecognition.IGalraniaSpeechRecognizerListener;
import ai.galrania.aiCloudService.SpeechRecognition.GalraniaSpeechRecognizer;
import ai.galrania.aiCloudService.sdk.utils.WaveFileWriter;
import ai.galrania.core.voice.aec.AudioEngine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Singleton that feeds 16 kHz 16-bit mono audio from the microphone, buffered chunks or a wav file
 * to GalraniaSpeechRecognizer. Listener callbacks set mStop to end the sending loops.
 */
public class GalraniaRecognizer {
    private static final String TAG = "SpeechRecognizer";
    /******************************/
    /*        Feature Flags       */
    /******************************/

    public static boolean SAVE_SPEECH = false;
    public static boolean DEBUG_SPEECH = false;
    /**
     * 是否将non-reco(识别没有结果的数据)音频文件保存至服务器
     */
    public static boolean SAVE_NOT_RECOG_FILE_TO_SERVER = false;
    protected boolean mIsLogined = false;
    protected int ISR_EP_LOOKING_FOR_SPEECH = 0;
    protected int ISR_EP_IN_SPEECH = 1;
    protected int ISR_EP_AFTER_SPEECH = 3;
    protected int ISR_EP_TIMEOUT = 4;
    protected int ISR_EP_ERROR = 5;
    protected int ISR_EP_MAX_SPEECH = 6;
    protected int ISR_REC_STATUS_SUCCESS = 0;
    protected int ISR_REC_STATUS_NO_MATCH = 1;
    protected int ISR_REC_STATUS_INCOMPLETE = 2;
    protected int ISR_REC_STATUS_NON_SPEECH_DETECTED = 3;
    protected int ISR_REC_STATUS_SPEECH_DETECTED = 4;
    protected int ISR_REC_STATUS_SPEECH_COMPLETE = 5;
    protected int ISR_REC_STATUS_MAX_CPU_TIME = 6;
    protected int ISR_REC_STATUS_MAX_SPEECH = 7;
    protected int ISR_REC_STATUS_STOPPED = 8;
    protected int ISR_REC_STATUS_REJECTED = 9;
    protected int ISR_REC_STATUS_NO_SPEECH_FOUND = 10;
    protected int ISR_AUDIO_SAMPLE_FIRST = 1;
    protected int ISR_AUDIO_SAMPLE_CONTINUE = 2;
    protected int ISR_AUDIO_SAMPLE_LAST = 4;
    /**
     * Reported through onError when the microphone thread catches any exception, including one
     * thrown while the AudioRecord is built.
     */
    public static final int ERR_MIC_CREATE = 10001;
    /**
     * At 16000 samples per second and 2 bytes per mono sample, audio runs at 32000 bytes per
     * second: 3840 bytes are 120 ms and 64000 bytes are 2 s.
     */
    private static final int RECORDER_SAMPLERATE = 16000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;//each sample is 2 bytes(16bit)
    protected String mSessionId;
    private static int STATE_FREE = 1;
    private static int STATE_RECORDING = 2;
    /**
     * Static and replaced on every getInstance call; the recognizer built by
     * initViaSpeechRecognizer takes whichever context is current then.
     */
    private static Context mContext;
    /**
     * Created lazily on the first getInstance call; later calls return the same object whatever
     * context they pass.
     */
    private static GalraniaRecognizer mInstance;
    private IRecognizeListener mListener;
    /**
     * Volatile because callbacks and stop/cancel write it on other threads while the sending loops
     * poll it.
     */
    protected volatile boolean mStop = false;
    /**
     * Static running ceiling for getNormalizaVolume: it starts at 10000, only grows and is capped
     * at 32767.
     */
    private static int nowVolumeMax = 10000;
    /**
     * Normalized volumes fall in 0..VOLUME_LEVEL, since the formula scales by VOLUME_LEVEL + 1 and
     * truncates.
     */
    public static final int VOLUME_LEVEL = 12;
    protected byte[] mSilenceData = new byte[1920];
    protected int mCurVol = 0;
    /**
     * Static; all three getStringFromVoice paths do nothing while it is false, and create sets it
     * back to true.
     */
    private static boolean mViaRecognizer = true;
    private GalraniaSpeechRecognizer mGalraniaSpeechRecognizer;
    protected Thread mRecordingThread;
    protected AudioRecord mRecorder;
    /**
     * Stays 0 until create stores the platform minimum, which getMinBufferSize returns as a
     * negative code when the format is unsupported.
     */
    protected int mBufSize;
    /**
     * Static gate for the microphone wav copy: true from onBeginningOfSpeech until onEndOfSpeech
     * or onResults.
     */
    private static boolean mIsWriteToFile = false;
    /**
     * Null until a callback writes it; onBeginningOfSpeech and onError set "", onResults sets the
     * text.
     */
    private String mResult = null;

    static {
        // A library that fails to load is only printed, so the class still loads.
        try {
            System.loadLibrary("olamsc");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        try {
            System.loadLibrary("speex");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private GalraniaRecognizer(Context context) {
        mContext = context;
    }

    /**
     * The context is replaced even when the instance already exists.
     */
    public static GalraniaRecognizer getInstance(Context context) {
        mContext = context;
        if (mInstance == null) {
            mInstance = new GalraniaRecognizer(context);
        }
        return mInstance;
    }

    /**
     * This class calls onVolumeUpdate, onError, onEndOfSpeech, onCancel, onBeginningOfSpeech and
     * onResults.
     */
    public interface IRecognizeListener {
        public void onSystemReady();

        public void onVDStart();

        public void onVDEnd();

        public void onError(int errorCode);

        public void onEndOfSpeech();

        public void onBeginningOfSpeech();

        public void onParticalResult(String result);

        public void onResults(String result);

        public void onCancel();

        public void onVolumeUpdate(int volume);
    }

    /**
     * Set this before recognition starts: the forwarding callbacks call mListener without a null
     * check.
     */
    public void setListener(IRecognizeListener lis) {
        mListener = lis;
    }

    // 以下设置Authorization相关值
    public void setAuthorization(String appKey, String api, String secret, String cusId, String seq) {
        // Unlike setLocalization, this has no null check, so initViaSpeechRecognizer must come
        // first.
        mGalraniaSpeechRecognizer.setAuthorization(appKey, api, secret, cusId, seq);
    }

    // 设置语音识别数据待识别的语言类型
    public void setLocalization(int defLangValue) {
        // Before initViaSpeechRecognizer the value is silently dropped.
        if (mGalraniaSpeechRecognizer != null) {
            mGalraniaSpeechRecognizer.setLocalization(defLangValue);
        }
    }

    public void initViaSpeechRecognizer() {
        // Each call builds a new recognizer and drops the previous one along with its settings.
        mGalraniaSpeechRecognizer = new GalraniaSpeechRecognizer(mContext);
        mGalraniaSpeechRecognizer.setListener(new IGalraniaSpeechRecognizerListener() {

            @Override
            public void onUpdateVolume(int volume) {
                // The raw volume is forwarded unchanged; getNormalizaVolume is not applied here.
                mListener.onVolumeUpdate(volume);
            }

            @Override
            public void onError(int errorCode) {
                // Clearing mResult first makes a waiting blocking call return "" for an error.
                mResult = "";
                mListener.onError(errorCode);
                Log.i("ppp", "onError() " + errorCode);
                mStop = true;
            }

            @Override
            public void onEndOfSpeech() {
                mListener.onEndOfSpeech();
                // Ends the wav copy but leaves mStop alone, so audio keeps flowing until a result
                // or error arrives.
                mIsWriteToFile = false;
                Log.i("ppp", "onEndOfSpeech() ");
            }

            @Override
            public void onCancel() {
                mStop = true;
                mListener.onCancel();
                Log.i("ppp", "onCancel() ");
            }

            @Override
            public void onBeginningOfSpeech() {
                mListener.onBeginningOfSpeech();
                // Starts the wav copy and clears any result left from an earlier session.
                mIsWriteToFile = true;
                mResult = "";
                Log.i("ppp", "onBeginningOfSpeech() ");
            }

            @Override
            public void onResults(String result) {
                // mResult is written before the volatile mStop, so a loop that sees mStop true
                // also sees this result.
                mResult = result;
                mListener.onResults(result);
                mIsWriteToFile = false;
                Log.i("ppp", "onResults() result = " + result);
                mStop = true;
            }
        });
    }

    /**
     * 设置说话结束后VAD tail时间，仅当值大于0时生效
     */
    public void setVADTailTimeout(int vadTailVal) {
        // Zero or negative values are ignored and the recognizer keeps its own setting.
        if (vadTailVal > 0) {
            mGalraniaSpeechRecognizer.setVadTellTime(vadTailVal);
        }
    }


    /**
     * 设置传送语音数据的编码方式
     *
     * @param type 编码方式
     */
    public void setInputType(int type) {
        mGalraniaSpeechRecognizer.setInputType(type);
    }

    public void startViaSpeech(boolean value) {
        // Every getStringFromVoice path passes false.
        mGalraniaSpeechRecognizer.start(value);
    }

    public void stopViaSpeech() {
        mGalraniaSpeechRecognizer.stop();
    }

    /**
     * 初始化录音参数
     *
     * @return 总是返回true
     */
    public boolean create() {
        // Re-enables the recognizer paths and records the minimum recorder buffer that the
        // microphone thread scales up.
        mViaRecognizer = true;
        mBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        return true;
    }

    public boolean isIsLogined() {
        return mIsLogined;
    }

    /**
     * 不使用的时候，要释放资源
     */
    public void destroy() {
        // Only the recorder is released; the recognizer object is kept.
        releaseAudioRecord();

        mIsLogined = false;
    }


    /**
     * 取消语音识别
     */
    public void cancel() {
        // mStop is set before the recognizer is told, so the sending loops end even if no onCancel
        // arrives.
        mStop = true;
        mGalraniaSpeechRecognizer.cancel();
    }

    /**
     * 停止语音识别
     */
    public void stop() {
        // As with cancel, the loops end at once; the recognizer may still deliver a final callback
        // afterwards.
        mStop = true;
        mGalraniaSpeechRecognizer.stop();
    }

    /**
     * 设置对应识别数据是否是唤醒数据，true代表是唤醒，false代表非唤醒
     *
     * @param iswake true代表是唤醒，false代表非唤醒
     */
    public void setWakeUpMode(boolean iswake) {
        mIsWakeUpMode = iswake;
    }

    private static boolean mIsWakeUpMode = false;


    // Volume Normalization Functions: Start

    /**
     * 取得原始音量
     *
     * @param data 44字节以后的wav的数据
     */
    private int getVoiceVolume(byte[] data) {
        // Reads little-endian 16-bit samples two bytes at a time and expects an even length.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int v = 0;
        for (int i = 0; i < data.length; i += 2) {
            // Only a sample above the current v replaces it, so the result is the largest positive
            // sample, or 0 when none is positive.
            if (byteBuffer.getShort(i) > v) {
                v = Math.abs(byteBuffer.getShort(i));
            }
        }

        return v;
    }

    /**
     * 标准化音量，取得语音UI界面能正确画出模拟的音波
     *
     * @param volume 一次收到录音资料的最大音量
     */
    private int getNormalizaVolume(int volume) {
        int MIN_VOLUME = 1;
        int MAX_VOLUME = 32767;

        // The ceiling grows to 1.5 times a louder input: 20000 lifts it to 30000, and 25000 gives
        // 37500, which the next check caps at 32767.
        if (volume > nowVolumeMax) {
            nowVolumeMax = (int) (volume * 1.5);
        }
        if (nowVolumeMax > MAX_VOLUME) {
            nowVolumeMax = MAX_VOLUME;
        }

        // Clamps the volume into 0..nowVolumeMax-1.
        int v = volume - MIN_VOLUME;
        if (v < 0) {
            v = 0;
        } else if (v > nowVolumeMax - MIN_VOLUME) {
            v = nowVolumeMax - MIN_VOLUME;
        }

        // With a ceiling of 10000, volume 5001 gives v=5000 and 5000/10000*13 = 6.5, truncated to
        // 6; the top value 9999 gives 12.99, so 12.
        int normalizaVolume = (int) ((float) v / (nowVolumeMax - MIN_VOLUME + 1) * (VOLUME_LEVEL + 1));

        return normalizaVolume;
    }

    // Volume Normalization Functions: End

    protected String getDateTime() {
        String dateTime = "";
        Date d = new Date();
        // Millisecond timestamp that sorts in time order, used in saved file names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        dateTime = sdf.format(d);

        return dateTime;
    }

    protected String getFileNameFromResult(String result) {
        String newName = result;
        // Result must be non-null; a 45-character result keeps its first 30 characters.
        if (result.length() > 30) {
            newName = result.substring(0, 30);
        } else {
            newName = result;
        }
        // ':' becomes 'M' and '/' becomes 'X', so the text cannot add a directory level to the
        // file name.
        newName = newName.replace(':', 'M');
        newName = newName.replace('/', 'X');

        return newName;
    }

    protected void deleteFile(String fileName) {
        File fl = new File(fileName);
        // The boolean from delete is ignored, so a missing file goes unreported.
        fl.delete();
    }

    protected void saveDebugErr(int[] lstErr, String fileName) {
        try {
            // The waves directory must already exist under external storage; otherwise
            // FileNotFoundException is printed and nothing is written.
            String outPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!outPath.endsWith("/")) {
                outPath += "/";
            }

            outPath += "waves/err" + getDateTime() + ".txt";
            DataOutputStream dOs = new DataOutputStream(new FileOutputStream(outPath));
            try {
                // writeUTF adds a two-byte length before the name, so the file mixes binary and
                // text before the space-separated codes.
                dOs.writeUTF(fileName);
                for (int i = 0; i < lstErr.length; i++) {
                    dOs.write((" " + lstErr[i]).getBytes());
                }
                dOs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 返回最近一次的音量
     *
     * @return 当前音量 （0~VOLUME_LEVEL）
     */
    public int getLastVolume() {
        return mCurVol;
    }

    private void releaseAudioRecord() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Cleared even when stop throws, so a second release does nothing.
            mRecorder = null;
        }
    }

    /**
     * Blocks until mStop. It sends up to invalidDataCount buffered chunks, removing each from the
     * head of lstData, then live AudioEngine data. With count 2 and three chunks, chunks one and
     * two are sent, the live loop starts, and the third stays in the list.
     */
    public String getStringFromVoice(List<byte[]> lstData, int invalidDataCount) {
        String result = "";
        int count = invalidDataCount;
        if (mViaRecognizer) {
            WaveFileWriter flWrite = null;
            String saveFilePath = "";
            byte[] data = null;
            // Reset before starting so a true left by the last session does not end this one at
            // once.
            mStop = false;
            Log.i("ppp", "getStringFromVoice() start record size = " + invalidDataCount);
            int len = 0;
            // A wav copy is kept only when one of the two save flags is set.
            if (SAVE_SPEECH || SAVE_NOT_RECOG_FILE_TO_SERVER) {
                flWrite = new WaveFileWriter();
                saveFilePath = flWrite.createWavFile("r1_" +
                        getDateTime() + ".wav", 16, 1);
            }
            // The recognizer is started before any chunk is sent.
            startViaSpeech(false);
            do {
                if (count > 0) {
                    if (lstData != null && lstData.size() > 0) {
                        data = lstData.remove(0);
                        mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                    }
                    if (data != null && flWrite != null) {
                        flWrite.write(data);
                    }
                    // Right after the last counted chunk, sending switches to live engine data
                    // until mStop.
                    if (--count == 0) {
                        do {
                            data = AudioEngine.getRecordData();
                            mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                            if (data != null && flWrite != null) {
                                flWrite.write(data);
                            }
                        } while (!mStop);
                    }
                } else if (count == 0) {
                    do {
                        data = AudioEngine.getRecordData();
                        mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                        if (data != null && flWrite != null) {
                            flWrite.write(data);
                        }
                    } while (!mStop);
                }
            } while (!mStop);
            if (flWrite != null) {
                // The header is rewritten once all data is in, then the file is named after the
                // result.
                flWrite.refreshWavHeader();
                flWrite.rename(mResult);
            }
            Log.i("ppp", "getStringFromVoice(List<byte[]> lstData) mResult = " + mResult);
            // After stop or cancel with no callback, mResult keeps its last value, which may come
            // from an earlier session or be null.
            result = mResult;
        }
        return result;
    }

    public void getStringFromVoice() {
        // Returns at once; the result arrives only through the listener.
        mRecordingThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (mViaRecognizer) {
                        // 3840 bytes is 1920 16-bit mono samples, 120 ms of audio at 16 kHz. Only
                        // the bytes read are sent; an empty read or an error backs off for 20 ms.
                        int RECORD_BUFFER_SIZE = 120 * 32;
                        int read = 0;
                        byte[] data = new byte[RECORD_BUFFER_SIZE];
                        WaveFileWriter flWrite = null;
                        String saveFilePath = "";
                        mStop = false;
                        // Asks for 80 times the minimum, halved until at most 256 KiB: a minimum
                        // of 1280 bytes gives 102400, while 4096 gives 327680 and then 163840.
                        int size = mBufSize * 80;
                        while (size > 256 * 1024) {
                            size = size / 2;
                        }
                        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, size);
                        int tryCount = 0;
                        startViaSpeech(false);
                        // Polls up to four times, 500 ms apart, then reports 10005 and releases
                        // the recorder if it is still not initialized.
                        while (mRecorder.getState() != AudioRecord.STATE_INITIALIZED && tryCount < 4) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            tryCount++;
                        }
                        if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            mListener.onError(10005);
                            releaseAudioRecord();
                            return;
                        }
                        mRecorder.startRecording();
                        if (SAVE_SPEECH || SAVE_NOT_RECOG_FILE_TO_SERVER) {
                            flWrite = new WaveFileWriter();
                            saveFilePath = flWrite.createWavFile("r1_" +
                                    getDateTime() + ".wav", 16, 1);
                        }
                        do {
                            read = mRecorder.read(data, 0, RECORD_BUFFER_SIZE);
                            if (read <= 0) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                mGalraniaSpeechRecognizer.sendAudioData(data, read);
                                if (data != null && mIsWriteToFile && flWrite != null) {
                                    // The buffer is reused, so only the first read bytes are
                                    // copied, and only during detected speech.
                                    flWrite.write(Arrays.copyOf(data, read));
                                }
                            }
                        } while (!mStop);
                        mRecorder.stop();
                        mRecorder.release();
                        Log.i("ppp", "after sendAudioData()");
                        if (flWrite != null) {
                            flWrite.refreshWavHeader();
                            // Only a non-empty result renames the file, so errors and cancels keep
                            // the timestamp name.
                            if (mResult != null && !"".equals(mResult)) {
                                flWrite.rename(mResult);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from the AudioRecord constructor, is reported
                    // as ERR_MIC_CREATE.
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onError(GalraniaRecognizer.ERR_MIC_CREATE);
                    }
                    releaseAudioRecord();
                }
            }
        }, "AudioRecorder Thread");
        mRecordingThread.start();
    }

    /**
     * 从wav文件读取语音数据并进行识别，等待识别结束后返回结果
     */
    public String getStringFromVoice(String fileName) {
        String result = "";
        int RECORD_BUFFER_SIZE = 1024 * 4;
        byte[] data = new byte[RECORD_BUFFER_SIZE];
        SpeechRecognizeData recognizeData = new SpeechRecognizeData();
        boolean first = true;
        int audioStatus = ISR_AUDIO_SAMPLE_FIRST;
        int errCode = 0;// 调用后是否为错误代码
        FileInputStream is = null;
        try {
            is = new FileInputStream(fileName);
            try {
                // Assumes a 44-byte header, then drops another 2 s of audio; a file no longer than
                // 64044 bytes sends no audio.
                is.skip(44);
                is.skip(64000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A file that can't be opened gives the empty result, as an error does.
        if (mViaRecognizer && is != null) {
            int read = 0;
            mStop = false;
            startViaSpeech(false);
            do {
                try {
                    // Reads 4096-byte chunks, about 128 ms each, until the end of the file.
                    read = is.read(data, 0, RECORD_BUFFER_SIZE);
                    if (read > 0) {
                        mGalraniaSpeechRecognizer.sendAudioData(data, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } while (read > 0);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The end flag follows the file data; the loop below then polls every 10 ms until a
            // callback sets mStop.
            mGalraniaSpeechRecognizer.setEndFlag();
            while (!mStop) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // "" after onError; after stop or cancel it may be a stale value or null.
            result = mResult;
        }

        return result;
    }
}
