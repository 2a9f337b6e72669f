/*
 * Connects a speech-capture process and a communication channel to a cloud service. init stores
 * the customer key and default server, opens the channel once, sending user and client-property
 * data, and then builds the speech process, whose callbacks forward to the listener. Typed text
 * goes through sendText, which builds a JSON message with optional location and sends it over the
 * same channel. The speech process, context, server, port, location and credentials are static, so
 * every instance shares them. setVADTailTimeout and setAuthorization use the speech process
 * without a null check, so they need init first.
 */
package ai.galrania.aiCloudService.sdk.engin;

import ai.galrania.aiCloudService.sdk.data.AppLoginData;
import ai.galrania.aiCloudService.sdk.data.GlobalData;
import ai.galrania.aiCloudService.sdk.data.SavedData;
import ai.galrania.aiCloudService.sdk.data.UserData;
import ai.galrania.aiCloudService.sdk.interfaces.IGalraniaVoiceRecognizerListener;
import ai.galrania.aiCloudService.sdk.speech.GalraniaRecognizer;
import ai.galrania.aiCloudService.sdk.util.CommunicationUtil;
import ai.galrania.aiCloudService.sdk.utils.ClientPropertyUtil;
import ai.galrania.core.voice.aec.ISpeechListener;
import ai.galrania.core.voice.aec.SpeechProcess;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GalraniaVoiceRecognizer {
	/**
	 * These codes are public and non-final, so any caller can reassign them.
	 */
	public static int LANGUAGE_SIMPLIFIED_CHINESE = 0;
	public static int LANGUAGE_TRADITIONAL_CHINESE = 1;
	
	/**
	 * Shared by all instances and read only in onSpeechResults, where it decides whether a log
	 * entry is written.
	 */
	public static boolean isSupportVoiceGrammar = false;
	private int mInputType = 0;
	public IGalraniaVoiceRecognizerListener voiceRecognizeListener = null;
	/**
	 * Static, so building a second instance replaces the context that every instance uses.
	 */
	private static Context mContext;
	public static GalraniaRecognizer mSpeechRecognizer = null;
	protected GalraniaRecognizer.IRecognizeListener mRecognizerListener = null;
	public static Location mLocation;
	protected CommunicationUtil mHttpUtil = null;
	/**
	 * Makes initCommunication start the channel and send user data only once per instance, however
	 * often it is called.
	 */
	private boolean mStartCommunication = false;

	// protocol
	public static String SERVER;
	public static int PORT = 0;
	private static String mCusId = null;
	public static final boolean SAVE_USER_PHONE_DATA = true;
	/**
	 * The context must be set here, because init, initCommunication and initRecognizer all pass it
	 * on.
	 */
	public GalraniaVoiceRecognizer(Context context) {
		this.mContext = context;
		GlobalData.init(mContext);
	}
	protected Handler mHandler;
	public static final int MSG_USER_DATA_REFRESH = 40;
	public static final int MSG_SHOW_INPUT_TEXT = 257;
	public static final int VR = 1;
	public static final int VRG = 2;
	private String versionNumber="1.0";
	private boolean InputModeRecord = true;
	/**
	 * Communication is set up before the recognizer. The speech process wires the recognizer's
	 * callbacks to voiceRecognizeListener, so setListener may run before or after init.
	 */
	public void init(String key) {
		// SERVER is set before initCommunication, so the fallback lookup there is skipped and any
		// earlier setServer value is overwritten; call setServer after init to override it.
		mCusId = key;
		SERVER = "cn.galrania.ai/cloudservice/api";
		PORT = 0;
			
		initCommunication();
		long time = System.currentTimeMillis();
		SavedData.init(mContext);
		SavedData.setVoiceRecognizeLastLoginTime(mContext, time);
		// init recognizer
		
		initRecognizer();
	}
	public void start() {
		// startCapture builds the recognizer on demand, so start works even when init has not run.
		startCapture();
		
	}
	private boolean mAllowSaveRecord = false;
	public void allowSaveRecoredData(boolean isAllowed){
		mAllowSaveRecord = isAllowed;
	}	
	private int mEndSpeakTime = 2000;
	public void setEndSpeakTime(int endTime){
		mEndSpeakTime = endTime;
	}	
	public void cancel() {
		
		// Before a recognizer exists, cancel, stop and destroy do nothing.
		if(mSpeechProcess != null)
			mSpeechProcess.cancel();
	}
	
	public void stop() {
		if(mSpeechProcess != null)
			mSpeechProcess.stop();
	}
	
	public void destroy() {
		if(mSpeechProcess != null)
			mSpeechProcess.destory();
	}
	
	
	public void setListener(IGalraniaVoiceRecognizerListener l) {
		voiceRecognizeListener = l;
		// If the channel does not exist yet, initCommunication or sendUserDataToServer passes this
		// listener on when it creates the channel.
		if (mHttpUtil != null) {
			mHttpUtil.setListener(voiceRecognizeListener);
		}
	}
	/**
	 * Static and shared; initRecognizer stops the current process before replacing it.
	 */
	public static SpeechProcess mSpeechProcess = null;
	private static String  mAppKey = null; 
	private static String  mApi = null; 
	private static String  mAppSecret = null; 
	private static String  mSeq = null; 
	protected ISpeechListener mSpeechListener = null;
	private void setSupportVoiceGrammar(boolean flag) {
		isSupportVoiceGrammar = flag;
	}
	private boolean getIfSupportVoiceGrammar() {
		return isSupportVoiceGrammar;
	}

	public void setHandler(Handler h) {
		mHandler = h;
		if (mHttpUtil != null) {
			mHttpUtil.setCallbackHandler(mHandler);
		}
	}
	private void setInputType(int type){
		mInputType = type;
	}
	public void setLocalization(int localization){
		if(mSpeechProcess != null){
			mSpeechProcess.setLocalization(localization);
		}
	}
	protected void initRecognizer() {
		// Stops the running process so the old one is not left capturing when a new one takes its
		// place.
		if(mSpeechProcess != null){
			mSpeechProcess.stop();
		}
		// The ready, VD, wake, TTS and offline-wake callbacks are empty; the other six forward
		// only when a listener is set.
		mSpeechListener = new ISpeechListener(){
			public void onSystemReady(){

			}
			public void onError(int code){
				if (voiceRecognizeListener != null) {
					voiceRecognizeListener.onError(code);
				}
			}

			
			public void onVDStart(){
				
			}
			
			public void onVDEnd(){
				
			}
			
			
			public void onCancel(){
				if (voiceRecognizeListener != null) {
					voiceRecognizeListener.onCancel();
				}
			}
			public void onSpeechStart(){
				if (voiceRecognizeListener != null) {
					voiceRecognizeListener.onBeginningOfSpeech();
				}
			}
			public void onSpeechEnd(){
				if (voiceRecognizeListener != null) {
					voiceRecognizeListener.onEndOfSpeech();
				}
			}
			public void onSpeechResults(String results,short listenLength,short talkLength){
				// Both branches make the same onResult call with 1, and the flag only adds a log
				// entry; listenLength and talkLength are not passed on.
				if (isSupportVoiceGrammar == false) {
					if (voiceRecognizeListener != null) {
						voiceRecognizeListener.onResult(results, 1);
					}
				} else {
					Log.i("ppp", "ViaVoiceRecognizer onResult()");
					if (voiceRecognizeListener != null) {
						voiceRecognizeListener.onResult(results, 1);
					}
				}
			}
			
			public void onWakeSpeechDetectd(){		

			}
			
			public void onNeedPlayTts(String text){		

			}
			
			public void onVolumeUpdate(int volumeLevel){
				if (voiceRecognizeListener != null) {
					voiceRecognizeListener.onUpdateVolume(volumeLevel);
				}
			}

			public void onActionAfterOfflineWakeUp(int wakeUpKeywords){}
			
			
		};
		mSpeechProcess = new SpeechProcess();
		mSpeechProcess.init(mContext, mSpeechListener);
	}


	public void sendText(String text) {
		// input_type 1 is the value that sendText reports in the message that processVoiceMsg
		// builds.
		mInputType = 1;
		if (mHttpUtil == null) {
			initCommunication();
		}
		processVoiceMsg(text);
	}
	
	protected void startCapture() {
		if (mSpeechProcess == null) {
			initRecognizer();
		}
		if(mSpeechProcess != null){
			mSpeechProcess.start();
		}
	}
	
	public void setLatitudeAndLongitude(double Latitude, double Longitude) {
		// The provider string only labels the Location; the coordinates come from the arguments.
		Location location = new Location("google");
		location.setLatitude(Latitude);
		location.setLongitude(Longitude);
		setLocation(location);
	}

	private void setLocation(Location location) {
		mLocation = location;
	}
	
	protected void sendUserDataToServer() {
		String[] userInfo = UserData.getUserInfo(mContext);
		// Creates the channel the same way initCommunication does, so this method also works when
		// called first; userInfo needs at least two entries for the session call below.
		if (mHttpUtil == null) {
			mHttpUtil = new CommunicationUtil();
			mHttpUtil.setCallbackHandler(mHandler);
			mHttpUtil.setListener(voiceRecognizeListener);
			mHttpUtil.init(mContext, mCusId);
			
		}
		
		mHttpUtil.startNewSession(userInfo[0], userInfo[1]);

		JSONObject json = ClientPropertyUtil.getJsonObject(mContext);
		String nickname = AppLoginData.getNickname(mContext);
		// The nickname is added only when it is non-null and non-empty, so the payload otherwise
		// carries just the client properties.
		if (nickname != null && nickname.length() > 0) {
			try {
				json.put("client_nickname", nickname);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mHttpUtil.sendMessage(json.toString());
	}
	
	public void initCommunication() {
		if (mHttpUtil == null) {
			mHttpUtil = new CommunicationUtil();
			mHttpUtil.setCallbackHandler(mHandler);
			mHttpUtil.setListener(voiceRecognizeListener);
			mHttpUtil.init(mContext, mCusId);
		}
		
		// The fallback runs only when SERVER is still null, for example when sendText comes before
		// init or setServer; software mode 0 uses a fixed host and port 0, and any other mode uses
		// the saved IP and port.
		if (SERVER == null) {
			if (GlobalData.getSoftwareMode() == 0) {
				SERVER = "api.olavoice.com";
				PORT = 0;
			}else {
				SERVER = SavedData.getmIP();
				PORT = SavedData.getmPort();
			}
		
			
		}

		
		// The server is pushed on every call, so a change to SERVER or PORT reaches an existing
		// channel.
		mHttpUtil.setServer(SERVER,PORT);
		if(mStartCommunication == false){
			mStartCommunication = true;
			mHttpUtil.startCommunication();
			sendUserDataToServer();
		}
	}
	
	protected void appendLocationInfo(JSONObject jsonObj) {
		if (mLocation != null) {
			JSONObject locationInfo = getJsonOfLocation();
			// The location is saved before "is_last" is added, so the stored copy has no flag and
			// is tagged "1" when it is reused below.
			SavedData.setmLastLocation(locationInfo.toString());
			if (locationInfo != null) {
				try {
					locationInfo.put("is_last", "0"); // user input location
					jsonObj.put("location", locationInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else { // mLocation is null
			// A location stored earlier is reused; if the saved text fails to parse, the exception
			// is caught and the message goes out without a location.
			String lastInfo = SavedData.getmLastLocation();
			if (lastInfo != null && lastInfo.length() > 0) {
				try {
					JSONObject jobj = new JSONObject(lastInfo);
					if(jobj != null){
						jobj.put("is_last", "1");
						jsonObj.put("location", jobj);
					}					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * The message sent is {"data_type":"stt","data":{"text":...,"input_type":mInputType}}, with
	 * "location" added by appendLocationInfo.
	 */
	protected void processVoiceMsg(String sVoice) {
		JSONObject jsonObj = new JSONObject();
		
		// //////////////////////////////////////////////////////////////////////
		try {

			JSONObject jsonSpeech = new JSONObject();
			jsonSpeech.put("text", sVoice);
			jsonSpeech.put("input_type",mInputType);

			jsonObj.put("data_type", "stt");
			jsonObj.put("data", jsonSpeech);
			appendLocationInfo(jsonObj);

			// Needs mHttpUtil to exist; sendText makes sure it does.
			mHttpUtil.sendMessage(jsonObj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getVersionNumber(){
		// Replaces the default "1.0" with the client's version name on every call.
		versionNumber = ClientPropertyUtil.getVersionName(mContext);
		return versionNumber;
	}
	public void setServer(String server, int port) {
		// Removes exactly one trailing slash, so "host/" becomes "host" and "host//" becomes
		// "host/".
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		SERVER = server; 
		PORT = port;
		if (mHttpUtil != null) {
			mHttpUtil.setServer(SERVER,PORT);
		}
	}
	
	public void setVADTailTimeout(int time){
		// Needs mSpeechProcess, so it must follow init or start.
		mSpeechProcess.setVADTailTimeout(time);
	}
	
	public void setAuthorization(String appKey,String api,String secret, String seq){
		mAppKey = appKey;
		mApi = api;
		mAppSecret = secret;
		mSeq = seq;
		// mCusId comes from init; the channel receives the same credentials except seq.
		mSpeechProcess.setAuthorization(appKey,api,secret,mCusId,mSeq);	

		if(mHttpUtil != null){
			mHttpUtil.setAuthorization(appKey,api,secret,mCusId);
		}
	}	
	private JSONObject getJsonOfLocation() {
		JSONObject json = new JSONObject();

		if (mLocation != null) {
			try {
				// Degrees are scaled to millionths and cut to int, so 121.5 becomes 121500000 and
				// -0.0000015 becomes -1; values up to 180 degrees fit in an int.
				json.put("longitude", (int) (mLocation.getLongitude() * 1E6));
				json.put("latitude", (int) (mLocation.getLatitude() * 1E6));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	public boolean userLogin(){
		return true;
	}
	public boolean userLogOut(){
		return true;
	}
	public void setInputModePCM(boolean mode){
		// InputModeRecord is the inverse of mode, so PCM mode true turns record mode off.
		if(mode == true){
			InputModeRecord = false;
		}else{
			InputModeRecord = true;
		}
	}	
}
