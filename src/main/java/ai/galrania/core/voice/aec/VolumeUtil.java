/*
 * Measures the loudness of 16-bit little-endian PCM and sets a system property. The static
 * calcVolState methods split a buffer into 320-byte (160-sample) frames and grade it by its
 * loudest frame against VOL_SIL and VOL_SPEECH. The instance methods keep running totals across
 * calls, so startCalVol() must reset them before each new series of addVolData() calls.
 */
package ai.galrania.core.voice.aec;

import android.util.Log;

import java.io.IOException;

public class VolumeUtil{
    private static final String TAG = "VolumeUtil";
    /**
     * Mutable statics, measured as average absolute sample divided by 256; a change affects every
     * later classification.
     */
    public static float VOL_SIL = 2;          //静音阈值
    public static float VOL_SPEECH = 4;       //有效声音阈值

    public static final int STATE_SIL = 0;    //静音(小于VOL_SIL)
    public static final int STATE_MID = 1;    //中间状态(大于VOL_SIL，但小于VOL_SPEECH)
    public static final int STATE_SPEECH = 2; //有效声(大于VOL_SPEECH)

    protected double mTotalVol;
    protected double mTotalVolCount;
    protected short mMaxVol;

    public static int calcVolState(byte[] vol) {
        int state = STATE_SIL;
        // With VOL_SIL = 2 the silence limit is 160*2*256 = 81920, an average absolute sample of
        // 512 per frame; VOL_SPEECH = 4 gives 163840, an average of 1024.
        int nSil = (int)(160 * VOL_SIL * 256);
        int nSpeech = (int)(160 * VOL_SPEECH * 256);
        // The length must be a multiple of 320, or the last frame reads past the end and throws;
        // the first frame at or above the speech limit returns STATE_SPEECH, otherwise any frame
        // at the silence limit gives STATE_MID, and empty input gives STATE_SIL.
        for (int i=0; i < vol.length; i += 320) {
            int nTotal = 0;
            for (int j = 0; j < 320; j += 2) {
                // The odd byte is the high half; nTotal stays within int, at most 160 * 32768 =
                // 5242880.
                short cur = (short)((vol[i+j+1] & 0xff) << 8 | (vol[i+j] & 0xff));
                if (cur < 0) {
                    nTotal -= cur;
                } else {
                    nTotal += cur;
                }
            }

            if (nTotal >= nSpeech) {
                state = STATE_SPEECH;
                break;
            }
            if (nTotal >= nSil) {
                state = STATE_MID;
            }
        }
        return state;
    }

    /**
     * Same grading as calcVolState, but also logs each frame's index and average absolute sample
     * (nTotal / 160) under the tag SpecialVoiceDetect.
     */
    public static int calcVolState_Debug(byte[] vol) {
        int state = STATE_SIL;
        int nSil = (int)(160 * VOL_SIL * 256);
        int nSpeech = (int)(160 * VOL_SPEECH * 256);
        for (int i=0; i < vol.length; i += 320) {
            int nTotal = 0;
            for (int j = 0; j < 320; j += 2) {
                short cur = (short)((vol[i+j+1] & 0xff) << 8 | (vol[i+j] & 0xff));
                if (cur < 0) {
                    nTotal -= cur;
                } else {
                    nTotal += cur;
                }
            }

            Log.i("SpecialVoiceDetect", "getDataVolState:" + (i / 320) + " value:" + (nTotal / 160));
            if (nTotal >= nSpeech) {
                state = STATE_SPEECH;
                break;
            }
            if (nTotal >= nSil) {
                state = STATE_MID;
            }
        }
        return state;
    }

    public void startCalVol() {
        mTotalVol = 0;
        mTotalVolCount = 0;
        mMaxVol = 0;
    }

    //返回音量组合值：高16位为平均值，低16位为最大值
    public int addVolData(byte[] data) {
        int vol = 0;
        for (int i = 0; i < data.length; i += 2) {
            short cur = (short)((data[i+1] & 0xff) << 8 | (data[i] & 0xff));

            if (cur < 0) {
                mTotalVol -= cur;
                cur = (short)(0 - cur);
            } else {
                mTotalVol += cur;
            }
            if (mMaxVol < cur) {
                mMaxVol = cur;
            }
        }
        // The mean covers every sample since startCalVol(); if no samples have been added at all,
        // 0.0 / 0.0 is NaN and the int cast turns it into 0.
        mTotalVolCount += data.length / 2;
        vol = (int)(mTotalVol / mTotalVolCount);

        // Mean in the high 16 bits, peak in the low; e.g. mean 700 and peak 3000 give (700 << 16)
        // | 3000 = 45878200.
        vol <<= 16;
        vol |= mMaxVol;

        return vol;
    }
    /**
     * Runs setprop to set sys.aec_valid to 1 or 0 and waits for it to exit; failures are only
     * printed, so the caller gets no sign of whether the property changed.
     */
    public static void needNativeAec(boolean bUseNative) {
        String cmd = "/system/bin/setprop ";
        cmd += "sys.aec_valid";
        if (bUseNative) {
            cmd += " 1";
        } else {
            cmd += " 0";
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
