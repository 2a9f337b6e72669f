package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * A marker in the audio stream, such as its start or end, with the time it was made.
 */
public abstract class Signal implements Data {

    private static final long serialVersionUID = 1L;

    private final long time;

    protected Signal(long time) {
        this.time = time;
    }

    /**
     * @return the creation time in milliseconds
     */
    public long getTime() {
        return this.time;
    }
}
