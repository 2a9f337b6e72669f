/*
 * Wraps a GalraniaRecognizer behind a worker thread that runs one recognition per start() request
 * and passes recognizer callbacks on to an ISpeechListener. init() must run first: it builds the
 * callback adapter, registers it and starts ProcessThread, which creates the recognizer, reports
 * onSystemReady and then waits on the mWaitRecord monitor. start() sets mIsRecording and
 * mStartPending and notifies that monitor, and the worker then calls getStringFromVoice while
 * holding it. mIsRecording is set by start() and by the speech-begin callback, and cleared by
 * result, error, cancel, stop and destory(); destory() also ends the worker and releases the
 * recognizer.
 */
package ai.galrania.core.voice.aec;

import ai.galrania.aiCloudService.sdk.speech.GalraniaRecognizer;
import ai.galrania.aiCloudService.sdk.speech.GalraniaRecognizer.IRecognizeListener;

import android.content.Context;

/**
 * 语音识别处理，通过GalraniaRecognizer识别语音并把结果回调给ISpeechListener
 */
public class SpeechProcess
{
    private static final String TAG = "SpeechProcess";

    private static final boolean SAVE_FILE = false;

    protected Context               mContext          = null;
    protected boolean               mStop             = false;
    protected boolean               mAutoWakeup       = false;
    protected ProcessThread         mThread           = null;
    protected GalraniaRecognizer              mRecognizer       = null;
    protected ISpeechListener       mListener         = null;
    protected IRecognizeListener    mRecogListener    = null;
    protected int                   mRecogErr         = 0;
    protected int                   mCurVol           = 0;
    /**
     * Monitor shared by start(), destory() and the worker thread; new String gives a distinct
     * object rather than the interned literal, so no other code that locks on the same literal can
     * share this lock.
     */
    protected String                mWaitRecord       = new String("WaitRecord");
    /**
     * Static, so every SpeechProcess instance shares it; start() does nothing while it is true, so
     * a session must end with a result, error, cancel, stop or destory() before the next start()
     * takes effect.
     */
    private static boolean          mIsRecording      = false;
    /**
     * Set by start() and cleared by the worker when it takes it, so a start() that comes before the
     * worker waits is not lost.
     */
    protected boolean               mStartPending     = false;
    /**
     * Wall-clock milliseconds at which the recognizer reported the beginning of speech; recorded
     * only when a listener is set.
     */
    private long                    mTimeBegin        = 0L;

    public void init(Context context, ISpeechListener listener)
    {
        mContext = context;
        mRecognizer = GalraniaRecognizer.getInstance(context);
        mListener = listener;
        // Forwards recognizer events to mListener and keeps mIsRecording in step: beginning of
        // speech sets it, while cancel, error and final result clear it; end of speech leaves it
        // set until the result arrives, and partial results, ready and VD events are dropped.
        mRecogListener = new IRecognizeListener() {
            @Override
            public void onBeginningOfSpeech() {
                if (mListener != null) {
                    mListener.onSpeechStart();
                    mTimeBegin = System.currentTimeMillis();
                }
                mIsRecording = true;
            }

            @Override
            public void onCancel() {
                if (mListener != null) {
                    mListener.onCancel();
                }
                mIsRecording = false;
            }

            @Override
            public void onEndOfSpeech() {
                if (mListener != null) {
                    mListener.onSpeechEnd();
                }
            }

            @Override
            public void onError(int errCode) {
                if (mListener != null) {
                    mListener.onError(errCode);
                }
                mIsRecording = false;
            }

            @Override
            public void onParticalResult(String result) {}

            @Override
            public void onResults(String result) {
                if (mListener != null) {
                    // Both short arguments are always passed as zero.
                    mListener.onSpeechResults(result, (short)0, (short)0);
                }
                mIsRecording = false;
            }

            @Override
            public void onSystemReady() {}

            @Override
            public void onVDEnd() {
            }

            @Override
            public void onVDStart() {
            }

            @Override
            public void onVolumeUpdate(int newVolume) {
                if (mListener != null) {
                    mListener.onVolumeUpdate(newVolume);
                }
            }
        };
        // The adapter is registered before the worker starts, so callbacks raised once the worker
        // calls create() already reach it.
        mRecognizer.initViaSpeechRecognizer();
        mRecognizer.setListener(mRecogListener);
        // Cleared here, before the worker starts, so a destory() that comes first is kept.
        mStop = false;
        mThread = new ProcessThread();
        mThread.start();
    }

    /**
     * Each setter forwards to the recognizer and does nothing before init() or after destory(),
     * when mRecognizer is null.
     */
    public void setAuthorization(String appKey, String api, String secret, String cusId, String seq) {
        if (mRecognizer != null) {
            mRecognizer.setAuthorization(appKey, api, secret, cusId, seq);
        }
    }

