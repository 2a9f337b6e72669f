package ai.galrania.aiCloudService.SpeechRecognition.util;

/**
 * Converts raw audio bytes to sample values.
 */
public class DataUtil {

    /**
     * Big-endian bytes to values, bytesPerValue bytes each, e.g. {0x01, 0x00} gives 256.
     */
    public static double[] bytesToValues(byte[] data, int offset, int length,
                                         int bytesPerValue, boolean signedData) {
        double[] values = new double[length / bytesPerValue];
        for (int i = 0; i < values.length; i++) {
            int pos = offset + i * bytesPerValue;
            long value = signedData ? data[pos] : (data[pos] & 0xff);
            for (int j = 1; j < bytesPerValue; j++) {
                value = (value << 8) | (data[pos + j] & 0xff);
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * Little-endian bytes to values, bytesPerValue bytes each, e.g. {0x01, 0x00} gives 1.
     */
    public static double[] littleEndianBytesToValues(byte[] data, int offset, int length,
                                                     int bytesPerValue, boolean signedData) {
        double[] values = new double[length / bytesPerValue];
        for (int i = 0; i < values.length; i++) {
            int pos = offset + i * bytesPerValue + bytesPerValue - 1;
            long value = signedData ? data[pos] : (data[pos] & 0xff);
            for (int j = 1; j < bytesPerValue; j++) {
                value = (value << 8) | (data[pos - j] & 0xff);
            }
            values[i] = value;
        }
        return values;
    }
}
