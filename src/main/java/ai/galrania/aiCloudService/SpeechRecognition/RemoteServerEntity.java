package ai.galrania.aiCloudService.SpeechRecognition;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Uploads the batches of one utterance to the recognition server, keeps the session the server
 * sets, and runs the ResultReceiver that polls for the result. A failed connection or a non-200
 * answer reaches the Handler as CREAT_HTTP_CONN_ERROR, once per utterance; later batches of that
 * utterance are not sent and no result is polled.
 */
public class RemoteServerEntity
{
    /**
     * Signed upload address, set by resetUrlInfo.
     */
    String urladdr;

    private String serverUrl;
    private String serverAddr;
    private Handler mHandler;
    private int mType;

    private HttpURLConnection mConnection;
    private String mCookie;
    private ResultReceiver mReceiver;
    private boolean mIsCancel = false;
    private boolean mConnError = false;

    private String mCusId;
    private String mAppKey;
    private String mApi;
    private String mAppSecret;
    private String mSeq;
    private String mTimestamp;
    private String mSign;

    /**
     * @param serverUrl address the batches are posted to
     * @param serverAddr address the results are polled from
     * @param handler receives results and errors
     * @param type passed to the ResultReceiver as its resource id
     */
    public RemoteServerEntity(String serverUrl, String serverAddr, Handler handler, int type)
    {
        this.serverUrl = serverUrl;
        this.serverAddr = serverAddr;
        this.mHandler = handler;
        this.mType = type;
    }

    public void setAuthorization(String appKey, String api, String secret, String cusId, String seq) {
        this.mAppKey = appKey;
        this.mApi = api;
        this.mAppSecret = secret;
        this.mCusId = cusId;
        this.mSeq = seq;
    }

    /**
     * The sign is the MD5 hex of the secret, "api=", api, "appkey=", appKey, "timestamp=",
     * timestamp and the secret again.
     */
    public static String getSign(String secret, String appKey, String api, String timestamp) {
        String text = secret + "api=" + api + "appkey=" + appKey + "timestamp=" + timestamp + secret;
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sign.append(String.format("%02x", b));
            }
            return sign.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query string that signs a request: appkey, api, timestamp, sign and cusid.
     */
    public static String getAuthorizationQuery(String appKey, String api, String sign,
                                               String cusId, String timestamp) {
        return "?appkey=" + appKey + "&api=" + api + "&timestamp=" + timestamp
                + "&sign=" + sign + "&cusid=" + cusId;
    }

    /**
     * Signs the upload address with the given timestamp and begins a new utterance: no session,
     * no cancel and no error yet.
     */
    public void resetUrlInfo(String timestamp) {
        mTimestamp = timestamp;
        mSign = getSign(mAppSecret, mAppKey, mApi, timestamp);
        urladdr = serverUrl + getAuthorizationQuery(mAppKey, mApi, mSign, mCusId, timestamp)
                + "&seq=" + mSeq;
        mCookie = null;
        mIsCancel = false;
        mConnError = false;
    }

    public void createHttpConnection() {
        if (mConnError) {
            return;
        }
        try {
            mConnection = (HttpURLConnection) new URL(urladdr).openConnection();
            mConnection.setRequestMethod("POST");
            mConnection.setDoOutput(true);
            mConnection.setConnectTimeout(10 * 1000);
            mConnection.setReadTimeout(30 * 1000);
            mConnection.setRequestProperty("Content-Type", "application/octet-stream");
            if (mCookie != null) {
                mConnection.setRequestProperty("Cookie", mCookie);
            }
        } catch (IOException e) {
            onConnectionError(e);
        }
    }

    /**
     * Posts one batch with its number, whether it is the last and whether it is Speex encoded.
     * The session cookie of the first answer is kept for the later batches and the results.
     */
    public void sendToData(byte[] data, int len, boolean isLast, int seqnum, boolean isSpeex) {
        if (mConnError || mConnection == null) {
            return;
        }
        try {
            mConnection.setRequestProperty("seqnum", String.valueOf(seqnum));
            mConnection.setRequestProperty("islast", isLast ? "1" : "0");
            mConnection.setRequestProperty("speex", isSpeex ? "1" : "0");
            OutputStream os = mConnection.getOutputStream();
            os.write(data, 0, len);
            os.close();
            int code = mConnection.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            String cookie = mConnection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                mCookie = cookie;
            }
            InputStream is = mConnection.getInputStream();
            while (is.read() != -1) {
            }
            is.close();
        } catch (IOException e) {
            onConnectionError(e);
        } finally {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    private void onConnectionError(IOException e) {
        Log.e("ppp", "RemoteServerEntity " + e);
        mConnError = true;
        mHandler.sendEmptyMessage(GalraniaSpeechRecognizer.CREAT_HTTP_CONN_ERROR);
    }

    /**
     * Before startReceiveThread this makes the receiver report the cancel; after it, the running
     * receiver is cancelled.
     */
    public void cancel() {
        mIsCancel = true;
        if (mReceiver != null) {
            mReceiver.cancel();
        }
    }

    public void startReceiveThread() {
        if (mConnError) {
            return;
        }
        mReceiver = new ResultReceiver(serverAddr, mCookie, mHandler, mType);
        mReceiver.setAuthorization(mAppKey, mApi, mAppSecret, mCusId, mTimestamp, mSign, mSeq);
        if (mIsCancel) {
            mReceiver.cancel();
        }
        new Thread(mReceiver, "ResultReceiver").start();
    }

    public void stopRunning() {
        if (mReceiver != null) {
            mReceiver.stop();
        }
    }
}
