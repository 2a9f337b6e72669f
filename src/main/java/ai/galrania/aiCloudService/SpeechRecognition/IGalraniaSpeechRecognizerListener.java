package ai.galrania.aiCloudService.SpeechRecognition;

/**
 * Callbacks from GalraniaSpeechRecognizer. onResults, onCancel and network or timeout errors arrive
 * through the recognizer's Handler. onUpdateVolume, onEndOfSpeech and encode errors are called on
 * the upload thread.
 */
public interface IGalraniaSpeechRecognizerListener
{
    /**
     * Client notification when begin of microphone recording.
     */
    void onBeginningOfSpeech();
    
    /**
     * Client notification when error occurred.
     * @param error
     */
    void onError(int error);
    
    /**
     * Client notification when the end of speech is detected.
     */
    void onEndOfSpeech();
    
    /**
     * Client notification when GalraniaSpeechRecognizer  update all server API results. API results will be formated 
     * in JSON format.
     * @param result
     */
    void onResults(String result);
    
    /**
     * Client notification when recognition operation is cancel.
     */
    void onCancel();
    
    /**
     * The ranged of result is 0 to 12
     * @param volume
     */
    void onUpdateVolume(int volume);
}
