package ai.galrania.aiCloudService.SpeechRecognition.frontend;

import java.io.Serializable;

/**
 * A marker interface for objects that need to travel through the front end.
 * 
 */
public interface Data extends Serializable {

}
