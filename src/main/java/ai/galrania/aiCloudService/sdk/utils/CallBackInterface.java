package ai.galrania.aiCloudService.sdk.utils;

/**
 * Callback used to deliver the result of an asynchronous request.
 */

public interface CallBackInterface {
    /**
     *
     * @param response response data
     * @param actionCode request type
     * @param requestId request id
     */
    void callBack(Object response, int actionCode, int requestId);
}
