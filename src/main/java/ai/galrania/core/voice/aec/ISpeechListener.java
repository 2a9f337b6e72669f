/*
 * Callbacks for a speech session: readiness, errors (ERR_UNKNOW, ERR_VOL_LOW), voice and speech
 * start and end, cancel, wake detection, results, TTS text, volume and post-wake actions.
 */
package ai.galrania.core.voice.aec;

public interface ISpeechListener {
    int ERR_UNKNOW  = 0;
    int ERR_VOL_LOW = 1;

    void onSystemReady();
    void onError(int errorCode);
    void onVDStart();
    void onVDEnd();
    void onSpeechStart();
    void onSpeechEnd();
    void onCancel();
    void onWakeSpeechDetectd();
    void onSpeechResults(String results, short epStatus, short recogStatus);
    void onNeedPlayTts(String text);

    void onVolumeUpdate(int volume);

    void onActionAfterOfflineWakeUp(int keyIdx);
}
