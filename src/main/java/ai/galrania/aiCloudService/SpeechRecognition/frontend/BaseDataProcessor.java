package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * Base of the front-end units: keeps the predecessor that getData reads from.
 */
public abstract class BaseDataProcessor implements DataProcessor {

    private DataProcessor predecessor;

    @Override
    public void initialize() {
    }

    @Override
    public DataProcessor getPredecessor() {
        return predecessor;
    }

    @Override
    public void setPredecessor(DataProcessor predecessor) {
        this.predecessor = predecessor;
    }
}
