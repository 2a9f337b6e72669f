/*
 * Accumulates samples into a fixed-size array: append copies a slice to the tail and advances
 * occupancy, padWindow zero-fills from occupancy up to a window length, and reset only rewinds
 * occupancy, leaving old values in the array.
 */
package ai.galrania.aiCloudService.SpeechRecognition.frontend;

import java.util.Arrays;

/**
 * Double Buffer class, for windowing inside RaisedCosineWindower
 * 
 */
class DoubleBuffer {

    private final double[] buffer;

    private int occupancy;

    DoubleBuffer(final int size) {
        this.buffer = new double[size];
        this.occupancy = 0;
    }

    public int getOccupancy() {
        return this.occupancy;
    }

    public double[] getBuffer() {
        return this.buffer;
    }

    public int appendAll(final double[] src) {
        return this.append(src, 0, src.length);
    }

    /**
     * Throws an Error before copying anything when the slice would not fit, e.g. occupancy 300
     * plus length 100 in a 320-slot buffer.
     */
    public int append(final double[] src, final int srcPos, final int length) {
        if ((this.occupancy + length) > this.buffer.length)
            throw new Error(
                    "RaisedCosineWindower: overflow-buffer: attempting to fill buffer beyond its capacity.");

        System.arraycopy(src, srcPos, this.buffer, this.occupancy, length);

        this.occupancy += length;

        return this.occupancy;
    }

    /**
     * windowSize must not exceed the buffer length, and nothing is filled when occupancy already
     * reaches it.
     */
    public void padWindow(final int windowSize) {
        if (this.occupancy < windowSize) {
            Arrays.fill(this.buffer, this.occupancy, windowSize, 0.);
        }
        return;
    }

    public void reset() {
        this.occupancy = 0;
    }
}
