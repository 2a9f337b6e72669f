package ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint;

import ai.galrania.aiCloudService.SpeechRecognition.frontend.Signal;

/**
 * Marks the end of speech in the audio stream.
 */
public class SpeechEndSignal extends Signal {

    private static final long serialVersionUID = 1L;

    public SpeechEndSignal(long time) {
        super(time);
    }
}
