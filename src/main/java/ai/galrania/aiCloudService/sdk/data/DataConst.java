/*
 * Holds string tags used as "data_type" values in JSON messages, plus integer codes naming where
 * input or output comes from.
 */
package ai.galrania.aiCloudService.sdk.data;

public class DataConst {
	
	// //////////////////////////////////////////////////////////////////////////////
	// for data_type value in JSON data
	protected static final String DATA_TYPE_QUERY = "query";
	protected static final String DATA_TYPE_KEY_DATA = "data";
	
	/**
	 * These tags are protected, so only code in this package or in subclasses can read them, while
	 * the FROM_ codes below are public.
	 */
	protected static final String DATA_TYPE_RESPONSE = "Just Talk Dialog Outputs";
	protected static final String DATA_TYPE_SENTENCE = "Sentence";
	protected static final String DATA_TYPE_QUESTION = "Question";
	protected static final String DATA_TYPE_OPTION = "Selection";
	protected static final String DATA_TYPE_APP = "App";
	protected static final String DATA_TYPE_CONFIRMATION = "Confirmation";
	
	protected static final String DATA_TYPE_PREFORMAT = "PreFormatted";
	protected static final String DATA_TYPE_SDKCOMMAND = "SdkCommand";
	protected static final String DATA_TYPE_SILENTINFO = "SilentInfo";
	protected static final String DATA_TYPE_APPEX = "AppEx";	
	
	
	// //////////////////////////////////////////////////////////////////////////////
	// the input/output mode
	public static final int FROM_SERVER = 1;
	/**
	 * The codes are the distinct values 1, 2 and 3, so they are compared by value.
	 */
	public static final int FROM_MIC = 2;
	public static final int FROM_NOTIFY = 3;


}