    public void setVADTailTimeout(int vadTail) {
        if (mRecognizer != null) {
            mRecognizer.setVADTailTimeout(vadTail);
        }
    }

    public void setInputType(int type) {
        if (mRecognizer != null) {
            mRecognizer.setInputType(type);
        }
    }

    public void setLocalization(int language) {
        if (mRecognizer != null) {
            mRecognizer.setLocalization(language);
        }
    }

    /**
     * Cancels unconditionally and clears the flag, unlike stop(), which reaches the recognizer
     * only while a session is marked as recording.
     */
    public void cancel() {
        if (mRecognizer != null) {
            mRecognizer.cancel();
        }
        mIsRecording = false;
    }

    public void stop() {
        if (mIsRecording) {
            if (mRecognizer != null) {
                mRecognizer.stop();
            }
            mIsRecording = false;
        }
    }

    /**
     * Order matters: set mStop and wake the worker so its wait returns, stop the recognizer,
     * interrupt the thread, wait up to 2000 ms for it, then destroy the recognizer; if the worker
     * is still running after the timeout, destroy() proceeds anyway.
     */
    public void destory()
    {
        mStop = true;
        mIsRecording = false;

        try {
            synchronized (mWaitRecord) {
                mWaitRecord.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mThread != null)
        {
            // mThread is only non-null after init(), which sets mRecognizer before creating the
            // thread, so the reference is set here.
            mRecognizer.stop();
			mThread.interrupt();
            try {
                mThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }

        if(mRecognizer != null)
        {
            mRecognizer.destroy();
            mRecognizer = null;
        }
        mRecogListener = null;
    }

	/*Exposed function to start*/
    public void start() {
        // The 150 ms sleep runs while holding mWaitRecord, so the worker cannot take the request
        // until it has passed.
        if (!mIsRecording) {
            synchronized(mWaitRecord) {
                try {
                    // Set before the recognizer reports speech, so a second start() in the
                    // meantime is ignored.
                    mIsRecording = true;
                    mStartPending = true;
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mWaitRecord.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class ProcessThread extends Thread
    {
        /**
         * Returns true as soon as one character lies outside the ASCII and full-width
         * punctuation-and-space set; e.g. "，。" gives false, "a." gives true and an empty string
         * gives false.
         */
        protected boolean isValidStr(String s)
        {
            String invalidChar = ",.!?#*，。！？ ";
            boolean ret = false;
            for (int i = 0; i < s.length(); i++)
            {
                if (!invalidChar.contains(s.subSequence(i, i + 1)))
                {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

        /**
         * Trims, strips any number of leading commas or periods (ASCII or full-width), then at
         * most one trailing one, then trims again; e.g. " ,.hello。" becomes "hello".
         */
        protected String removeInvalidChar(String speech)
        {
            String ret = speech.trim();
            while(ret.startsWith(",") || ret.startsWith("，") || ret.startsWith(".") || ret.startsWith("。"))
            {
                ret = ret.substring(1);
            }
            if (ret.length() > 0)
            {
                char last = ret.charAt(ret.length() - 1);
                if (last == ',' || last == '，' || last == '.' || last == '。')
                {
                    ret = ret.substring(0, ret.length() - 1);
                }
            }
            ret = ret.trim();
            return ret;
        }

        /**
         * Also removes the first ASCII comma and the first full-width comma left inside the text,
         * e.g. "a,b,c" becomes "ab,c".
         */
        protected String removeInvalidCharInTag(String speech)
        {
            String ret = removeInvalidChar(speech);
            ret = ret.replaceFirst(",", "");
            ret = ret.replaceFirst("，", "");
            return ret;
        }

        @Override
        public void run()
        {
            // create() runs on the worker thread, before the listener gets onSystemReady; that
            // notice is skipped if destory() has already set mStop.
            mRecognizer.create();
            if (mListener != null && !mStop) mListener.onSystemReady();
            while(!mStop)
            {
                synchronized (mWaitRecord) {
                    try {
                        // Each start() yields exactly one getStringFromVoice call; one that came
                        // while the worker was not waiting is taken without waiting.
                        if (!mStartPending) {
                            mWaitRecord.wait();
                        }
                        mStartPending = false;
                    } catch (InterruptedException e) {
                        // An interrupt from destory() lands here; the mStop check below then keeps
                        // the recognizer from being called again.
                        e.printStackTrace();
                    }
                    if (!mStop) {
                        // Runs while still holding mWaitRecord, so start() and destory() block on
                        // that monitor until this call returns.
                        mRecognizer.getStringFromVoice();
                    }
                }
            }
            super.run();
        }
    }
}
