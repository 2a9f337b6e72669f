package ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint;

import ai.galrania.aiCloudService.SpeechRecognition.frontend.DoubleData;

/**
 * Measures the volume of each block of 16-bit samples in dB and classifies the block as speech
 * when it is loud enough.
 */
public class SpeechClassifier {

    /**
     * Volume in dB from which a block counts as speech; the upload loop maps (volume-40)/4 to
     * levels 0..12 and treats levels above 6 as voice.
     */
    private static final int SPEECH_VOLUME = 68;

    private int volume = 0;

    /**
     * The volume is 10*log10 of the mean square sample value plus one, so silence gives 0 dB and a
     * full-scale 16-bit sine about 87 dB.
     */
    public SpeechClassifiedData classify(DoubleData data) {
        double energy = 0;
        double[] values = data.getValues();
        for (double value : values) {
            energy += value * value;
        }
        if (values.length > 0) {
            energy /= values.length;
        }
        volume = (int) (10 * Math.log10(energy + 1));
        return new SpeechClassifiedData(data, volume >= SPEECH_VOLUME);
    }

    /**
     * @return the volume in dB of the last classified block
     */
    public int voiceVolume() {
        return volume;
    }
}
