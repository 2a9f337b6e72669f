package ai.galrania.aiCloudService.SpeechRecognition;

import ai.galrania.aiCloudService.SpeechRecognition.frontend.Data;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.DataEndSignal;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.DataStartSignal;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.DoubleData;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.FrontEnd;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.Recorder;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.SpeechClassifiedData;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.SpeechClassifier;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.SpeechEndSignal;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.SpeechStartSignal;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.melravel.encode.Speex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Galrania Speech Recognizer.
 * 
 */
public class GalraniaSpeechRecognizer
{
    /**
     * initConnection compares mLanguageType with these values. Only LANGUAGE_SIMPLIFIED_CHINESE
     * assigns serverUrl there.
     */
    public static int LANGUAGE_SIMPLIFIED_CHINESE  = 0;
    public static int LANGUAGE_TRADITIONAL_CHINESE = 1;
    
    private static String versionName = "1.2";//version number
    private Context mContext;
    private String mServer = null;
    private int mPort = 80;
    
    // base url
    private String serverUrl;
    private String serverAddr;
    
    public static String OFFICIAL_SERVER = "speech.example";// The main server
    
    private boolean encodeSpeex = true;
    
    /**
     * Speech recognition status flag
     */
    public boolean isRecognizing = false;
    private boolean isStop = false;
    private boolean isCancel = false;
    private ArrayList<RemoteServerEntity> serverList = new ArrayList<RemoteServerEntity>();
    /**
     * Speech recognition thread
     */
    private Thread mRecognizeThread;
    /**
     * Speex Coding specific
     */
    private Speex speex = null;
    private static final int FRAME_COUNT = 100;
    /**
     * writeBuffer is refilled from index 0 for each batch of up to FRAME_COUNT frames before it is
     * sent.
     */
    private static final int BUFF_SIZE = 32000 * 2;
    /**
     * Recognition result received
     */
    protected static final int MSG_RESULT_CONNECT = 1000;
    /**
     * Request recognition results
     */
    public static final int MSG_REQ_NUM = 1001;
    /**
     * Another requests Recognition
     */
    public static final int MSG_REQ_ENABLESTART = 1002;
    /**
     * Read recognition error
     */
    public static final int ERROR_CONN_READ_RESULT = 1003;
   
    protected static final int TYPE = 0;
    /**
     * Network Error
     */
    protected static final int NET_ERROR = 10001;
    /**
     * Speex coding errors
     */
    private static final int ENCODE_ERROR = 10003;
    /**
     * Server connection is time-out
     */
    public static final int TIME_OUT = 10002;
    /**
     *  To create an HTTP connection error
     */
    public static final int CREAT_HTTP_CONN_ERROR = 10004;
    /**
     *  The localization has not been set
     */
    public static final int ERROR_SET_LOCALIZATION_IS_REQUIRED = 10005;
    /*
    * Write buffer size data is sent
    */
    private byte[] writeBuffer = null; 
    /**
     * Whether the upload is done
     */
    private boolean isDone = true; 
    /**
     *  Handler for recognition messages
     */
	private Handler mHandler;
	/**
	 * Using the input stream type 
	 */
	private int mInputType = 0;
	private String clientID = null;
	
	//Data is used to encrypt the authentication information 
	private String mCusId = null;
	private String mAppKey = null;
	private String mApi = null;
	private String mAppSecret = null;
	private String mSeq = null;

	/**
	 * Application localized language
	 */
	private static int mLanguageType = -1;

	/**
	 * new Handler() binds to the Looper of the constructing thread, so the recognizer must be
	 * created on a Looper thread. Every listener call made from here runs on that thread.
	 */
	protected  void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case MSG_RESULT_CONNECT:
						// Whether the speech recognition is cancel
						if(isCancel){
							//Until the end of the conversation, the callback is canceled
							mHandler.removeCallbacks(task);
							mListener.onCancel();
							return;
						}
						
