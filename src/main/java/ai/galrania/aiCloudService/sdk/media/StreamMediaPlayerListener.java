/*
 * Callback through which a stream media player reports an integer status code.
 */
package ai.galrania.aiCloudService.sdk.media;

public interface StreamMediaPlayerListener {
	void statusUpdate(int status);
}
