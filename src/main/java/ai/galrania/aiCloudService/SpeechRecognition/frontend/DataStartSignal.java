package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * Represents a data start signal in the audio stream.
 */
public class DataStartSignal extends Signal {

    private static final long serialVersionUID = 1L;

    private final int sampleRate;

    public DataStartSignal(int sampleRate) {
        super(System.currentTimeMillis());
        this.sampleRate = sampleRate;
    }
}
