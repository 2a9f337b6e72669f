/*
 * Callbacks a voice recognizer reports: volume, errors, a result with its code, cancellation, and
 * speech start and end.
 */
package ai.galrania.aiCloudService.sdk.interfaces;

public interface IGalraniaVoiceRecognizerListener {
    public void onUpdateVolume(int volume_size);

    public void onError(int error);

    public void onResult(String result, int errorcode);

    public void onCancel();

    public void onBeginningOfSpeech();

    public void onEndOfSpeech();
}
