package ai.galrania.aiCloudService.sdk.util;

import ai.galrania.aiCloudService.SpeechRecognition.GalraniaSpeechRecognizer;
import ai.galrania.aiCloudService.SpeechRecognition.RemoteServerEntity;
import ai.galrania.aiCloudService.sdk.interfaces.IGalraniaVoiceRecognizerListener;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends JSON messages to the cloud service, one HTTPS POST each, signed like the speech upload, on
 * its own thread. The answer reaches the listener's onResult (with 0), a
 * failure its onError (with CREAT_HTTP_CONN_ERROR); with a callback Handler set, the listener is
 * called on that Handler's thread.
 */
public class CommunicationUtil {
	private String mCusId;
	private String mServerUrl;
	private String mAppKey;
	private String mApi;
	private String mAppSecret;
	private String mUserId;
	private String mDevice;
	private String mSessionId;
	private IGalraniaVoiceRecognizerListener mListener;
	private Handler mCallbackHandler;
	private final BlockingQueue<String> mMessages = new LinkedBlockingQueue<String>();
	private Thread mThread;

	public void init(Context context, String cusId) {
		mCusId = cusId;
	}

	/**
	 * @param server host, optionally followed by a path, e.g. "example.com/api"
	 * @param port 0 keeps the default HTTPS port
	 */
	public void setServer(String server, int port) {
		int slash = server.indexOf('/');
		String host = slash < 0 ? server : server.substring(0, slash);
		String path = slash < 0 ? "" : server.substring(slash);
		mServerUrl = "https://" + host + (port > 0 ? ":" + port : "") + path;
	}

	public void setAuthorization(String appKey, String api, String secret, String cusId) {
		mAppKey = appKey;
		mApi = api;
		mAppSecret = secret;
		mCusId = cusId;
	}

	public void setListener(IGalraniaVoiceRecognizerListener listener) {
		mListener = listener;
	}

	public void setCallbackHandler(Handler handler) {
		mCallbackHandler = handler;
	}

	/**
	 * Starts the sending thread once; later calls keep it.
	 */
	public synchronized void startCommunication() {
		if (mThread != null) {
			return;
		}
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						post(mMessages.take());
					}
				} catch (InterruptedException e) {
					Log.i("ppp", "CommunicationUtil stopped");
				}
			}
		}, "CommunicationThread");
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Later messages carry this user and device and a new session id.
	 */
	public void startNewSession(String userId, String device) {
		mUserId = userId;
		mDevice = device;
		mSessionId = UUID.randomUUID().toString();
	}

	/**
	 * Queues the message for the sending thread.
	 */
	public void sendMessage(String json) {
		mMessages.add(json);
	}

	private void post(String json) {
		HttpURLConnection connection = null;
		try {
			String timestamp = String.valueOf(System.currentTimeMillis());
			URL url = new URL(mServerUrl
					+ RemoteServerEntity.getAuthorizationQuery(mAppKey, mApi,
							RemoteServerEntity.getSign(mAppSecret, mAppKey, mApi, timestamp), mCusId, timestamp)
					+ "&userid=" + mUserId + "&device=" + mDevice + "&session=" + mSessionId);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = connection.getOutputStream();
			os.write(json.getBytes("UTF-8"));
			os.close();
			int code = connection.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP " + code);
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			while ((size = is.read(buffer)) != -1) {
				out.write(buffer, 0, size);
			}
			is.close();
			final String result = new String(out.toByteArray(), "UTF-8");
			callBack(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onResult(result, 0);
					}
				}
			});
		} catch (IOException e) {
			Log.e("ppp", "CommunicationUtil " + e);
			callBack(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onError(GalraniaSpeechRecognizer.CREAT_HTTP_CONN_ERROR);
					}
				}
			});
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void callBack(Runnable callback) {
		if (mCallbackHandler != null) {
			mCallbackHandler.post(callback);
		} else {
			callback.run();
		}
	}
}
