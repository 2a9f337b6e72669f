package ai.galrania.aiCloudService.SpeechRecognition.frontend.frequencywarp;

/**
 * Front-end stage that FrontEnd constructs but does not place in its chain.
 */
public class DiscreteCosineTransform2 {
}
