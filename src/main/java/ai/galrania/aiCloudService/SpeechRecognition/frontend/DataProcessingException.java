package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * Thrown by a front-end unit that cannot deliver its data. Unchecked, since getData runs inside
 * Runnables.
 */
public class DataProcessingException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
