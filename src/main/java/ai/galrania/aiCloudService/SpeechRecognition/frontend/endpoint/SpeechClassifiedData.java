package ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint;

import ai.galrania.aiCloudService.SpeechRecognition.frontend.Data;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.DoubleData;

/**
 * A block of audio with the classifier's verdict on whether it holds speech.
 */
public class SpeechClassifiedData implements Data {

    private static final long serialVersionUID = 1L;

    private final DoubleData data;
    private final boolean isSpeech;

    public SpeechClassifiedData(DoubleData data, boolean isSpeech) {
        this.data = data;
        this.isSpeech = isSpeech;
    }
}