						// speech recognition timeout exception judgment
                   	 	if(((String)msg.obj).contains("resultnochange")){
                   		 mHandler.sendMessage(mHandler.obtainMessage(TIME_OUT));
                   	 	}else{
                   		 parseResult((String)msg.obj);
                   	 	}
						break;
					case ERROR_CONN_READ_RESULT:
						//Report the error connection
						mListener.onError(NET_ERROR);
						//Remove the waiting timeout message from the message queue
						mHandler.removeCallbacks(task);
						stop();
						break;
					case TIME_OUT: 
						//Send recognition timeout exception
						mListener.onError(TIME_OUT);
						stop();
						//Remove the waiting timeout message from the message queue
						mHandler.removeCallbacks(task);
						break;
					case CREAT_HTTP_CONN_ERROR: 
						//Abnormal send creating an HTTP Connectivity
						mListener.onError(CREAT_HTTP_CONN_ERROR);
						stop();
						//Remove the waiting timeout message from the message queue
						mHandler.removeCallbacks(task);
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * If onResults throws, the exception is only printed, so the timeout removal and stop() after
	 * it are skipped.
	 */
	protected void parseResult(String obj) {
		//Report the recognition result
		try {
			mListener.onResults(obj);
			//Remove the waiting timeout message from the message queue
			mHandler.removeCallbacks(task);
			stop();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
     * @param ctx, APK running that context
     *
     * **/
    public GalraniaSpeechRecognizer(Context ctx)
    {
        this.mContext = ctx;
        // The default endpoint is OFFICIAL_SERVER plus "/Recognize" until setServer is called.
        mServer = OFFICIAL_SERVER + "/Recognize";// The default server
        initHandler();
        writeBuffer = new byte[BUFF_SIZE];
        speex = new Speex();

    }
	
    public void setServer(String server) {
		mServer = server+ "/Recognize";
		if(mServer.length()<4){
			mServer = OFFICIAL_SERVER + "/Recognize";
		}
	}
	
	/**
	 * Set Authorization
	 * **/
	public void setAuthorization(String mAppKey, String mApi, String mAppSecret, String cusid, String seq){
		this.mAppKey = mAppKey;
		this.mApi = mApi;
		this.mAppSecret = mAppSecret;
		this.mCusId = cusid;
		this.mSeq = seq;
	}
	
	/**
	 * Set which area will be parsed.
	 * **/
	public void setLocalization(int language){
		mLanguageType = language;
	}

	/**
	 * Silence time (ms) before the end of speech is detected
	 */
	private int VadTime = 3000;

	/**
	 * Set voice endpoint detection of time (custom)
	 *
	 * @param vadCount unit ms
	 */
	public void setVadTellTime(int vadCount) {
		// Values outside 1000..10000 ms do not keep the previous setting; they fall back to 3000.
		if (vadCount >= 1000 && vadCount <= 10000) {
			VadTime = vadCount;
		} else {
			VadTime = 3000;
		}
		return;
	}

	/**
	 * Set the speech agency server address and port
	 * @param server
	 */
	public void setServer(String server, int port){
        // Any server name containing "backup" is sent to the "/Recognize4" path instead of
        // "/Recognize".
        if(server.contains("backup")){
            mServer = server + "/Recognize4";  //To connect to the backup server
        }else{
            mServer = server+ "/Recognize";
        }
        if(mServer.length() < 4){
            mServer = OFFICIAL_SERVER + "/Recognize";
        }
        mPort = port;
    }

	/**
	 *  Set the input stream types, provided use of non-microphone 
	 * */		
	public void setInputType(int inputType){
		this.mInputType = inputType;
	}
    
    public String getVersionNumber(){
        return versionName;
    }

	/**
     * Initialize Connection (will deal with the front-end Server connection)
     * after initializing the connection, basically ready to go
     *
     * @return Whether the connection is completed Preparation
     */
    public boolean initConnection()
    {
    	if (this.serverList != null){
    		this.serverList.clear();
    	}
    	 // A missing localization is reported, but setup still continues. For any language other
    	 // than simplified Chinese, serverUrl keeps whatever it held before.
    	 if (mLanguageType < 0 && mListener != null){ 
    		 mListener.onError(ERROR_SET_LOCALIZATION_IS_REQUIRED);
    	 }
    	//Calibration area
         if(mLanguageType==LANGUAGE_SIMPLIFIED_CHINESE){
          	 serverUrl= "https://cn.galrania.ai/cloudservice/api";
         }
         serverAddr = serverUrl;
         // serverList is cleared and refilled with exactly one entry on each call. uploadAudioData
         // reads entry 0 for results.
         RemoteServerEntity server = new RemoteServerEntity(serverUrl,serverAddr,mHandler,TYPE);
         server.setAuthorization(mAppKey, mApi, mAppSecret, mCusId, mSeq);
         serverList.add(server);
        return true;
    }
    
    /**
     * Set the speech recognition listeners
     * 
     * @param listener Listeners
     */
    public void setListener(IGalraniaSpeechRecognizerListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Set speech recognition engine *
     */
    public boolean setEngine(String engine)
    {
        return false;
    }
    /**
     * Start recording
     */
    public void start(){
    	start(true);
    }
    
    private void stopServer(){
    	Log.e("ppp","server.stopRunning() "+serverList.size()+"***serverList.size()");
    	for(int i=0; i<serverList.size(); i++){
        	RemoteServerEntity server = serverList.get(i);
        	Log.e("ppp","server.stopRunning() ");
        	server.stopRunning();
        }
		
	}
    
    /**
     * Start recording
     */
    public void start(boolean needRecord){
        // A second start while recognizing is ignored. isRecognizing is cleared only by stop() or
        // cancel().
        if (isRecognizing) return;
        if (!mIsStop) mIsStop = true;

		isCancel = false;
		isRecognizing = true;

		frontEnd = new FrontEnd(needRecord);
		frontEnd.initialize();
		recorder = frontEnd.getRecorder();
		speechClassifier = frontEnd.getSpeechClassifier();
		if (recorder != null){
			//When completed the first start recording, callbacks begin listening
			mListener.onBeginningOfSpeech();
			recorder.startRecording();
		}

		//After establish a connection to repeat calls after initConnection method () destroyed connection
		initConnection();
		// mIsStop is static; it is cleared here, before the upload thread starts, so that a stop()
		// right after start() is kept.
		mIsStop = false;
        mRecognizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	isDone = false;
                try {
					uploadAudioData();
				} catch (Exception e1) {
				}
                // This is posted whether the upload finished or threw. The Handler switch has no
                // case for it, so it falls to default.
                Message msg = mHandler.obtainMessage(MSG_REQ_ENABLESTART, 1, 1, null);
                mHandler.sendMessage(msg);
            }
        }, "SendDataThread");

        mRecognizeThread.start();

    }
    
