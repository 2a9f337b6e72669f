package ai.galrania.core.voice.aec;

import ai.galrania.aiCloudService.sdk.speech.GalraniaRecognizer;

import android.content.Context;

/**
 * 语音识别处理，通过OlamiRecognizer识别语音并把结果回调给ISpeechListener
 */

public class SpeechProcess {
    private static final String TAG = "SpeechProcess";
    private static final boolean SAVE_FILE = false;
    protected Context mContext;
    protected boolean mStop = false;
    protected boolean mAutoWakeup = false;
    protected ProcessThread mThread = null;
    protected GalraniaRecognizer mRecognizer = null;
    protected ISpeechListener mListener = null;
    protected GalraniaRecognizer.IRecognizeListener mRecogListener = null;
    protected int mRecogErr = 0;
    protected int mCurVol = 0;

    // 识别线程等待start()唤醒时使用的锁对象
    protected String mWaitRecord = new String("WaitRecord");

    /**
     * Wires the recognizer callbacks to the given listener and starts the recognition thread, so
     * call it once before start(). Every callback checks mListener for null, so the listener may
     * be null.
     */
    public void init(Context context, ISpeechListener listener) {
        mContext = context;
        mRecognizer = GalraniaRecognizer.getInstance(context);
        mListener = listener;

        mRecogListener = new GalraniaRecognizer.IRecognizeListener() {
            @Override
            public void onVolumeUpdate(int volume) {
                if (mListener != null) {
                    mListener.onVolumeUpdate(volume);
                }
            }

            @Override
            public void onVDStart() {
            }

            @Override
            public void onVDEnd() {
            }

            @Override
            public void onSystemReady() {
            }

            @Override
            public void onResults(String strJson) {
                if (mListener != null) {
                    // The recognizer supplies no values for the two short arguments, so both are
                    // passed as 0.
                    mListener.onSpeechResults(strJson, (short) 0, (short) 0);
                }
            }

            @Override
            public void onParticalResult(String strJson) {
            }

            @Override
            public void onError(int errorCode) {
                if (mListener != null) {
                    mListener.onError(errorCode);
                }
            }

            @Override
            public void onEndOfSpeech() {
                if (mListener != null) {
                    mListener.onSpeechEnd();
                }
            }

            @Override
            public void onCancel() {
                 if (mListener != null) {
                     mListener.onCancel();
                 }
            }

            @Override
            public void onBeginningOfSpeech() {
                if (mListener != null) {
                    mListener.onSpeechStart();
                }
            }
        };

        // The listener is set before the thread starts, so callbacks raised after create() already
        // reach it.
        mRecognizer.initViaSpeechRecognizer();
        mRecognizer.setListener(mRecogListener);
        mThread = new ProcessThread();
        mThread.start();
    }

    public void setAuthorization(String appKey, String api, String secret, String cusId,
                                 String seq) {
        if (mRecognizer != null) {
            mRecognizer.setAuthorization(appKey, api, secret, cusId, seq);
        }
    }

    public void setVADTailTimeout(int tailTimeOut) {
        if (mRecognizer != null) {
            mRecognizer.setVADTailTimeout(tailTimeOut);
        }
    }

    public void setInputType(int inputType) {
        if (mRecognizer != null) {
            mRecognizer.setInputType(inputType);
        }
    }

    public void setLocalization(int recogType) {
        if (mRecognizer != null) {
            mRecognizer.setLocalization(recogType);
        }
    }

    public void cancel() {
        if (mRecognizer != null) {
            mRecognizer.cancel();
        }
    }

    public void stop() {
        if (mRecognizer != null) {
            mRecognizer.stop();
        }
    }

    /**
     * Sets mStop so the loop exits after its current wait. It then stops the recognizer and
     * interrupts the thread to end a blocked wait or recognition, waits for the thread, and
     * destroys the recognizer.
     */
    public void destory() {
        mStop = true;
        try {
            mWaitRecord.notify();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mThread != null) {
            mRecognizer.stop();
            mThread.interrupt();
            try {
                // Waits at most 2 seconds. The recognizer below is destroyed whether or not the
                // thread has finished.
                mThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }
        mRecogListener = null;

    }


    /**
     * Wakes the thread for one recognition. run() holds mWaitRecord during getStringFromVoice, so
     * this blocks until any current recognition returns. A notify sent while the thread is not
     * waiting is not remembered.
     */
    public void start() {
        synchronized (mWaitRecord) {
            try {
                mWaitRecord.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 识别线程，每次被start()唤醒后进行一次语音识别
     * <p/>
     */
    public class ProcessThread extends Thread {

        /**
         * True when str holds at least one character outside the punctuation and space set. An
         * empty string gives false.
         */
        protected boolean isValidStr(String str) {
            boolean bRet = false;
            String specialStr = ",.!?#*，。！？ ";
            for (int i = 0; i < str.length(); i++) {
                CharSequence ch = str.subSequence(i, i + 1);
                if (!specialStr.contains(ch)) {
                    bRet = true;
                    break;
                }
            }
            return bRet;

        }

        // 过滤掉字符串中的特殊符号
        protected String removeInvalidChar(String strSpeech) {
            // 先去掉首尾空格
            String strTemp = strSpeech.trim();
            // 去掉开始位置 , . ， 。
            while (strTemp.startsWith(",") || strTemp.startsWith("，") || strTemp.startsWith(".")
                    || strTemp.startsWith("。")) {
                // All leading separators are removed but only one trailing one, so "，。好的。。"
                // becomes "好的。".
                strTemp = strTemp.substring(1);
            }
            // 去掉结束位置 , . ， 。
            if (strTemp.length() > 0) {
                char tmpS = strTemp.charAt(strTemp.length() - 1);
                if (tmpS == ',' || tmpS == '，' || tmpS == '.' || tmpS == '。') {
                    strTemp = strTemp.substring(0, strTemp.length() - 1);
                }
            }
            strTemp = strTemp.trim();
            return strTemp;
        }

        protected String removeInvalidCharInTag(String strSpeech) {
            // 去掉首尾的空格和标点
            String strTemp = removeInvalidChar(strSpeech);
            // 再去掉第一个逗号
            strTemp = strTemp.replaceFirst(",", "");
            // With the line above, this drops the first ASCII comma and the first full-width comma
            // wherever they occur. replaceFirst reads its pattern as a regex, where a comma is
            // literal.
            strTemp = strTemp.replaceFirst("，", "");
            return strTemp;
        }

        @Override
        public void run() {
            mStop = false;
            // create() runs on this thread before onSystemReady, so the listener hears ready only
            // once the recognizer exists.
            mRecognizer.create();
            if (mListener != null && mStop == false) {
                mListener.onSystemReady();
            }
            while (mStop == false) {
                synchronized (mWaitRecord) {
                    try {
                        // An interrupt from destory() ends the wait early. The mStop check below
                        // then skips recognition and the loop exits.
                        mWaitRecord.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!mStop) {
                        // Runs one recognition while still holding the lock, so start() cannot
                        // proceed until it returns.
                        mRecognizer.getStringFromVoice();
                    }
                }
            }
            super.run();
        }
    }
}
