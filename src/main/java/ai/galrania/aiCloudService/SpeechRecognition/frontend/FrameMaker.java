package ai.galrania.aiCloudService.SpeechRecognition.frontend;

/**
 * Front-end stage that FrontEnd constructs but does not place in its chain.
 */
public class FrameMaker {
}
