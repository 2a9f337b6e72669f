package ai.galrania.aiCloudService.SpeechRecognition.frontend;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class uses an array of double values to represent the results of
 * analyzing speech input.
 * 
 */
public class OVector implements Cloneable, Serializable {

    protected final double[] values;

    /**
     * Creates an OVector and sets the values to the double values in the given
     * array.
     * 
     * @param values
     *            the array of doubles to use as initial values for the OVector
     */
    public OVector(final double[] values) {
        // The array is kept by reference, not copied, so in-place changes by the caller or a
        // processor show through this vector.
        this.values = values;
    }

    /**
     * Wraps a single value as a one-dimensional vector.
     */
    public OVector(final double value) {
        this(new double[] { value });
    }

    /**
     * Gets a reference to the array of values that backs this OVector.
     * 
     * @return the backing array of values
     */
    public double[] getValues() {
        return this.values;
    }

    /**
     * Returns the dimension of the vector.
     * 
     * @return the length of the vector.
     */
    public int dimension() {
        return getValues().length;
    }

    /**
     * Returns true if the given object equals this one
     * 
     * @return true if the given object equals this one
     */
    @Override
    public boolean equals(final Object obj) {

        // Equality and hashCode go by array contents. Since the values can change in place, a
        // vector used as a hash key must not be modified.
        if (obj instanceof OVector
                && Arrays.equals(this.values, ((OVector) obj).values))
            return true;
        else
            return false;

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values);
    }

    @Override
    public String toString() {
        return Arrays.toString(this.values);
    }

}