    /**
     * Resetting flag makes the next sendAudioData call send a start flag to the recorder again.
     */
    public void setEndFlag(){
    	recorder.setEndFlag();
    	flag = 0;
    }
   
    /**
     * flag is static, so all instances share it. A value of 0 means the next external chunk opens
     * a new stream.
     */
    private static int flag = 0;
    /**
    	 * Sending data
    	 * @param audioData The data is sent
    	 * @param size The length of the data is sent
    	 * */
    public void sendAudioData(byte[] audioData,int size){
	    	try {
				if (flag ==0) {
					recorder.setStartFlag();
					flag++;
				}
				// Chunks larger than 640 bytes are passed to the recorder as successive 640-byte
				// reads.
				if (size > 640) {
					ByteArrayInputStream is = new ByteArrayInputStream(audioData, 0, size);
					byte[] bufferTemp = new byte[640];
					int numRead = 0;
					while((numRead = is.read(bufferTemp)) != -1){
						recorder.setDataFromOutside(bufferTemp,numRead);
					}
					return;
				}
				recorder.setDataFromOutside(audioData,size);
			} catch (IOException e) {
				e.printStackTrace();
				flag = 0;
			}

    }

    /**
	 * Speech recognition variables
	 */
	private IGalraniaSpeechRecognizerListener mListener;

