/*
 * Holds one global static flag, true at start, that set_voice_type overwrites.
 */
package ai.galrania.aiCloudService.sdk.speech;

public class Constant {
    public static boolean flag = true;
    public static void set_voice_type(boolean voiceType){
        flag = voiceType;
    }
}
