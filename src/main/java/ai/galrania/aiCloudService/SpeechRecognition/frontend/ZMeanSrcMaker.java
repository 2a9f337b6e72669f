/*
 * Removes the DC offset from each DoubleData block by subtracting the block's mean from every
 * value in the array getValues returned, then returns the same Data object; signals and other Data
 * pass through untouched.
 */
package ai.galrania.aiCloudService.SpeechRecognition.frontend;

//calculate the mean of a signal, subtract it from each point. 
public class ZMeanSrcMaker extends BaseDataProcessor {    
    @Override
    public Data getData() throws DataProcessingException
    {
        Data data = getPredecessor().getData();
        
        if (!(data instanceof DoubleData)) {
            return data;
        }
        
        DoubleData doubleData = (DoubleData)data;
        
        double[] values = doubleData.getValues();
        
        double sum = 0;
        for(double val: values)
        {
            sum += val;
        }
        
        // Mean of the block, e.g. values 1, 2, 6 give 3 and become -2, -1, 3; an empty array gives
        // NaN, but no value is changed.
        sum /= values.length;
        
        for(int i = 0; i < values.length; i++)
        {
            values[i] -= sum;
        }

        return data;
    }
}