	private int dataLen;
	private Recorder recorder = null;
	private SpeechClassifier speechClassifier;
	private SpeechClassifiedData classify;
	private int vadCount;
	private int noiseCount;
	private int voiceVolumeReal;
	private CountDownTimer countTimer;
	private long endTime;
	private Runnable task;
	
	private FrontEnd frontEnd;
	private static volatile boolean mIsStop = false;
    /**
     * Upload voice to get the data
     */
	protected void uploadAudioData(){
		boolean isSpeexValid = speex.init();
		// If Speex init fails, the error is reported, recognition stops and the microphone is
		// released; the method returns before startReceiveThread, so no result thread is started.
		if (!isSpeexValid){
			//If the speex codec is not normal, direct memory callback Recorder
			mListener.onError(ENCODE_ERROR);
			stop();
			recorder.stopRecording();
			return;
		}
		// encodeData holds exactly one Speex frame. offset carries leftover samples across
		// DoubleData blocks, so a frame can span two blocks.
		int encodeSize = speex.getFrameSize();
		short[] encodeData = new short[encodeSize];
		byte[] encodeOutputData = new byte[encodeSize / 2];
		int offset = 0;
		int seqnum = 0;
		noiseCount = 0;
		
        int errorCount = 0;

			if (this.serverList != null){
				// One timestamp is shared by every server entry for this utterance.
				String timestamp = String.valueOf(System.currentTimeMillis());
				for(int i=0; i<serverList.size(); i++){
					RemoteServerEntity server = serverList.get(i);
					
					server.resetUrlInfo(timestamp);
				}
			}

		// Each pass collects up to FRAME_COUNT frames and sends them as one numbered chunk.
		while (!mIsStop) {
			int count = 0;//Record the number of conversion process data frame
			boolean isRunEnd = false;
			int len = 0;
			
			
			try {
				//encode data
				//Read at most 100 frames before each transmission, so it does not occupy a lot of memory
				while (count<FRAME_COUNT) {
					// Once stopped, the recorder is told to end on every remaining read.
					if(mIsStop){
						recorder.setEndFlag();
					}
					Data data = frontEnd.getData();
					// Start signals do not count toward FRAME_COUNT.
					if(data instanceof DataStartSignal || data instanceof SpeechStartSignal) {
						isRunEnd = false;
                        continue;// Continue to take data
					} else if(data instanceof DataEndSignal || data==null) {
						isRunEnd = true;
						Log.i("ppp","DataEndSignal");
						break;
                    } else if(data instanceof SpeechEndSignal){//Endpoint detection end
						Log.i("ppp","SpeechEndSignal");
                    	break;
                    }
					DoubleData buff = (DoubleData)data;

					classify = speechClassifier.classify(buff);
					int voiceVolume = speechClassifier.voiceVolume();
				   // The level is (volume-40)/4 with integer truncation. For example, 64 gives 6.
				   // Only volumes 37..91 map to 0..12 and reach the listener.
				   if ((voiceVolume-40)/4 >= 0 && (voiceVolume-40)/4 <= 12){
						mListener.onUpdateVolume((voiceVolume-40)/4);
					}
					voiceVolumeReal = (voiceVolume-40)/4;
					// Levels of 6 or below count as silence. Louder frames still count toward
					// silence until 15 of them have occurred; the 16th clears both counters.
					if ((voiceVolume-40)/4 <= 6) {
						// 正常情况
						vadCount++;
					}
					else {
						// 噪音情况
						noiseCount++;
						if (noiseCount > 15) {
							vadCount=0;
							noiseCount = 0;
						}
						else {
							vadCount++;
						}
					}
					// The threshold is measured in frames. At the default 3000 ms it is 180
					// frames; the allowed range 1000..10000 ms gives 60..600 frames.
					if((vadCount >= ((VadTime*6)/100))){
						isRunEnd = true;
						// flag is cleared so that later external audio starts a new stream.
						flag = 0;
						Log.d("ppp", "set end flag");
						vadCount = 0;
						noiseCount = 0;
						Log.i("led","voiceVolumeReal = "+voiceVolumeReal+"  noiseCount = "+ noiseCount);
						break;
					}
					double[] pcmdata = buff.getValues();
					  
					
			        if(encodeSpeex){
			        	int curSize = pcmdata.length;
						int start = 0;
						while (curSize > 0) {
							int expectedSize = 0;
							// decreaseSize is the room left in the current frame. With a 160-sample
							// frame, offset 100 and a 256-sample block, 60 samples complete one
							// frame, 160 fill another, and 36 stay pending.
							int decreaseSize = encodeSize - offset;
							if (curSize > decreaseSize) {
								expectedSize = decreaseSize;
								curSize -= decreaseSize;
							} else {
								expectedSize = curSize;
								curSize = 0;
							}
							for (int i = 0; i < expectedSize; ++i) {
								encodeData[offset++] = (short) pcmdata[start++];
							}
							if (offset == encodeSize) {
								// The encoded bytes are appended to writeBuffer. The output array
								// is zeroed after copying so that it can be reused for the next
								// frame.
								int encodedSize = speex.encode(encodeData, 0, encodeOutputData, encodeSize);
								for(int i=0;i<encodedSize;++i){
									writeBuffer[len++] = encodeOutputData[i];
									encodeOutputData[i] = 0;
								}
								offset = 0;
							}
						}
			        } else {
			        	// Raw 16-bit little-endian PCM
			        	for (int i = 0; i < pcmdata.length; ++i) {
			        		int sample = (int) pcmdata[i];
			        		writeBuffer[len++] = (byte) sample;
			        		writeBuffer[len++] = (byte) (sample >> 8);
			        	}
			        }
			       
			     
                    count += 1;
				}
				// seqnum advances once per batch, including batches where nothing was encoded.
				++seqnum;
				
				Log.d("ppp","*****before send data******"+len+"::len");
                if(len > 0){
                    for(int i = 0; i< serverList.size(); i++){
                	    RemoteServerEntity server = serverList.get(i);
                        Log.i("ppp", server.urladdr);
                        // Every non-empty batch opens a new HTTP connection to each server entry.
                        server.createHttpConnection();
                        server.sendToData(writeBuffer, len, isRunEnd,seqnum,encodeSpeex);
                        Log.i("ppp", "::data sended");
                    }
                }
                Log.d("ppp","*****after send data");
                // Only the end of an utterance falls through to the timeout set-up and the loop
                // exit.
                if(!isRunEnd)continue;
                mListener.onEndOfSpeech();
                endTime = SystemClock.currentThreadTimeMillis();
                Log.i("ppp", "uttrenceEnd task init ");
                task = new Runnable() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(TIME_OUT);
                    }
                };
                // TIME_OUT fires 8 s after the final chunk unless a result, error or cancel
                // removes task first.
                mHandler.postDelayed(task, 8000);
                
            } catch (Exception e) {
    		   e.printStackTrace();
    		    Log.i("ppp", "Exception "+e.toString());
    		   //Feedback to client error
				mListener.onError(ENCODE_ERROR);
				stop();//Stop recognition
				errorCount +=1;
    		
    	}
            // Reached only after an end of utterance or an exception, so the loop runs until one
            // of those occurs.
            break;}
		speex.close();
		// The utterance is over: release the microphone.
		recorder.stopRecording();
        Log.i("ppp","uploadAudioData() serverList.size() = "+serverList.size());
        // Only the first server entry receives results. The cancel state is passed on before its
        // receive thread starts.
        RemoteServerEntity server = serverList.get(0);
        if (isCancel) {
        	server.cancel();
        }
        server.startReceiveThread();
    }
	
	

	/**
	 *  Stop recognition, release resources.
	 */
	public void stop(){
		vadCount=0;
		mIsStop = true;
		isRecognizing = false;
	}

	/**
	 * call the abort method, will notify the front end stop recording, and notify the server connection is turned off.
	 */
	public void cancel(){
		if(!isRecognizing)return;
		isCancel = true;
		isRecognizing = false;
		stop();
	}
}
