package ai.galrania.aiCloudService.sdk.speech;

/**
 * Plain holder whose public fields are set directly, with no checks.
 */
public class SpeechRecognizeData {
    /**
     Speech recognition status
     */
    public int recogStatus;
    /**
     End point detection status
     */
    public int epStatus;
    /**
     Error code of response
     */
    public int errCode;
    /**
     Error message
     */
    public String errStr;
}
