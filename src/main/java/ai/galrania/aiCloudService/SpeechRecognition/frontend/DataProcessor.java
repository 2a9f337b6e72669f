package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * An interface for all front-end units
 * 
 */
public interface DataProcessor {

    /**
     * Initializes the DataProcessor.
     */
    void initialize();

    /**
     * Returns the next Data or null if there is no more Data to return. A
     * DataProcessor must call getPredecessor().getData() to obtain its input
     * data.
     * 
     * @return the next Data or null if there is no more Data
     */
    Data getData() throws DataProcessingException;

    /**
     * Returns the predecessor of this DataProcessor.
     * 
     * @return DataProcessor or null if there is no predecessor
     */
    DataProcessor getPredecessor();

    /**
     * Sets the predecessor for this DataProcessor
     * 
     * @param predecessor
     *            the predecessor
     */
    void setPredecessor(DataProcessor predecessor);
}
