/*
 * Polls a recognition result URL over HTTP GET on its own thread and hands the text back to a
 * parent Handler. run() fetches every 500 ms until a body holds both "final" and "true", then
 * posts it as MSG_RESULT_CONNECT. cancel() makes the next loop turn post an empty
 * MSG_RESULT_CONNECT instead. Call setAuthorization before run() so every request carries the
 * query string. Failed fetches are counted, and past 300 the parent gets ERROR_CONN_READ_RESULT.
 */
package ai.galrania.aiCloudService.SpeechRecognition;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ResultReceiver implements Runnable
{
    private String serverUrl;

    private Handler parentHandler = null;    //Parent handler
    
    private String cookie;
    
    //Cancel identify tag definition
    private volatile boolean isRunning = false;
    /**
     * Volatile so a cancel() from another thread is seen by the polling loop on its next turn.
     */
    private volatile boolean mIsCancel = false;
    private String  allContent = ""; //Identify the results obtained.
    /**
     * Sent as arg1 of each MSG_RESULT_CONNECT message.
     */
    private int resourceID;//Client manages
    
    //Count of failed connections
    int failCount = 0;
    
    /**Authorization **/
    private String mCusid = null;
  	private String mAppKey = null;
  	private String mApi = null;
  	private String mAppSecret = null;
  	private String mTimestamp = null;
  	private String mSign = null;
  	private String mSeq = null;


    /**
     * Recipient class constructor
     *  
     * @param serverUrl 接收数据的url地址 addr
     * @param parent 父类Handler
     *  
     */
    public ResultReceiver(String serverUrl, String cookie, Handler parent, int rid)
    {
        this.serverUrl = serverUrl;
        this.cookie = cookie;
        this.parentHandler = parent;
        this.resourceID = rid;
    }

    private String connect()throws IOException{
    	return connect(false);
    }
    
    /**
	 * Set Authorization
	 */
	public void setAuthorization(String mAppKey, String mApi, String mAppSecret, String cusId, String timestamp, String sign, String mSeq){
		this.mAppKey = mAppKey;
		this.mApi = mApi;
		this.mAppSecret = mAppSecret;
		this.mCusid = cusId;
		this.mTimestamp = timestamp;
		this.mSign = sign;
		this.mSeq = mSeq;
		
		if(!serverUrl.contains("appkey")){
			serverUrl = serverUrl
					+ "?" 
					+ "appkey=" + mAppKey + "&" 
					+ "api=" + mApi + "&" 
					+ "timestamp=" + mTimestamp + "&" 
					+ "sign=" + mSign + "&" 
					+ "cusid=" + mCusid + "&" 
					+ "seq=" + mSeq +"&"
					+ "stop=1";
		}
		// Clears a pending cancel, so a receiver set up again starts polling instead of posting an
		// empty result at once.
		mIsCancel = false;
	}
	
	/**
     * Cancel the abort
     */
    public void cancel(){
    	mIsCancel = true;
    }
    
    /**
     * Returns the body decoded as UTF-8 on a 200 answer and null on any other code. Connect or
     * read trouble, including the 30 s timeouts, surfaces as an IOException to run().
     */
    private String connect(boolean isCancel)throws IOException
    {
        URL url = new URL(serverUrl);
        InputStream urlInput;
        String result = null;

        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();

        //Set the URL properties
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setConnectTimeout(30*1000);//timeout 30s
        connection.setReadTimeout(30*1000);//read timeout  30s
        if (cookie != null && !cookie.isEmpty()) {
        	connection.setRequestProperty("Cookie",cookie);
        }
        Log.i("ppp","cookie set = "+(cookie != null));
        Log.i("ppp","ResultReceiver url: "+url.getHost()+url.getPath());
        if (connection.getResponseCode() == 200) {
            urlInput = connection.getInputStream();
            if (urlInput == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte temp[] = new byte[1024];
            int size = 0;
            while ((size = urlInput.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
            urlInput.close();
            out.close();
            connection.disconnect();
            connection = null;

            result = new String(out.toByteArray(), "utf-8");
 
            Log.d("ppp", "result:" + result+"---from server");
        } else {
            connection.disconnect();
            connection = null;
        }
        // Overwritten even with null, so getResult() reflects only the latest fetch.
        allContent = result ;
        return result;
    }
    
    public String getResult(){
    	return allContent;
    }
    
    /**
     * Take the initiative to let the thread stops running the thread
     */
    public void stop(){
    	this.isRunning = false;
    }

    /**
     * Stream type: acquisition server returns the data
     */
    @Override
    public void run()
    {
    	this.isRunning = true;
    	allContent ="";
    	String result = null;
    	
    	while (this.isRunning) {
    		try {
                if (!mIsCancel) {
                	// The sleep comes before each fetch, so the first request goes out 500 ms
                	// after run() starts.
                	Thread.sleep(500);//Poll the server every 500 ms
                	
                	result = this.connect();

                	// The stripped body is what gets posted if this fetch is final, so the
                	// listener receives it without spaces.
                	if(result!=null)result = result.replace(" ", "");
                	// Two plain substring tests: a body such as {"final":true} matches, but so
                	// does any body that merely contains both words.
                	if( result!=null && (result.contains("final") && result.contains("true"))) //loop can end when the final result is received
            		{
                		Log.e("ppp"," while --result::"+result);
            			this.isRunning = false;
            			continue;
            		} else {
            			Log.e("ppp","result::"+result);
            		}
                }else{
            		// An empty string is posted. The recognizer's handler checks its own cancel
            		// flag first and reports onCancel.
            		Message msg = parentHandler.obtainMessage(GalraniaSpeechRecognizer.MSG_RESULT_CONNECT, resourceID, 1, "");
                    parentHandler.sendMessage(msg);
            		mIsCancel = false;
            		return;
            	}
			} catch (Exception e) {
				// Not reset by a successful fetch, so failures add up over the whole run. The
				// 301st sends the error, the count restarts and polling goes on.
				failCount++;
				Log.e("ppp",e.toString()+" i = " + failCount);
				if(failCount > 300){
					//notify the client after too many failures
					parentHandler.sendEmptyMessage(GalraniaSpeechRecognizer.ERROR_CONN_READ_RESULT);
					failCount=0;
				}
    		}
    	}
    	
    	// Also reached after stop(). In that case result may not be final yet, and this loop keeps
    	// fetching until it is.
    	if (!this.isRunning) {
    		try {
    			// Fetches again every 20 ms until the body holds both "final" and "true", then
    			// posts it. No body yet (a non-200 answer) is fetched again too.
    			do {
    				if(result!=null && result.contains("final") && result.contains("true")){ 
    					break;
    				}
                    result = this.connect();
                    Log.e("ppp", "result::"+result);
                    
                    Thread.sleep(20);
    			}while(true);
    			if(result!=null){
            		Message msg = parentHandler.obtainMessage(GalraniaSpeechRecognizer.MSG_RESULT_CONNECT, resourceID, 1, result);
                    parentHandler.sendMessage(msg);
            	}
			} catch (Exception e) {
				// Any failure here, including an interrupted sleep, ends the thread after one
				// error message, with no retry count.
				parentHandler.sendEmptyMessage(GalraniaSpeechRecognizer.ERROR_CONN_READ_RESULT);
    		}
    	}
        	
    }
}
