package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * Represents a data end signal in the audio stream.
 */
public class DataEndSignal extends Signal {

    private static final long serialVersionUID = -3218949671686556484L;

    /**
     * Set by the Recorder from samples read so far, e.g. 24000 samples at 16000 Hz give 1500 ms.
     */
    private final long duration;

    public DataEndSignal(long duration) {
        this(duration, System.currentTimeMillis());
    }

    public DataEndSignal(long duration, long time) {
        super(time);
        this.duration = duration;
    }

    /**
     * Represents the duration of the audio stream.
     * 
     * @return the duration in milliseconds
     */
    public long getDuration() {
        return this.duration;
    }

    @Override
    public String toString() {
        return "DataEndSignal: creation time: " + getTime()
                + ", duration: " + getDuration() + "ms";
    }
}
