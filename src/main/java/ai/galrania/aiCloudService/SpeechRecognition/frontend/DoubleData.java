package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * A block of audio samples, with the sample rate and the number of the first sample in the
 * stream.
 */
public class DoubleData extends OVector implements Data {

    private static final long serialVersionUID = 1L;

    private final int sampleRate;
    private final long firstSampleNumber;

    public DoubleData(double[] values, int sampleRate, long firstSampleNumber) {
        super(values);
        this.sampleRate = sampleRate;
        this.firstSampleNumber = firstSampleNumber;
    }
}
