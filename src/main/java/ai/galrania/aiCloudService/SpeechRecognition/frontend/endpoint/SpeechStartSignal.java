package ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint;

import ai.galrania.aiCloudService.SpeechRecognition.frontend.Signal;

/**
 * Marks the start of speech in the audio stream.
 */
public class SpeechStartSignal extends Signal {

    private static final long serialVersionUID = 1L;

    public SpeechStartSignal(long time) {
        super(time);
    }
}
