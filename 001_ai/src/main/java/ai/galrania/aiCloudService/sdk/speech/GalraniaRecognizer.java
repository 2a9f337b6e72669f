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
import java.util.Date;
import java.util.List;

public class GalraniaRecognizer {


    public static boolean DEBUG_SPEECH = false;
    public static boolean SAVE_NOT_RECOG_FILE_TO_SERVER = false;
    public static boolean SAVE_SPEECH = false;
    private static final String TAG = "SpeechRecognizer";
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

    public static final int ERR_MIC_CREATE = 10001;

    private static final int RECORDER_SAMPLERATE = 16000;

    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    protected String mSessionId;
    protected boolean mIsLogined = false;

    private static int STATE_FREE = 1;
    private static int STATE_RECORDING = 2;

    private static boolean mIsWakeUpMode = false;
    private static Context mContext;

    static {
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

    private static GalraniaRecognizer mInstance;

    private IRecognizeListener mListener;

    protected boolean mStop = false;

    private static int nowVolumeMax = 10000;
    public static final int VOLUME_LEVEL = 12;
    /**
     * 1920 bytes holds 960 16-bit samples, which is 60 ms of mono audio at 16 kHz.
     */
    protected byte[] mSilenceData = new byte[1920];

    protected int mCurVol = 0;

    private static boolean mViaRecognizer = true;

    private GalraniaRecognizer(Context context) {
        mContext = context;

    }

    /**
     * Every call replaces the static context, but the instance is built only once, on the first
     * call.
     */
    public static GalraniaRecognizer getInstance(Context context) {
        mContext = context;
        if (mInstance == null)
            mInstance = new GalraniaRecognizer(context);

        return mInstance;
    }

    public void setListener(IRecognizeListener listener) {
        mListener = listener;
    }

    private GalraniaSpeechRecognizer mGalraniaSpeechRecognizer;

    /**
     * Requires initViaSpeechRecognizer first, because mGalraniaSpeechRecognizer is created only
     * there.
     */
    public void setAuthorization(String appKey, String api, String secret, String cusId, String seq) {
        mGalraniaSpeechRecognizer.setAuthorization(appKey, api, secret, cusId, seq);
    }

    public void setLocalization(int localization) {
        // Before initViaSpeechRecognizer this call is ignored.
        if (mGalraniaSpeechRecognizer != null) {
            mGalraniaSpeechRecognizer.setLocalization(localization);
        }
    }

    /**
     * The callbacks below drive the recording loops: onResults, onError and onCancel set mStop,
     * which ends them. The speech boundary callbacks toggle mIsWriteToFile, which controls saving
     * in the threaded recorder.
     */
    public void initViaSpeechRecognizer() {
        mGalraniaSpeechRecognizer = new GalraniaSpeechRecognizer(mContext);
        mGalraniaSpeechRecognizer.setListener(new IGalraniaSpeechRecognizerListener() {
            @Override
            public void onUpdateVolume(int volume_size) {
                mListener.onVolumeUpdate(volume_size);
            }

            @Override
            public void onError(int error) {
                mResult = "";
                mListener.onError(error);
                Log.i("ppp", "onError() " + error);
                mStop = true;
            }

            @Override
            public void onEndOfSpeech() {
                mListener.onEndOfSpeech();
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
                mIsWriteToFile = true;
                mResult = "";
                Log.i("ppp", "onBeginningOfSpeech() ");
            }

            @Override
            public void onResults(String arg0) {
                mResult = arg0;
                mListener.onResults(arg0);
                mIsWriteToFile = false;
                Log.i("ppp", "onResults() arg0 = " + arg0);
                mStop = true;
            }
        });
    }

    public void setVADTailTimeout(int vad_tail_timeout) {
        // Zero or negative values are ignored and the previous timeout stays.
        if (vad_tail_timeout > 0)

            mGalraniaSpeechRecognizer.setVadTellTime(vad_tail_timeout);
    }

    public void setInputType(int type) {
        mGalraniaSpeechRecognizer.setInputType(type);
    }

    public void startViaSpeech(boolean nlu) {
        mGalraniaSpeechRecognizer.start(nlu);
    }

    public void stopViaSpeech() {
        mGalraniaSpeechRecognizer.stop();
    }

    /**
     * Must run before the threaded getStringFromVoice(), which sizes its recorder from mBufSize.
     */
    public boolean create() {

        boolean ret = false;
        mViaRecognizer = true;

        mBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

        ret = true;

        return ret;
    }


    public boolean isIsLogined() {
        return mIsLogined;
    }

    /**
     * Releases only the microphone. The threaded getStringFromVoice() builds a new AudioRecord on
     * each call.
     */
    public void destroy() {

        releaseAudioRecord();
        mIsLogined = false;

    }

    public void cancel() {
        // mStop is set here directly, so the send loops end even without an onCancel callback.
        mStop = true;
        mGalraniaSpeechRecognizer.cancel();
    }

    public void stop() {
        mGalraniaSpeechRecognizer.stop();
    }

    public void setWakeUpMode(boolean mode) {
        mIsWakeUpMode = mode;
    }

    private int getVoiceVolume(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int v = 0;
        for (int i = 0; i < data.length; i += 2) {
            if (byteBuffer.getShort(i) > v) {
                v = Math.abs(byteBuffer.getShort(i));
            }
        }
        return v;
    }


    private int getNormalizaVolume(int v) {
        final int MIN_VOLUME = 1;
        final int MAX_VOLUME = 32767;
        int normalizaVolume;

        if (v > nowVolumeMax) {
            nowVolumeMax = (int) (v * 1.5);
        }

        if (nowVolumeMax > MAX_VOLUME) {
            nowVolumeMax = MAX_VOLUME;
        }

        v = v - MIN_VOLUME;
        if (v < 0) {
            v = 0;
        } else if (v > nowVolumeMax - MIN_VOLUME) {
            v = nowVolumeMax - MIN_VOLUME;
        }

        normalizaVolume = (int) (((float) v / (float) (nowVolumeMax - MIN_VOLUME + 1)) * (VOLUME_LEVEL + 1));

        return normalizaVolume;
    }

    protected String getDateTime() {
        String ret = "";
        Date date = new Date();
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        ret = dtFormat.format(date);
        return ret;
    }

    /**
     * Keeps at most 30 characters and replaces path-hostile ':' and '/'. For example, "a:b/c"
     * becomes "aMbXc". A null result throws.
     */
    protected String getFileNameFromResult(String result) {
        String newName = result;
        if (result.length() > 30) {
            newName = result.substring(0, 30);
        } else {
            newName = result;
        }

        newName = newName.replace(':', 'M');
        newName = newName.replace('/', 'X');

        return newName;
    }

    protected void deleteFile(String filePath) {
        File fl = new File(filePath);
        fl.delete();
    }


    /**
     * The path is written with writeUTF, which adds a 2-byte length prefix. The codes follow as
     * plain text, each preceded by a space. If the waves directory is missing, the open fails and
     * the error is only printed.
     */
    protected void saveDebugErr(int[] err, String wavePath) {
        try {
            String outPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!outPath.endsWith("/")) {
                outPath += "/";
            }
            outPath += "waves/err" + getDateTime() + ".txt";

            DataOutputStream dOs = new DataOutputStream(new FileOutputStream(outPath));
            try {
                dOs.writeUTF(wavePath);

                for (int i = 0; i < err.length; i++) {
                    dOs.write((" " + err[i]).getBytes());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public int getLastVolume() {
        return mCurVol;
    }

    /**
     * stop() throws if the recorder never started. release() still runs, and nulling the field
     * makes repeated calls harmless.
     */
    private void releaseAudioRecord() {
        if (null != mRecorder) {
            if (null != mRecorder) {
                try {
                    mRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * Blocks the caller until a recognizer callback sets mStop. The first size chunks are taken
     * from lstData, which removes them from the list. Live data from AudioEngine follows. With
     * size 0, only live data is sent.
     */
    public String getStringFromVoice(List<byte[]> lstData, int size) {
        String result = "";

        int count = size;
        if (mViaRecognizer) {
            WaveFileWriter flWrite = null;
            String saveFilePath = "";
            byte[] data = null;
            mStop = false;

            Log.i("ppp", "getStringFromVoice() start record size = " + size);

            int len = 0;
            if (SAVE_SPEECH || SAVE_NOT_RECOG_FILE_TO_SERVER) {
                flWrite = new WaveFileWriter();
                saveFilePath = flWrite.createWavFile("r1_" + getDateTime() + ".wav", 16, 1);
            }

            // The recognizer session is opened before any audio is sent.
            startViaSpeech(false);
            do {
                if (count > 0) {
                    if (lstData != null && lstData.size() > 0) {
                        data = lstData.remove(0);
                        mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                    }

                    if (data != null && flWrite != null)
                        flWrite.write(data);

                    count--;
                    // Once the pre-recorded chunks are used up, this switches to live engine data
                    // until the session ends.
                    if (count == 0) {
                        do {
                            data = AudioEngine.getRecordData();
                            mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                            if (data != null && flWrite != null)
                                flWrite.write(data);
                        } while (!mStop);
                    }
                } else if (count == 0) {
                    do {
                        data = AudioEngine.getRecordData();
                        mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                        if (data != null && flWrite != null)
                            flWrite.write(data);
                    } while (!mStop);
                }
            } while (!mStop);
            if (flWrite != null) {
                flWrite.refreshWavHeader();

                // The saved file is renamed after whatever mResult holds, including an empty
                // string after an error.
                flWrite.rename(mResult);
            }
            Log.i("ppp", "getStringFromVoice(List<byte[]> lstData) mResult = " + mResult);


            result = mResult;
        }

        return result;
    }

    protected Thread mRecordingThread;
    protected AudioRecord mRecorder;
    protected int mBufSize;

    // audio is written to file only between beginning and end of speech
    private static boolean mIsWriteToFile = true;

    /**
     * Recording runs on a separate thread, and the result arrives only through the listener.
     */
    public void getStringFromVoice() {
        mRecordingThread = new Thread(new Runnable() {
            public void run() {
                try {


                    if (mViaRecognizer) {
                        int RECORD_BUFFER_SIZE = 4096;
                        byte[] data = new byte[RECORD_BUFFER_SIZE];
                        int read = 0;
                        WaveFileWriter flWrite = null;
                        String saveFilePath = "";

                        mStop = false;

                        Log.i("ppp", "getStringFromVoice() start record");

                        // The buffer is 80 times the minimum, halved until it is at most 262144
                        // bytes (4096 * 64). For example, a minimum of 4096 gives 327680, which is
                        // halved to 163840.
                        int size = mBufSize * 80;
                        while (size > RECORD_BUFFER_SIZE*64) {
                            size = size / 2;
                        }
                        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, size);

                        int retry = 0;
                        // make sure start fine
                        startViaSpeech(false);
                        // Waits up to 4 times 500 ms for the recorder to initialize. If it still
                        // fails, startRecording throws IllegalStateException, which is reported as
                        // ERR_MIC_CREATE.
                        while (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            if (retry >= 4) {
                                break;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            retry++;
                        }

                        mRecorder.startRecording();

                        if (SAVE_SPEECH || SAVE_NOT_RECOG_FILE_TO_SERVER) {
                            flWrite = new WaveFileWriter();
                            saveFilePath = flWrite.createWavFile("r1_" + getDateTime() + ".wav", 16, 1);
                        }

                        do {
                            read = mRecorder.read(data, 0, data.length);
                            if (AudioRecord.ERROR_INVALID_OPERATION == read || read != 0) {
                                mGalraniaSpeechRecognizer.sendAudioData(data, data.length);

                                if (data != null && flWrite != null && mIsWriteToFile) {
                                    flWrite.write(data);
                                }
                            } else {
                                // An empty read backs off 20 ms instead of spinning.
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } while (!mStop);
                        mRecorder.stop();

                        Log.i("ppp", "after sendAudioData()");


                        if (flWrite != null) {
                            flWrite.refreshWavHeader();
                            // Renamed only for a non-empty result, so the timestamped name is kept
                            // otherwise.
                            if (mResult != null && !"".equals(mResult)) {
                                flWrite.rename(mResult);
                            }
                        }

                        Log.i("ppp", "getStringFromVoice() mResult = " + mResult);

                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onError(ERR_MIC_CREATE);
                    }
                    releaseAudioRecord();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onError(ERR_MIC_CREATE);
                    }
                    releaseAudioRecord();
                }
            }
        }, "AudioRecorder Thread");
        mRecordingThread.start();
    }

    private String mResult = null;

    public String getStringFromVoice(String fileName) {
        String result = "";
        int RECORD_BUFFER_SIZE = 4096;
        byte[] data = new byte[RECORD_BUFFER_SIZE];
        SpeechRecognizeData sdata = new SpeechRecognizeData();
        boolean first = true;
        int audioStatus = ISR_AUDIO_SAMPLE_FIRST;
        int errCode = 0;

        FileInputStream is = null;
        try {
            is = new FileInputStream(fileName);
            try {
                // Skips the 44-byte WAV header and then 64000 bytes, which is 2 s of 16-bit mono
                // audio at 16 kHz (32000 bytes per second).
                is.skip(44);
                is.skip(64000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        if (mViaRecognizer) {
            int read = 0;
            mStop = false;
            do {
                try {
                    read = is.read(data, 0, data.length);
                    mGalraniaSpeechRecognizer.sendAudioData(data, data.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } while (read > 0);
            // A null, zero-length send marks the end of the audio input.
            mGalraniaSpeechRecognizer.sendAudioData(null, 0);

            // Polls every 10 ms until a recognizer callback sets mStop and mResult.
            while (!mStop) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = mResult;
        }

        return result;

    }

    public interface IRecognizeListener {
        void onSystemReady();

        void onVDStart();

        void onVDEnd();

        void onError(int err);

        void onEndOfSpeech();

        void onBeginningOfSpeech();

        void onParticalResult(String result);

        void onResults(String result);

        void onCancel();

        void onVolumeUpdate(int volume);
    }

}
