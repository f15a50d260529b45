/*
 * Runs one request against the audit server per task execution, chosen by the operation code that
 * SetParams sets before execute. onPreExecute shows a spinner. doInBackground switches on the code
 * and calls a private method that posts a multipart form through DoHttpPostEx, then writes the
 * parsed reply into the shared ServerManager or into this task's report fields. onPostExecute
 * builds dashboard views on the UI thread, sends the code to the main handler and closes the
 * spinner. Results and errors travel in m_bResult, m_strResult, m_nLastError and
 * m_exLastException, and audit and NFC results are queued to AuditFIFO as packets instead of being
 * posted.
 */
package com.dsi.q3check;

import URLS.URLS_2;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dsi.q3check.DataModels.AmazonPerWeekTableData;
import com.dsi.q3check.DataModels.IntIntPair;
import com.dsi.q3check.DataModels.ManagersDashboardData;
import com.dsi.q3check.DataModels.NewsInfo;
import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.DataModels.ParliamentV2DashData;
import com.dsi.q3check.DataModels.QuestionScoreInfo;
import com.dsi.q3check.DataModels.SantanderV3TableData;
import com.dsi.q3check.DataModels.SubSystem;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.DataModels.UniversalTableData;
import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.CommPacket.PacketType;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.HttpData.DataType;
import com.dsi.q3check.communication.HttpData;
import com.dsi.q3check.communication.Misc.MySSLSocketFactory;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.CustomTaskField;
import com.dsi.q3check.custom.CustomTaskGroupView;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.GUI.SeekArc;
import com.dsi.q3check.custom.QuestionScoreRule;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only LOG_IN reads the String varargs: username, password, and an integer in text form that goes
 * back to the handler as arg1. An AsyncTask instance executes once, so every report field below
 * starts empty for each request. Anything written to objServer outlives the task and is seen by
 * later requests.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
	/**
	 * Shared session state. Clients, objects, filters, reports and tag data are read from it and
	 * written into it. The LOG_IN offline fallback replaces this reference with a deserialized
	 * copy of a saved session.
	 */
	ServerManager objServer=null;
	/**
	 * Operation code taken from the constants below. doInBackground switches on it, and
	 * onPostExecute returns it to the handler as msg.what.
	 */
	int operation;
	
	/**
	 * The codes only need to be distinct, because the handler tells replies apart by msg.what
	 * alone. The values derived from other constants below keep that rule.
	 */
	public static final int CREATE_TASK=23;
	public static final int EXTERNAL_GET_AREA_CAFS=127;
	public static final int EXTERNAL_GET_OBJECTS=125;
	public static final int EXTERNAL_GET_TASK_INFO=126;
	public static final int SEND_TAG_BIN_WEIGHT=33;
	public static final int GET_USERS_FOR_TASK=22;
	public static final int GET_TASK_FIELDS=31;
	public static final int SEND_SUPPORT_TICKET=16;
	public static final int SEND_ERROR=17;
	public static final int GET_TAG_INFO=18;
	public static final int SEND_TAG_INFO=19;
	public static final int SEND_TASK_LIST=20;
	public static final int SEND_TAG_QUERY_RESULT=21;
	public static final int GET_NEWS=32;
	public static final int GET_AUDITS=3;
	public static final int GET_QUESTIONS=4;
	/**
	 * Resolves to 4 + 6 = 10, which no other code uses. It loads the object's question groups and
	 * appends them after the groups already on the active object (GetQuestions with bAddArea
	 * true).
	 */
	public static final int GET_QUESTIONS_FOR_CURRENT_AUDIT=GET_QUESTIONS+6;
	public static final int GET_OBJECTS_FOR_QR=34;
	public static final int GET_INFO_FOR_LOCATION=35;
	public static final int GET_STARTED_AREAS=36;
	public static final int SEND_NFC_VISIT_OR_AUDIT=37;
	/**
	 * Upper bound of the numbered dashboard reports that the GET_REPORT loop requests, reports 1
	 * to 8.
	 */
	private static final int MAX_REPORTS=8;
	public static final int SEND_AUDIT=5;
	public static final int GET_AUDIT_INFO=6;
	public static final int GET_REPORT=7;
	public static final int GET_PDF=8;
	public static final int SEND_BIN_INFO=9;
	public static final int FORGOTTEN_PASSWORD_STEP1=11;
	/**
	 * Each code in this chain is one above the previous, so STEP2 is 12 and the chain ends with
	 * GET_NOT_COMPLETED_LOCATIONS at 15. A code inserted into the chain would shift every code
	 * after it.
	 */
	public static final int FORGOTTEN_PASSWORD_STEP2=FORGOTTEN_PASSWORD_STEP1+1;
	public static final int SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO=FORGOTTEN_PASSWORD_STEP2+1;
	public static final int GET_MANAGERS_REPORTS=SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO+1;
	public static final int GET_NOT_COMPLETED_LOCATIONS=GET_MANAGERS_REPORTS+1;
	public static final int LOG_IN=1;
	public static final int GET_OBJECTS=25;
	public static final int GET_OBJECTS_FOR_TASK=28;
	public static final int SEND_NFC_CAF_RESULT=30;
	public static final int GET_INFO=2;
	public static final int GET_CLIENT=26;
	public static final int GET_OBJECTS_FOR_TAG=27;
	public static final int GET_ALL_TASKS=24;
	
	/**
	 * Reloads the client list, and the offline copy when offline mode is on, using the user id
	 * from the last login without logging in again.
	 */
	public static final int SYNC_DATA = 29;
	
	// Other data
	public ProgressDialog pdia;
	/**
	 * Upload packets built by SendAudit and SendNfc_caf_results: the data packet first, then image
	 * and mail packets. All of them are written to the AuditFIFO queue file in one call.
	 */
	ArrayList<CommPacket> arPackets;
	/**
	 * Reply of the most recent post. LoadSubSystems reads the Set-Cookie headers of this reply, so
	 * it must run right after the login post, before any other request replaces this value.
	 */
	HttpResponse lastHttpResponse;
	
	// Reports data
	class ReporData7{
		double[] arXVaules;
		ArrayList<String> arXLabels=new ArrayList<String>();
		String strTitle;
	}
	/**
	 * Audit counts of one object type per month, from report 1. Each array has one slot per month
	 * label. An array stays null when its category is disabled for the client or never appears in
	 * the reply.
	 */
	class ReporData1{
		ArrayList<String> arXLabels=new ArrayList<String>();
		/**
		 * Names of custom audit types, deep-copied from the object or the client, so later edits
		 * to one report entry cannot reach the shared map.
		 */
		public TwoWayHashmap<Integer, String> mapCustomAuditTypes;
		double[] clientAudits;
		double[] jointAudits;
		double[] selfAudits;
		double[] notCompletedAudits;
		double[] KPIAudits;
		double[] faileddAudits;
		double[] ReWorkAudits;
		String strTitle;
		/**
		 * Per-month counts of each custom audit type with an id above 2, keyed by the type's name.
		 */
		public TwoWayHashmap<String, double[]> mapCAT;
	}
	/**
	 * Must be called before execute, because doInBackground and onPostExecute both read the
	 * operation code.
	 */
	public void SetParams(int nOp){
		operation = nOp;
	}
	/**
	 * Holder for the bins report. The parsed bin ids and hours are stored on objServer, not in
	 * these fields.
	 */
	class BinsReportData{
		double[] arXVaules;
		ArrayList<String> arXLabels;
		String strTitle;
	}
	
	/**
	 * Allocated by ParseBinsReport, while the bin data itself goes to objServer.arBinIds and
	 * objServer.mapBinsHours.
	 */
	private BinsReportData RepBinsData;
	private ReporData7 RepData7;
	private ReporData7 RepData8;
	/**
	 * One entry per object type from report 1, plus an optional Total entry at the end. Its size
	 * is also used as an insert position when later reports are placed in arReports.
	 */
	private ArrayList<ReporData1> arRepData1;
	/**
	 * Pie data from report 4. ParseReport4 fills only the first entry.
	 */
	private ArrayList<ReporData4> arRepData4;
	/**
	 * Multi-series line data. arYValues holds one array per series, each aligned with arXLabels,
	 * and arSeriesLabels names the series in the same order.
	 */
	class ReporData2{
		ArrayList<String> arXLabels=new ArrayList<String>();
		ArrayList<double[]> arYValues=new ArrayList<double[]>();
		ArrayList<String> arSeriesLabels=new ArrayList<String>();
		String strTitle;
	}
	/**
	 * Pie slices. arTexts and arPercents are parallel arrays, and the percents are rescaled to sum
	 * 100.
	 */
	class ReporData4{
		String[] arTexts;
		double[] arPercents;
		String strTitle;
	}
	/**
	 * Result of the current operation. It starts false, and each operation sets it, often more
	 * than once. The value left when doInBackground ends is what the handler sees through
	 * isResultOK.
	 */
	public boolean m_bResult=false;
	private ReporData2 RepData2;
	/**
	 * Report 5 splits its attribute series: the entry at index 3 goes to RepData5_2 and every
	 * other entry goes to RepData5_1. Report 9000 later replaces RepData5_2 on its own.
	 */
	private ReporData2 RepData5_1;
	private ReporData2 RepData5_2;
	private ReporData2 RepData6;
	/**
	 * Question score over time, from report 11000.
	 */
	private ReporData2 repQuestionAuditScore;
	/**
	 * Detailed survey chart from report 8, used when survey_detailed_results is configured. In the
	 * dashboard it takes the place of the RepData8 averages chart.
	 */
	private UniversalBarChartData surveyReport;
	/**
	 * Survey count and survey average charts, both from report 18000.
	 */
	private UniversalBarChartData SurveysReportAvg;
	private UniversalBarChartData SurveysReportCount;
	/**
	 * Per-zone charts from reports 20000 and 19000, with one single-value series per zone.
	 */
	private UniversalBarChartData AverageScoreAllReport;
	private UniversalBarChartData NumberOfAuditsAllReport;
	/**
	 * Tables from reports 23000 and 22000.
	 */
	private UniversalTableData AmazonConsecutiveQuestions;
	private UniversalTableData AmazonFailedQuestions;
 
	public boolean isResultOK() {
		return m_bResult;
	}

	/**
	 * Day-only format used for the Date parameter of the bins report (10000).
	 */
	private SimpleDateFormat binsDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private String m_strResult="";
	/**
	 * Returns the message of the last failure. A certificate hostname error from the SSL layer is
	 * reduced to one fixed sentence, and that text is stored back, so later calls return the same
	 * sentence.
	 */
	public String GetLastError() {
		if(m_strResult!=null && m_strResult.contains("hostname in certificate")) m_strResult="hostname in certificate didn’t match";
		return m_strResult;
	}
	/**
	 * Status error code from the last server reply. DoHttpPostEx resets it to 0 before every post
	 * and sets it only when the reply's Status.Error is non-zero. GetReport and GetAuditImages
	 * treat code 1 as success, and GetQuestions sets 2 when there are no locations to audit.
	 */
	private int m_nLastError=0;
	public int GetLastErrorType() {
		return m_nLastError;
	}
	/**
	 * Exception behind the last failure, or null when none was recorded.
	 */
	private Exception m_exLastException=null;
	public Exception GetLastException(){
		return m_exLastException;
	}

	/**
	 * Value returned to the handler as msg.arg1. It holds the third login argument, 1 or 0 for
	 * failed or normal audit lists, or the requested report type.
	 */
	private int nArg1=0;
	/**
	 * Failed-audit count from report 3. The value -1 means report 3 was not loaded in this run,
	 * and onPostExecute adds the failed-audits button only for 0 or more.
	 */
	private int nFailedAudits=-1;
	/**
	 * Month, audit type filter and object type used by the drill-down requests (GetAudits by bar
	 * and GetNotCompletedLocations). The caller sets them before execute.
	 */
	int nMonth=0;
	public String strAuditTypes="";
	/**
	 * NPS tables from report 190000. ParseNPSSurvey appends to this list, so each entry in the
	 * reply adds one table.
	 */
	private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<UniversalTableData>();
	private Activity m_activity;
	private Handler m_hndMain;
	public LinkedHashMap<String, String > mapCAFConfig = new LinkedHashMap<String, String>();

	/**
	 * Keeps the activity for dialogs and resources, the handler that receives the finished
	 * message, and the shared server state.
	 */
	public ServerComm(Activity m_activity, Handler m_hndMain, ServerManager objServer) {
		this.m_activity = m_activity;
		this.m_hndMain = m_hndMain;
		this.objServer = objServer;
	}

	/**
	 * Reloads only the active client, sending its LastUpdated stamp. A null reply returns early
	 * and leaves m_bResult false, as DoHttpPostEx set it.
	 */
	private void GetCustomer() {
		try {
			String strURL = CommonURLs.URL_GET_CLIENTS ;
			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			
			builder.addTextBody("UserID", ""+objServer.nUserId);			
			builder.addTextBody("LastUpdated", ""+objServer.GetActiveClient().strLastUpdated);
			builder.addTextBody("CustomerID", ""+objServer.GetActiveClient().nId);

			JSONObject jsonRoot = DoHttpPostEx(strURL, builder);
			if(jsonRoot == null)
			{
				return;
			}
			
			JSONArray jsonData = jsonRoot.getJSONArray("Data");
			
			// Every entry is loaded into the same active client at nActiveClientIndex, so when the
			// reply has several entries the last one wins. A failed load copies the client's own
			// error text and exception and stops.
			for(int i=0;i<jsonData.length(); i++){
				JSONObject jsonClient = jsonData.getJSONObject(i);
				if(!objServer.GetActiveClient().LoadData(jsonClient, objServer.nActiveClientIndex)){
					//error loading the data
					m_bResult=false;
					m_strResult=objServer.GetActiveClient().strError;
					m_strResultDebug="URL=" + strURL + "| "+ m_strResult;
					m_exLastException=objServer.GetActiveClient().lastEx;
					return;
				}
				// Client config is reloaded only when the entry carries a Config array, so a reply
				// without it keeps the client's earlier settings.
				if(jsonClient.has("Config")) LoadClientConfig(jsonClient.getJSONArray("Config"), objServer.nActiveClientIndex);
			}
			m_bResult=true;

		} catch (Exception e) {
			// An exception here records only the message and the exception, not the debug text,
			// and m_bResult stays false.
			m_strResult=e.getMessage();
			m_exLastException=e;
		}
	}

	/**
	 * Runs on the UI thread before doInBackground. The spinner cannot be cancelled, so the user
	 * waits until onPostExecute dismisses it. The message size is the app text size times the
	 * screen density; for example 16 × 2.0 gives a 32-pixel span.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
		pdia = new ProgressDialog(m_activity);
		pdia.setCancelable(false);
		pdia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		SpannableString ss2=new SpannableString(m_activity.getString(R.string.Loading));
		ss2.setSpan(new AbsoluteSizeSpan((int) (Globals.txtSize*Globals.density)), 0, ss2.length(), 0);
		pdia.setMessage(ss2);
		pdia.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Error text prefixed with the URL of the failing request, used for error reports.
	 */
	private String m_strResultDebug="";
	public String GetLastErrorDebug() {
		return m_strResultDebug;
	}
	/**
	 * The value 0 requests the whole dashboard through the GET_REPORT loop. Any other value
	 * requests only that report, and onPostExecute then builds no views for it.
	 */
	public int nReportType=-1;
	/**
	 * GetAudits picks its URL from these flags: the by-bar flag first, then the failed-audits
	 * flag, and otherwise the active object's audits.
	 */
	public boolean bFetchFailedAudit=false;
	public boolean bFetchAuditByBar=false;
	public int nAuditsMonth=0;
	/**
	 * Sent as the type filter by the drill-down requests. Whether it is sent depends on
	 * objServer.strObjectType being something other than "Total", not on this field.
	 */
	public String strObjectType="";
	/**
	 * Runs on a worker thread, so it touches no views. Each case leaves its outcome in m_bResult
	 * and the error fields, and an unknown code does nothing.
	 */
	@Override
	protected Void doInBackground(String... arg0) {
		switch (operation) {
		case LOG_IN:
		    try{	    	
		    	// A missing or non-numeric third argument throws here, before any post is made,
		    	// and the catch below reports the login as failed.
		    	nArg1 = Integer.parseInt(arg0[2]);
		    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		        String strURL = CommonURLs.URL_LOGIN;
		        // The credentials are stored before posting so that the offline fallback can
		        // compare them with the saved session.
		        objServer.strUserName = arg0[0];
		        objServer.strPassword = arg0[1];
		        
		        builder.addTextBody("Username", arg0[0]);
				builder.addTextBody("Password", arg0[1]);
				 try{
				 // If the secure device id cannot be read, the current time in milliseconds is
				 // used as the device id for this session.
				 objServer.AndroidID = Settings.Secure.getString(Globals.activity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
				 }catch (Exception e) {
					objServer.AndroidID = "" + Calendar.getInstance().getTimeInMillis();
				}	    	
		    	
		        String versionName = "N/A";
		    	// The version name falls back to N/A when the package info lookup fails.
		    	try{versionName = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName;} catch (Exception e) {e.printStackTrace();}
		    	
		        builder.addTextBody("AndroidID", objServer.AndroidID);
				builder.addTextBody("Version", versionName);
					
				// The device memory metadata is optional: any failure here is printed, and the
				// login goes on without Android_Meta. Sizes are whole megabytes (bytes / 1048576);
				// for example 3221225472 bytes of free memory gives 3072.
				try{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService( Globals.activity.ACTIVITY_SERVICE );
				activityManager.getMemoryInfo(mi);
				double availableMegs = mi.availMem / 1048576L;
				
				Runtime runtime = Runtime.getRuntime();
				long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
				// Heap still available is the maximum heap minus the used heap, both in MB. For
				// example, a 256 MB limit with 40 MB in use leaves 216.
				long availHeapSizeInMB = runtime.maxMemory() / 1048576L - usedMemInMB;
				JSONObject MetaJson = new JSONObject();
				MetaJson.put("UserID",  "0");
				MetaJson.put("AndroidID",  "" +objServer.AndroidID);
				MetaJson.put("FreeRAM",  availableMegs);
				MetaJson.put("TotalRAM",  (double)(mi.totalMem / 1048576L));
				MetaJson.put("availHeap",  (double)availHeapSizeInMB); 
				MetaJson.put("Android_Version", Build.VERSION.RELEASE);
				builder.addTextBody("Android_Meta", MetaJson.toString());
				}catch (Exception e) {
					e.printStackTrace();
				}	
	        	
			// A null reply means a network, parse or server-status failure, and DoHttpPostEx has
			// already set the error fields.
			JSONObject jsonRoot = DoHttpPostEx(strURL, builder);
			if(jsonRoot == null)
			{
				// no server answer: fall back to the session saved for offline use
				if(Globals.GetSystemType() == Globals.eSystemTypes.AGSOne) {
		    		
		    		// Only this system type restores the saved session, and only when both the
		    		// username and the password equal the ones stored in it. Any read or cast
		    		// failure is swallowed, and the login stays failed.
		    		try (FileInputStream fis = m_activity.openFileInput("offline_data");
			    	     ObjectInputStream is = new ObjectInputStream(fis)) {
			    	    ServerManager savedobjServer = (ServerManager) is.readObject();
			    	    if(objServer.strUserName.compareTo(savedobjServer.strUserName) == 0 && objServer.strPassword.compareTo(savedobjServer.strPassword) == 0 )
			    	    {
			    	    	// The restored copy replaces both the activity's server object and
			    	    	// this task's reference. It is given the current handler and activity
			    	    	// so later calls reach the live UI.
			    	    	Globals.activity.objServer = savedobjServer;
			    	    	objServer = Globals.activity.objServer;
			    	    	objServer.m_hndMain = Globals.hndMain;
			    	    	objServer.m_activity = Globals.activity;
				    	    m_bResult = true;
			    	    }
			    	    
		    		} 
		    		catch (Exception e) {}
		    		
		    	}
				// The login ends here whether or not the saved session was restored; m_bResult
				// tells the handler which happened.
				return null;
			}

			JSONObject jsonData = jsonRoot.getJSONObject("Data");
			// The token is replaced only when the key is present and not JSON null, so an earlier
			// token survives a reply without one.
			if(jsonData.has("JWT"))
			{
				if(jsonData.isNull("JWT") == false)
				{
					Globals.strWebToken = jsonData.getString("JWT");
				}
			}
			// ID is required, and a missing key throws and fails the login. The optional keys
			// after it keep their previous values when absent, except AllowedAuditTypes, which
			// falls back to 0.
			objServer.nUserId=jsonData.getInt("ID");
			if(jsonData.has("Role"))objServer.nUserRights=jsonData.getInt("Role");
			if(jsonData.has("EnableBinScanning"))objServer.bBinsEnabled=(jsonData.getInt("EnableBinScanning")==1);
			if(jsonData.has("AllowedAuditTypes")){ objServer.nAllowedAuditTypes =jsonData.getInt("AllowedAuditTypes");} else {objServer.nAllowedAuditTypes = 0;}
			if(jsonData.has("LastAuditRequestID"))objServer.LastAuditRequestID=jsonData.getInt("LastAuditRequestID");
			if(jsonData.has("LastNFCRequestID"))objServer.LastNFCRequestID=jsonData.getInt("LastNFCRequestID");
			if(jsonData.has("Email"))objServer.UserEmail=jsonData.getString("Email");
			// User config is loaded before GetInitialData, because GetInitialData checks its
			// offline_mode key to decide whether to build the offline copy.
			if(jsonData.has("UserConfigs")) LoadUserConfig(jsonData.getJSONArray("UserConfigs"));
			
			if(jsonData.has("WSAddress"))objServer.WSAddress=jsonData.getString("WSAddress");
			
			if(jsonData.has("SystemConfigs")) LoadSystemConfig(jsonData.getJSONArray("SystemConfigs"));
			if(jsonData.has("RefreshToken")) Globals.strRefreshToken = jsonData.getString("RefreshToken");
			
			// A reply that lists sub-systems ends the login as successful without loading any
			// clients. The sub-systems take cookies from this login reply, so this must run before
			// any other post.
			if(jsonData.has("EnabledSubSystems")) {
				LoadSubSystems(jsonData.getJSONArray("EnabledSubSystems"));
				m_bResult=true; 
				return null;
			}
			
			// Loads the client list, and the offline copy when enabled; its return value becomes
			// the login result.
			m_bResult=GetInitialData(); 
			
		    }
		    catch (Exception e) {
		    	// Any JSON or parse error in the login reply fails the login, with the login URL
		    	// in the debug text.
		    	m_bResult=false;
		    	m_strResult=e.getMessage();
		    	m_strResultDebug="URL=" + CommonURLs.URL_LOGIN + "| " + m_strResult;
		    	m_exLastException=e;
		    }
		break;
		// All five object requests share one loader and differ only in the code the handler
		// receives.
		case GET_OBJECTS:
		case GET_OBJECTS_FOR_TAG:
		case GET_OBJECTS_FOR_TASK:
		case GET_OBJECTS_FOR_QR:
		case EXTERNAL_GET_OBJECTS:
			GetCustomerObjects();
		break;
		case GET_INFO_FOR_LOCATION:
			GetLocationInfo();
			break;
		case GET_STARTED_AREAS:
			GetStartedAreas();
			break;
		case GET_CLIENT:
			GetCustomer();
		break;
		case EXTERNAL_GET_AREA_CAFS:
			GetAreaCafs();
		break;
		case EXTERNAL_GET_TASK_INFO:
			GetTaskInfo();
		break;
		// Reloads the clients without a new login, using the user id from the last login.
		case SYNC_DATA:
			m_bResult=GetInitialData(); 
		break;
		case GET_ALL_TASKS:
			GetAllTasksInfo();
		break;
		case CREATE_TASK:
			SendTaskInfo();
		break;
		case GET_USERS_FOR_TASK:
			GetUsersForTask();
		break;
		case SEND_NFC_CAF_RESULT:
			SendNfc_caf_results();
		break;
		case SEND_NFC_VISIT_OR_AUDIT:
			SendNfc_VisitOrAudit();
		break;
		case GET_TASK_FIELDS:
			GetTaskFields();
		break;
		case GET_NEWS:
			GetNews();
		break;
		case SEND_TAG_BIN_WEIGHT:
			SendTagBinWeight();
		break;
		case SEND_TAG_QUERY_RESULT:
			SendTagQuestionsInfo();
		break;
		case SEND_TASK_LIST:
			SendTaskList();
		break;
		case SEND_TAG_INFO:
			SendTagInfo();
		break;
		case GET_TAG_INFO:
			GetTagInfo();
		break;
		case SEND_ERROR:
			SendError();
		break;
		case SEND_SUPPORT_TICKET:
			CreateSupportTicket();
		break;
		case GET_AUDITS:
			// arg1 tells the handler which list came back: 1 for failed audits and 0 otherwise.
			// The by-bar flag does not change it.
			if(bFetchFailedAudit)nArg1=1;else nArg1=0;
			GetAudits();		
		break;
		case GET_AUDIT_INFO:
			// The audit's own question groups must be loaded first, because GetAuditInfo matches
			// the saved answers into them by question id. If loading the groups failed, the
			// answers are not requested.
			GetQuestions(false, false);
			if(m_bResult)GetAuditInfo();
		break;
		case SEND_AUDIT:
			SendAudit();
		break;
		case GET_QUESTIONS_FOR_CURRENT_AUDIT:
			// true, true: the object's questions are appended as a new area after the groups
			// already on the active object.
			GetQuestions(true, true);
		break;
		case GET_NOT_COMPLETED_LOCATIONS:
			GetNotCompletedLocations();
		break;
		case GET_QUESTIONS:
			// Object questions that replace the active object's groups.
			GetQuestions(true, false);
		break;
		case GET_REPORT:
			// arg1 carries the report type so the handler knows whether a full dashboard or a
			// single report was refreshed.
			nArg1=nReportType;
			// The value 0 builds the whole dashboard in the steps below. Any other value requests
			// only that report, and no views are rebuilt.
			if(nReportType==0){
				// Filters are prepared before any report is requested, because GetReport sends the
				// current filter values with each request.
				GetDashFilters();
				// Reports are requested in order from 1 to 8. Report 1 must come first, because
				// later code reads arRepData1 (the default type of report 11000 and the placement
				// of reports in onPostExecute). m_bResult ends as set by the last report that
				// changed it.
				for(int i=1;i<=MAX_REPORTS;i++){
					// With the subdash flag, reports 3 and 5 are skipped.
					// disable_team_percentage_and_qhse skips report 5, and the fourth check keeps
					// only report 1.
					if((objServer.GetActiveClient().bSantanderDashboard) && (i == 3))continue;
					if((objServer.GetActiveClient().bSantanderDashboard) && (i == 5))continue;
					if(objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_percentage_and_qhse") && ((i == 5)))continue;
					if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") && ((i > 1)))continue;
					GetReport(i);
					// The loop stops after report 6, so reports 7 and 8 are requested only for
					// client id 44 or when dashboard_show_survey is set. onPostExecute uses the
					// same condition to decide whether to add the survey charts.
					if(i == 6){
						if(objServer.GetActiveClient().nId == 44) {
							continue;
						}
						if(objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey")) {
							continue;
						}
						
						break;
					}
				}
				// Client type 7 also gets report 9000, which replaces the RepData5_2 series that
				// report 5 built with a per-month series.
				if(objServer.GetActiveClient().nType == 7){
					GetReport(9000);
				}
				// The subdash flag adds report 11000 and report 170000 (a table and charts).
				// Report 11000 is also requested by the questions_dash flag below, so a client
				// with both flags requests it twice.
				if(objServer.GetActiveClient().bSantanderDashboard){
					GetReport(11000);
					GetReport(170000);
				}
				if(objServer.GetActiveClient().bParliamentDashboard){
					GetReport(180000);
				}
				if(objServer.GetActiveClient().bNetworkRailDashboard){
					GetReport(11000);
				}
				
				// Each remaining report is requested only when its client config key is present.
				// onPostExecute checks the same keys before adding the matching views.
				if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash")) {				
					GetReport(17000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1")) {				
					GetReport(190000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results")) {				
					GetReport(18000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("average_of_audits_all_objects")) {				
					GetReport(20000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("number_of_audits_all_objects")) {				
					GetReport(19000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("average_score_by_weeks_all_objects")) {				
					GetReport(21000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("failed_audit_questions_table")) {				
					GetReport(22000);
				}
				if(objServer.GetActiveClient().mapClientConfig.containsKey("consecutive_question_fails_table")) {				
					GetReport(23000);
				}
				
				
			}
			else
				GetReport(nReportType);
		break;
		case GET_PDF:
			GetPdf();
		break;
		case SEND_BIN_INFO:
			SendBinInfo();
		break;
		case FORGOTTEN_PASSWORD_STEP1:
			ForgottenPasswordStep1();
		break;
		case FORGOTTEN_PASSWORD_STEP2:
			ForgottenPasswordStep2();
		break;
		case SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO:
			SantanderLastMonthsAuditInfo();
		break;
		case GET_MANAGERS_REPORTS:
			GetManagersReports();
		break;
			
		default:
			break;
		}
		return null;
	}
	

	
	//Get NFC object tags
	private void GetAllNFCtags()
	{
		// Loads every NFC tag the user can scan, for offline use; GetInitialData calls it. The tag
		// map is replaced only when the reply has entries, so an empty reply keeps the earlier
		// map. Each tag's action is derived from its Action string in the same way as in
		// GetTagInfo.
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("UserID", objServer.nUserId+"");			

			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_ALL_TAGS, builder);
			if(response == null) return;
			
			JSONArray arData = response.getJSONArray("Data");
			
	        if(arData.length() > 0){
	        	objServer.mapNFCTags = new TwoWayHashmap<String, NfcTagInfo>();	        	
	        }
	        
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	JSONObject objNFCTag = arData.getJSONObject(i);
	        	
	        	NfcTagInfo tagInfo = new NfcTagInfo();
	        	tagInfo.LoadTagInfo(objNFCTag);
	        	
	        	
	        	// Action is required. A tag without it throws and ends the whole load, and the
	        	// tags already put into the new map are kept.
	        	String strAction = objNFCTag.getString("Action");
	        	
	        	// A server message takes the place of the default texts that some actions set
	        	// below. An empty string means no message was sent.
	        	if(objNFCTag.has("message") && !objNFCTag.isNull("message")){
	        		tagInfo.strToShow = objNFCTag.getString("message");
	        	}
	        	else{
	        		tagInfo.strToShow = "";
	        	}
	        	
	        	// An unknown action leaves the action as LoadTagInfo set it. That action is still
	        	// copied into action_backup, and the tag is stored.
	        	if(strAction.compareTo("create_audit") == 0){
	        		tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        		tagInfo.nClientID = objNFCTag.getInt("customer_id");
	        		tagInfo.nObjectID = objNFCTag.getInt("object_id");
	        		
	        		if(objNFCTag.has("location_id") && !objNFCTag.isNull("location_id")){
	        			tagInfo.nLocationID = objNFCTag.getInt("location_id");
	        		}
	        	}
	        	else if(strAction.compareTo("caf_scan") == 0){
	        		tagInfo.action = ServerManager.TagActions.CAF_SCAN;
	        	}
	        	else if(strAction.compareTo("create_task") == 0){
	        		tagInfo.action = ServerManager.TagActions.SHOW_TASK_LIST;
	        		tagInfo.arTaskControls = new ArrayList<>();
	        		
	        		// Task-list tags carry a tree of controls. Each top-level child becomes either
	        		// a check box, or a group box followed by all its descendants (through
	        		// ParseChilds), so arTaskControls is a depth-first list.
	        		tagInfo.strTaskListName = objNFCTag.getJSONObject("TaskList").getString("tasklist_name");
	        		tagInfo.nTaskListID = objNFCTag.getJSONObject("TaskList").getInt("tasklist_id");
	        	
	        		JSONArray arChilds = objNFCTag.getJSONObject("TaskList").getJSONArray("tasklist_childs");
	        		for(int j = 0; j < arChilds.length(); j++){
	        			JSONObject objJSON = arChilds.getJSONObject(j);
	        			if(objJSON.has("childs")){
	        				CustomAuditField tempField = new CustomAuditField(CustomAuditField.Types.GROUP_BOX, objJSON.getString("text"), null, false);
	        				JSONArray arInternalChilds = objJSON.getJSONArray("childs");
	        				tempField.SetID(objJSON.getInt("child_id"));
	    					tempField.SetParentID(objJSON.getInt("parent_id"));
	    					tempField.bBiggerMargins = true;
	    					tagInfo.arTaskControls.add(tempField);
	        				ParseChilds(arInternalChilds, tagInfo);
	        			}
	        			else{
	        				CustomAuditField tempField = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, objJSON.getString("text"), null, false);
	    					tempField.SetID(objJSON.getInt("child_id"));
	    					tempField.SetParentID(objJSON.getInt("parent_id"));
	    					tempField.bBiggerMargins = true;
	    					tagInfo.arTaskControls.add(tempField);
	        			}
	        		}
	        		// A free-text Comment control is always appended last. SendTaskList sends any
	        		// text control as the comment field, not as a child result.
	        		CustomAuditField tempField = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Comment", null, false);
	        		tempField.bBiggerMargins = true;
	        		tagInfo.arTaskControls.add(tempField);
	        	}
	        	else if(strAction.compareTo("training_or_visit") == 0){
	        		tagInfo.action = ServerManager.TagActions.TRAINING_OR_VISIT;
	        		if(objNFCTag.has("TaskID") && !objNFCTag.isNull("TaskID")){
	        			tagInfo.nAuditTaskID = objNFCTag.getInt("TaskID");
	        		}
	        	}
	        	else if(strAction.compareTo("collection_or_wash") == 0){
	        		tagInfo.action = ServerManager.TagActions.COLLECTION_OR_WASH;
	        	}
	        	else if(strAction.compareTo("visit_or_audit") == 0){
	        		tagInfo.action = ServerManager.TagActions.VISIT_OR_AUDIT;
	        	}
	        	else if(strAction.compareTo("register_action") == 0){
	        		tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        		if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Activity registered!";
	        	}
	        	else if(strAction.compareTo("equipment") == 0){
	        		tagInfo.action = ServerManager.TagActions.ADD_TO_AUDIT;
	        		if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Equipment added successfully.";
	        	}
	        	else if(strAction.compareTo("register_action_start_end") == 0){
	        		tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        		
	        		// status decides the default text: start gives Activity Started!, and any
	        		// other value gives Activity Finished!.
	        		if(objNFCTag.getString("status").compareTo("start") == 0){
	            		if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Activity Started!";
	            	}
	        		else{
	        			if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Activity Finished!";
	        		}
	        	}
	        	else if(strAction.compareTo("register_action_start_end_with_questions") == 0){
	        		tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        		
	        		if(objNFCTag.getString("status").compareTo("start") == 0){
	            		if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Activity Started!";
	            	}
	        		else{
	        			//Start new audit! If user has an attached audit config
	        			if(objServer.GetClientByID(tagInfo.nClientID) != null && 
	        					objServer.GetClientByID(tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id")){
	        				// The config value is the object id to audit. A non-numeric value
	        				// throws and ends the load.
	        				tagInfo.nObjectID = Integer.parseInt(objServer.GetClientByID(tagInfo.nClientID).mapClientConfig.get("nfc_scan_audit_object_id"));
	        				tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        			}
	        			else{
	        				// Without that config, the end scan opens the questions, and the
	        				// action result id they are sent with is kept.
	        				tagInfo.action = ServerManager.TagActions.END_ACTIVITY_START_QUERY;
	        				tagInfo.nResultID = objNFCTag.getInt("action_result_id");
	            			if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Activity Finished!";
	        			}        			
	        		}
	        	}
	        		
	        	// The derived action is also recorded in action_backup, and then the tag is stored
	        	// under its tag number.
	        	tagInfo.action_backup = tagInfo.action;
	        	objServer.mapNFCTags.put(tagInfo.strTagNumber,tagInfo);
	        }        
	        
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			return;
		}		
	}

	//Get CAFs assigned to NFC sublocations
	private void GetAllNFCcafs()
	{
		// Loads the CAFs attached to each NFC sublocation, keyed by sublocation ID, for offline
		// use. The map is replaced only when the reply has entries.
		try
		{			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("UserID", objServer.nUserId+"");
							
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_CAFS, builder);
			if(response == null) return;
			
			JSONArray arData = response.getJSONObject("Data").getJSONArray("SublocationCafs");
			
			
	        if(arData.length() > 0){
	        	objServer.mapCafsToSubLocation = new TwoWayHashmap<Integer, ArrayList<CustomAuditField>>();	        	
	        }
	        
	        for(int i = 0; i < arData.length(); i++)
	        {
	            JSONObject objAuditLocation = arData.getJSONObject(i);
	            
	            ArrayList<CustomAuditField> arCAFs = new ArrayList<CustomAuditField>();            
	            JSONArray arCAFsData = objAuditLocation.getJSONArray("Cafs");
	            for(int j = 0; j < arCAFsData.length(); j++)
	            {
	            	JSONObject objCAF = arCAFsData.getJSONObject(j);
	            	// Each CAF is built by the field's own JSON factory. A malformed CAF throws
	            	// and ends the load, keeping the sublocations read so far.
	            	CustomAuditField nextCAF = CustomAuditField.CustomAuditFieldFromJson(objCAF);
	            	arCAFs.add(nextCAF);
	            }
	            
	            objServer.mapCafsToSubLocation.put(objAuditLocation.getInt("ID"), arCAFs);
	        }
	        
		}
		catch (Exception e)
		{
			e.printStackTrace();
			m_strResult = e.getMessage();
			m_exLastException = e;
			return;
		}
		
	}
	
	
	//Get objects of the active customer
	private void GetCustomerObjects()
	{
		// Reloads the active client and its objects. The object array is reused when its length
		// matches the reply and rebuilt otherwise. Each object's audit config is applied and the
		// city lists are extended; in offline mode each object's questions are fetched as well.
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
			builder.addTextBody("UserID", objServer.nUserId + "");
			builder.addTextBody("LastUpdated", "" + objServer.GetActiveClient().strLastUpdated);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_OBJECTS , builder);
			
			// A failed post returns with m_bResult false, as DoHttpPostEx set it.
			if(response == null)return;

			// A reply without Customer counts as success and changes nothing, including
			// LastUpdated.
			if(!response.getJSONObject("Data").has("Customer")){
				m_bResult = true;
				return;
			}
			
			long lStartTime = System.currentTimeMillis();
			
			// Only the first customer entry is read, and it must describe the active client.
			JSONObject objCustomer = response.getJSONObject("Data").getJSONArray("Customer").getJSONObject(0);
			
			if(!objServer.GetActiveClient().LoadData(objCustomer, objServer.nActiveClientIndex))
			{
				m_bResult = false;
    			m_strResult = objServer.GetActiveClient().strError;
    			m_strResultDebug = "URL=" + CommonURLs.URL_GET_CLIENTS + "| " + m_strResult;
    			m_exLastException = objServer.GetActiveClient().lastEx;
                return;
			}
			
			if(objCustomer.has("Config")){
				JSONArray arConfigs = objCustomer.getJSONArray("Config");				
				LoadClientConfig(arConfigs, objServer.nActiveClientIndex);			
			}

			JSONArray arData = response.getJSONObject("Data").getJSONArray("Objects");
			// An empty Objects array leaves the objects and the city list as they were.
			if(arData.length() > 0){
				objServer.GetActiveClient().arCities = new ArrayList<String>();
				// The city list is rebuilt from scratch, starting with a placeholder entry at
				// index 0.
				objServer.GetActiveClient().arCities.add("--- " + m_activity.getString(R.string.City) + " ---");
				
			    // Rebuilding the array also resets the last active client and object indexes to
			    // -1. When the size matches, the existing ObjectInfo instances are reloaded in
			    // place and those indexes are kept.
			    if(objServer.GetActiveClient().arObjects == null || objServer.GetActiveClient().arObjects.length != arData.length()){
			    	objServer.nActiveClientIndexLast = -1;
				    objServer.nActiveObjectIndexLast = -1;
			        objServer.GetActiveClient().arObjects = new ObjectInfo[arData.length()];
			    }
			    
			    for(int i = 0; i < arData.length(); i++)
			    {
			        JSONObject objAuditLocation = arData.getJSONObject(i);
			        // Only empty slots get a new ObjectInfo; a reused slot is reloaded into the
			        // same instance.
			        if(objServer.GetActiveClient().arObjects[i] == null)
			        {
			        	objServer.GetActiveClient().arObjects[i] = new ObjectInfo();
			        }
			        
			        // The first object that fails to load stops the loop with that object's error.
			        // Objects before it are already updated.
			        if(!objServer.GetActiveClient().arObjects[i].LoadData(objAuditLocation, i, objServer.GetActiveClient())){
			            m_bResult = false;
		    			m_strResult = objServer.GetActiveClient().arObjects[i].strError;
		    			m_strResultDebug = "URL=" + CommonURLs.URL_GET_OBJECTS + "| " + m_strResult;
		    			m_exLastException = objServer.GetActiveClient().arObjects[i].lastEx;
		                return;
			        }
			        
			        // City list shared across all clients; this loop only adds to it.
			        if(!objServer.arAllCLientsCities.contains(objServer.GetActiveClient().arObjects[i].strCity)){
			        	objServer.arAllCLientsCities.add(objServer.GetActiveClient().arObjects[i].strCity);
			        }
			            
					// Audit config must be loaded before the hide_object check below, because that
					// check reads mapAuditConfig.
					if (objAuditLocation.has("AuditConfig"))
						LoadAuditConfig(objAuditLocation.getJSONArray("AuditConfig"), i);
					
					// Cities of objects hidden by hide_object are not offered, but the object
					// itself is still loaded.
					if(!objServer.GetActiveClient().arCities.contains(objServer.GetActiveClient().arObjects[i].strCity)){
						if(!objServer.GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object"))
							objServer.GetActiveClient().arCities.add(objServer.GetActiveClient().arObjects[i].strCity);
					}
					
					//Offline mode, load questions for the object
					if(objServer.mapUserConfig.containsKey("offline_mode") && 
							objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode")){
                    	Globals.bOfflineMode = true;
                    	// The object is made active before GetQuestions so that the questions load
                    	// for object i; it keeps the area fields that came with them. After the loop
                    	// the last object stays active.
                    	objServer.SetActiveObject(i);
                    	GetQuestions(true, false);
                    	objServer.GetActiveObject().arAreaCafs = objServer.arAreaCafs;
                    }
                    else{
                    	Globals.bOfflineMode = false;
                    }        	
			    }
			}
			
			// The new stamp is stored only after all objects have loaded, so a failed run sends
			// the old stamp again next time.
			if(response.has("LastUpdated")){
	        	objServer.GetActiveClient().strLastUpdated = response.getString("LastUpdated");
	        }
		    	
			Log.d("TIME - " , "GetCustomerObjects : " + (System.currentTimeMillis()-lStartTime));
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			return;
		}

		m_bResult = true;
	}
	
	//Get started (uncompleted) areas of the active object
	private void GetStartedAreas()
	{
		// Asks which areas of the active object have started audits that are not finished. The
		// reply is a plain array of ids, stored in reply order, and it replaces the earlier array
		// on success.
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("UserID", objServer.nUserId + "", contentType);
			builder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_STARTED_AREAS, builder);
			if(response == null) return;
			
			JSONArray arData = response.getJSONArray("Data");
			objServer.arUncompletedObjectAreas = new int[arData.length()];
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	objServer.arUncompletedObjectAreas[i] = arData.getInt(i);
	        }
	        
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}		
		m_bResult = true;
	}
	
	//Get qr location info, returns location info description (CAFs) only
	private void GetLocationInfo()
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("UserID", objServer.nUserId + "", contentType);
			// The caller must set QRInfoLocationID from the scanned code before execute.
			builder.addTextBody("LocationID", objServer.QRInfoLocationID + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_LOCATION_INFO, builder);
			if(response == null) return;
			
			// Each ViewData entry becomes a text field labelled by its key and filled with its
			// value. The list is replaced on every successful reply.
			JSONArray arData = response.getJSONObject("Data").getJSONArray("ViewData");
			objServer.arInfoCafs = new ArrayList<CustomAuditField>();
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	JSONObject jsonCAF = arData.getJSONObject(i);
	        	
	        	CustomAuditField nextCaf = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, jsonCAF.getString("key"), null, false);
	        	nextCaf.Value = jsonCAF.getString("value");
	        	objServer.arInfoCafs.add(nextCaf);
	        }
	        
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}		
		m_bResult = true;
	}
	
	
	//Get info for 1 task
	private void GetTaskInfo()
	{
		// Loads the selected task's details, then the users of its object. The two posts run in
		// order; if the second fails, the task data from the first is already stored but m_bResult
		// is left false.
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			// nSelectedTask must be a valid index into arTasks; an invalid index throws and fails
			// the request.
			builder.addTextBody("TaskID", objServer.arTasks.get(objServer.nSelectedTask).nId + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_TASK_BY_ID, builder);
			if(response == null) return;
			
			TaskInfo objTaskInfo = objServer.arTasks.get(objServer.nSelectedTask);
			// Groups is read before LoadData, so a reply without it fails before the task object
			// changes.
			JSONArray arData = response.getJSONObject("Data").getJSONArray("Groups");
			objTaskInfo.LoadData(response.getJSONObject("Data"));
			
			objTaskInfo.arTaskCafs = new ArrayList<CustomTaskField>();
			objTaskInfo.arGroupViews = new ArrayList<CustomTaskGroupView>();
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	JSONObject jsonGroup = arData.getJSONObject(i);
	        	// The group's position (i) is passed to the group view and also stored in each
	        	// field's nGroupID. Fields are therefore linked to groups by list index, not by
	        	// server id.
	        	CustomTaskGroupView newGroup = new CustomTaskGroupView(jsonGroup, i);
	        	objTaskInfo.arGroupViews.add(newGroup);
	        	JSONArray arFields = jsonGroup.getJSONArray("Fields");
	        	for(int j = 0; j < arFields.length(); j++){
	        		CustomTaskField nextField = CustomTaskField.CustomTaskFieldFromJson(arFields.getJSONObject(j));
	        		if(nextField != null){
	        			nextField.nGroupID = i;	
	        			nextField.bBiggerMargins = true;
	        			objTaskInfo.arTaskCafs.add(nextField);
	        		}
	        	}
	        }
	        
	        MultipartEntityBuilder builder2 = MultipartEntityBuilder.create();
	        
	        builder2.addTextBody("CustomerID", objTaskInfo.nClientID + "");
	        builder2.addTextBody("ObjectID", objTaskInfo.nObjectID + "");
	        builder2.addTextBody("UserID", objServer.nUserId + "");
	        
	        JSONObject response2 = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_USERS, builder2);
			if(response2 == null) return;
	        
	        // The user map is rebuilt from the second reply, as user id to display name.
	        objServer.mapUsersForTask = new TwoWayHashmap<Integer, String>();
	        JSONArray arUsers = response2.getJSONArray("Data");
	        for(int i = 0; i < arUsers.length(); i++){	        	
	        	objServer.mapUsersForTask.put(arUsers.getJSONObject(i).getInt("ID"), arUsers.getJSONObject(i).getString("Name"));
	        }      
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}		
		m_bResult = true;
	}
	
	//Get user tasks
	private void GetAllTasksInfo()
	{
		// Replaces the task list with the user's tasks. On failure the earlier list stays.
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("UserID", objServer.nUserId + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_TASKS, builder);
			if(response == null) return;
			
			objServer.arTasks = new ArrayList<TaskInfo>();
			JSONArray arData = response.getJSONObject("Data").getJSONArray("tasks");
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	TaskInfo nextInfo = new TaskInfo();
	        	nextInfo.LoadData(arData.getJSONObject(i));
	        	objServer.arTasks.add(nextInfo);
	        }
	        
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}		
		m_bResult = true;
	}

	//Upload main task data
	private void SendTaskInfo()
	{
		// Creates a task for the active client and object. Each prepared field is sent as its own
		// form part named after the field, and the new task's custom fields go as one JSON array
		// of K/V pairs. The returned TaskID is stored on the active task before its images are
		// uploaded.
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("CreatedBy", objServer.nUserId + "", contentType);
			builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
			builder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");

			for(int i = 0; i < objServer.arCTFsToSend.size(); i++){			            	
				builder.addTextBody(objServer.arCTFsToSend.get(i).strValueName, objServer.arCTFsToSend.get(i).GetValue());

				// Double drop-downs send a second value under their second name, so one field can
				// add two form parts.
				if(objServer.arCTFsToSend.get(i).nType == CustomTaskField.Types.DOUBLE_DROPDOWN){
					builder.addTextBody(objServer.arCTFsToSend.get(i).strValue2Name, objServer.arCTFsToSend.get(i).GetValue2());				            		
				}
			}
			
			TaskInfo newTaskInfo = objServer.GetActiveObject().newTaskInfo;

			JSONArray arCustomFields = new JSONArray();
        	for(int i = 0; i < newTaskInfo.arTaskCafs.size(); i++){
				JSONObject objJSON = new JSONObject();
				objJSON.put("K", newTaskInfo.arTaskCafs.get(i).strValueName);
				objJSON.put("V", newTaskInfo.arTaskCafs.get(i).GetValue());
				arCustomFields.put(objJSON);
	        }
        	
        	// CustomFields is left out entirely when the new task has no custom fields.
        	if(newTaskInfo.arTaskCafs.size() > 0){
        		builder.addTextBody("CustomFields", arCustomFields.toString());
        	}
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_ADD_NEW_TASK, builder);
			if(response == null) return;
			
			objServer.GetActiveTask().nId = response.getJSONObject("Data").getInt("TaskID");
			
		}
		catch (Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}
		
		//Upload task images
		objServer.GetActiveTask().SendImages(true);
		// Images are cleared only after SendImages(true) returns. A failed post above returns
		// earlier and keeps the images.
		objServer.GetActiveTask().ClearImages();
		
		// m_bResult is set after the image calls, so it reflects only the task post.
		m_bResult = true;
	}

    private void GetUsersForTask()
    {
        // Users of the active object, as id to name, used to assign a task. The map is replaced
        // only on success.
        try
        {
            MultipartEntityBuilder objMultipartEntityBuilder = MultipartEntityBuilder.create();
            objMultipartEntityBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
            objMultipartEntityBuilder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
            objMultipartEntityBuilder.addTextBody("UserID", objServer.nUserId + "");

            JSONObject  objReply = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_USERS, objMultipartEntityBuilder);

            if(objReply == null)
                return;

            objServer.mapUsersForTask = new TwoWayHashmap<Integer, String>();
            JSONArray   objData = objReply.getJSONArray("Data");

            for(int i = 0; i < objData.length(); i++)
            {
                objServer.mapUsersForTask.put(objData.getJSONObject(i).getInt("ID"), objData.getJSONObject(i).getString("Name"));
            }
        }
        catch(Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void GetNotCompletedLocations()
    {
        // Drill-down list of locations without completed audits for one chart bar. It sends the
        // customer, type, audit type and month, then every other filter that is selected or always
        // present.
        try
        {
            MultipartEntityBuilder objMultipartEntityBuilder = MultipartEntityBuilder.create();
            objMultipartEntityBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");


            // The check reads objServer.strObjectType, while the value sent is this task's
            // strObjectType field. A "Total" bar sends no type.
            if(!"Total".equals(objServer.strObjectType))
            {
                objMultipartEntityBuilder.addTextBody("ObjectType", strObjectType);
            }
            objMultipartEntityBuilder.addTextBody("JointFilter", strAuditTypes);
            objMultipartEntityBuilder.addTextBody("Month", nMonth + "");
            // Month and JointFilter are already sent above
            for(int i = 0; i < objServer.filters.size(); i++)
            {
                    if(
                           objServer.filters.get(i).strFilterName.compareTo("Month") != 0 &&
                           objServer.filters.get(i).strFilterName.compareTo("JointFilter") != 0)
                        if(objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
            {
                objMultipartEntityBuilder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue());
            }
            }


            JSONObject  objReply = DoHttpPostEx(CommonURLs.URL_GET_NOT_COMPLETED_LOCATIONS, objMultipartEntityBuilder);

            if(objReply == null)
                return;

            objServer.mapNotCompletedLocations = new LinkedHashMap<>();
            JSONArray   objData = objReply.getJSONArray("Data");

            for(int i = 0; i < objData.length(); i++)
            {
                // Keys are prefixed with the entry index so that repeated names stay separate and
                // the LinkedHashMap keeps reply order. For example, entries named A, B, A become
                // 0A, 1B and 2A.
                objServer.mapNotCompletedLocations.put(i + objData.getJSONObject(i).getString("Name"), objData.getJSONObject(i).getString("Value"));
            }
        }
        catch(Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

	private void GetManagersReports()
	{
		// Managers dashboard: posts every filter that is selected or always present, and keeps the
		// parsed ManagersDashboardData on objServer for onPostExecute.
		try
		{
			MultipartEntityBuilder objMultipartEntityBuilder = MultipartEntityBuilder.create();
			Charset utf8Charset = Charset.forName("utf-8");
			ContentType utf8ContentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), utf8Charset);

			for(int i = 0; i < objServer.filters.size(); i++)
			{
				if(objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
                {
                    objMultipartEntityBuilder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), utf8ContentType);
                }
			}

			// Call server
			JSONObject objReply = DoHttpPostEx(CommonURLs.URL_GET_MANGERS_REPORTS, objMultipartEntityBuilder);

			if(objReply == null)
				return;

			objServer.objManagersDashboardData = new ManagersDashboardData(objReply.getJSONObject("Data"));
		}
		catch(Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		m_bResult = true;
	}



    /**
     * Runs on the UI thread after doInBackground. For a successful full dashboard it clears
     * objServer.arReports and rebuilds it as a list of CReport views, each tagged with a report
     * type. The handler then gets a message with what = operation and arg1 = nArg1, and the
     * spinner is dismissed.
     */
    @Override
    protected void onPostExecute(Void result)
    {
        // The message carries only what and arg1. The handler reads the results from this task and
        // from objServer.
        Message msgBack = new Message();
        msgBack.what = operation;
        msgBack.arg1 = nArg1;
        try
        {
            // When m_bResult is false, or the operation is neither GET_REPORT nor
            // GET_MANAGERS_REPORTS, no views are built, but the message is still sent and the
            // dialog dismissed.
            if (operation == GET_REPORT && m_bResult)
            {
                // Only a full dashboard (type 0) is rebuilt here. A single-report refresh leaves
                // arReports untouched and only notifies the handler.
                if (nReportType == 0)
                {
                    // Clearing first means every view below is rebuilt from this run's data.
                    // Several inserts below use indexes counted from the start of this list.
                    objServer.arReports.clear();

                    // One count chart per object type from report 1, in reply order, plus the
                    // Total entry when it was built.
                    for (int i = 0; i < arRepData1.size(); i++)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);

                        String strTopLabel = Globals.activity.getString(R.string.NumberofAudits);
                        // With the key checked here, the chart title says surveys instead of
                        // audits.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") == true)
                        {
                            strTopLabel  = "Number of surveys - ";
                        }

                        layout.addView(GetChartHeader(strTopLabel  + arRepData1.get(i).strTitle,false,0));
                        String strKey = Globals.activity.getString(R.string.SelfAudits);// "Self Audits";
                        // A custom name for audit type 0 replaces the default self-audit legend
                        // label.
                        if(arRepData1.get(i).mapCustomAuditTypes != null && arRepData1.get(i).mapCustomAuditTypes.containsKey(0) == true)
                        {
                            strKey = arRepData1.get(i).mapCustomAuditTypes.get(0);
                        }
                        // The seven category arrays are passed in a fixed order: self, joint,
                        // client, failed, not completed, rework, KPI. Any of them may be null. The
                        // entry itself is passed last, together with its custom-type maps.
                        View graphView = Graphs.getBarCharView(m_activity, arRepData1.get(i).selfAudits,arRepData1.get(i).jointAudits,
                                arRepData1.get(i).clientAudits,arRepData1.get(i).faileddAudits,arRepData1.get(i).notCompletedAudits,
                                arRepData1.get(i).ReWorkAudits,arRepData1.get(i).KPIAudits,true,arRepData1.get(i).arXLabels,arRepData1.get(i).strTitle,false,strKey,0,true,i,arRepData1.get(i));
                        layout.addView(graphView);

                        // the last chart goes to the top when configured
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("chart_all_audits_top") == true && i ==   (arRepData1.size() -1))
                        {
                            objServer.arReports.add(0,new CReport(layout, 1000));
                        }
                        else
                        {
                            objServer.arReports.add(new CReport(layout, 1000));
                        }


                    }

                    // With no object types, a placeholder keeps report type 1000 in the list.
                    if (arRepData1.size() == 0)
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 1000));
                    }

                    // This configuration shows only the NPS tables. The handler is notified and
                    // the spinner dismissed here, because the return skips the shared send and
                    // dismiss at the end.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") == true)
                    {
                        for(int i=0; i<arLloydsBankingGroupNPSSurvey.size();i++)
                        {
                            LinearLayout layout = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams layCharts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(layCharts);
                            layout.addView(GetChartHeader(arLloydsBankingGroupNPSSurvey.get(i).strTitle,false,0));
                            layout.addView(Graphs.getTable(m_activity, arLloydsBankingGroupNPSSurvey.get(i),true));
                            objServer.arReports.add(new CReport(layout, arLloydsBankingGroupNPSSurvey.get(i).ReportType));
                        }


                        m_hndMain.sendMessage(msgBack);
                        pdia.dismiss();
                        return;
                    }

                    // RepData2 is null when report 2 was not parsed in this run, and a placeholder
                    // keeps its slot.
                    if (RepData2!=null)
                    {

                        LinearLayout layout = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams layCharts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(layCharts);
                        layout.addView(GetChartHeader(RepData2.strTitle,false,0));
                        if(objServer.GetActiveClient().nType == 7)  // stats type 7 uses a score range of 5
                        {
                            layout.addView(Graphs.getXYView(m_activity,RepData2.arYValues,RepData2.arSeriesLabels,RepData2.arXLabels,"",5));

                        }
                        else
                        {
                            layout.addView(Graphs.getXYView(m_activity,RepData2.arYValues,RepData2.arSeriesLabels,RepData2.arXLabels,"",100));

                        }
                        objServer.arReports.add(new CReport(layout, 2000));
                    }
                    else
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 2000));
                    }




                    // RepData6 is created before report 6 is requested, so it is non-null whenever
                    // report 6 was requested, even if the reply failed. The gauges are then built
                    // from whatever it holds.
                    if(RepData6!=null)
                    {
                        AddGaugeReportGroup(0);
                    }
                    else
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 6000));
                    }


                    LinearLayout.LayoutParams layForFail= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The failed-audits count is shown as a large button, and it is skipped when
                    // report 3 was not loaded.
                    if(nFailedAudits >= 0)
                    {

                        LinearLayout myLayout = new  LinearLayout(m_activity);
                        myLayout.setLayoutParams(layForFail);
                        myLayout.setOrientation(LinearLayout.VERTICAL);
                        // View tags "3", "4" and "4"+i mark the report containers. String
                        // concatenation gives "40", "41" and so on for the pies.
                        myLayout.setTag("" + 3);

                        android.widget.Button btn = new android.widget.Button(m_activity);
                        btn.setLayoutParams(layForFail);
                        btn.setMinWidth(0);
                        btn.setMinHeight(0);
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        btn.setBackgroundResource(R.drawable.sel_btn);
                        btn.setTextColor(m_activity.getResources().getColor(R.color.TextColor));

                        if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                        {
                            btn.setTextColor(m_activity.getResources().getColor(R.color.MainMenuItemColor));
                        }
                        btn.setText("" + nFailedAudits);
                        btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String strValue = ((Button) v).getText().toString();
                                // The button text is the failed-audit count. A count of "0" opens
                                // nothing, and any other value requests the failed audits
                                // (GET_AUDITS) from the server.
                                if ("0".equals(strValue)) return;
                                objServer.GetInfo(GET_AUDITS, true,false, 0, 0, "", false);

                            }
                        });

                        myLayout.addView(GetChartHeader(m_activity.getString(R.string.AuditsFailed),false,0));
                        myLayout.addView(btn);
                        objServer.arReports.add(new CReport(myLayout, 3000));
                    }

                    // All pie charts of report 4 share one vertical container, added as a single
                    // report of type 4000.
                    LinearLayout.LayoutParams laySurveys = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                     LinearLayout myLayout = new  LinearLayout(m_activity);
                myLayout.setOrientation(LinearLayout.VERTICAL);
                myLayout.setTag("" + 4);

                LinearLayout.LayoutParams layCharts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                myLayout.setLayoutParams(layCharts);


                    for (int i=0 ; i< arRepData4.size(); i++)
                    {
                        LinearLayout layContetnt = new  LinearLayout(m_activity);
                        layContetnt.setOrientation(LinearLayout.VERTICAL);
                        layContetnt.setTag("" + 4+i);
                        layContetnt.setLayoutParams(laySurveys);

                        layContetnt.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement),false,0));

                        View graphView = Graphs.getPieView(m_activity, arRepData4.get(i).arPercents, arRepData4.get(i).arTexts,"");

                        layContetnt.addView(graphView);
                        myLayout.addView(layContetnt);
                    }
                    // Without any pies, the header is kept and a No Data! view is added under it.
                    if (arRepData4.size() == 0)
                    {
                        myLayout.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement),false,0)); //adding text here instead of pie view
                        myLayout.addView(GetNoDataView());
                    }


                    // With the subdash flag the pies go right after the count charts; otherwise
                    // they go at the end.
                    if(objServer.GetActiveClient().bSantanderDashboard)
                    {
                         objServer.arReports.add(arRepData1.size(), new CReport(myLayout, 4000));
                    }
                    else
                    {
                        objServer.arReports.add( new CReport(myLayout, 4000));
                    }



                    // The team chart needs report 5 data and the absence of the
                    // disable_team_only_qhse key.
                    if(RepData5_1 !=null && objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_only_qhse") == false)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader(RepData5_1.strTitle,false,0));
                        layout.addView(Graphs.getXYView(m_activity,RepData5_1.arYValues,RepData5_1.arSeriesLabels,RepData5_1.arXLabels,"",0));
                        // With an even number of count charts, the chart is inserted three places
                        // after them; for example, 2 count charts give index 5. arReports must
                        // already hold at least that many entries, otherwise the add throws and
                        // the catch below reports failure.
                        if(arRepData1.size() % 2 == 0)
                        {
                            objServer.arReports.add(arRepData1.size() + 3, new CReport(layout, 51000));


                        }
                        else
                        {
                            objServer.arReports.add( new CReport(layout, 51000));
                        }
                    }

                    // Client type 3 does not show the second chart. Type 7 shows its first series
                    // as a bar chart instead of lines.
                    if(RepData5_2 !=null && objServer.GetActiveClient().nType !=  3)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader(RepData5_2.strTitle,false,0));
                        if(objServer.GetActiveClient().nType != 7)
                        {
                            layout.addView(Graphs.getXYView(m_activity,RepData5_2.arYValues,RepData5_2.arSeriesLabels,RepData5_2.arXLabels,"",0));

                        }
                        else
                        {
                            View graphView = Graphs.getBarCharView(m_activity,RepData5_2.arYValues.get(0),null,null,null,null,null,null,true,
                                    RepData5_2.arXLabels,RepData5_2.strTitle,false,RepData5_2.arSeriesLabels.get(0),m_activity.getResources().getColor(R.color.ChartColor3),false,1,null);
                            layout.addView(graphView);
                        }
                        objServer.arReports.add(new CReport(layout, 52000));
                    }

                    // A single placeholder under type 52000 stands for both missing report-5
                    // charts.
                    if(RepData5_1 ==null && RepData5_2 == null)
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 52000));
                    }




                    // Same condition as the loop that fetched reports 7 and 8.
                    if(objServer.GetActiveClient().nId == 44 || objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey") == true)
                    {
                        // each survey chart is added only when its report filled its data
                        if(RepData7 != null)
                        {
                            LinearLayout layout = new LinearLayout(m_activity);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            layout.addView(GetChartHeader(""+RepData7.strTitle,false,0));
                            String strKey = Globals.activity.getString(R.string.Count);// "Count";
                            View SurveysView = Graphs.getBarCharView(m_activity,RepData7.arXVaules,null,null,null,null,null,null,true,
                                    RepData7.arXLabels,RepData7.strTitle,false,strKey,0,false,1,null);
                            layout.addView(SurveysView);
                            objServer.arReports.add(new CReport(layout,7000));
                        }

                        // The detailed survey report replaces the RepData8 averages chart, so at
                        // most one of the two is added after the 7000 count chart.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results") && surveyReport !=null )
                        {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(surveyReport.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,surveyReport);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,surveyReport.ReportType));
                        }
                        else if(RepData8 != null)
                        {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(""+RepData8.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,RepData8.arXVaules,null,null,null,null,null,null,true,
                                    RepData8.arXLabels,RepData8.strTitle,false,Globals.activity.getString(R.string.Avarage),m_activity.getResources().getColor(R.color.ChartColor3),false,1,null);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,8000));
                        }
                    }

                    // Present only when report 11000 was parsed in this run.
                    if(repQuestionAuditScore !=null)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader(repQuestionAuditScore.strTitle,false,0));
                        layout.addView(Graphs.getXYView(m_activity,repQuestionAuditScore.arYValues,repQuestionAuditScore.arSeriesLabels,repQuestionAuditScore.arXLabels,"",0));
                        objServer.arReports.add(new CReport(layout,11000));
                    }

                     // This table lives on objServer and outlives the task. Once loaded, it is
                     // rebuilt on every later dashboard run, even when report 170000 failed
                     // without notice this time.
                     if(objServer.objSantanderV3TableData != null )
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(Graphs.getSantanderV3Table(m_activity,objServer.objSantanderV3TableData));
                        objServer.arReports.add(new CReport(layout,171000));

                         // One bar chart per prepared chart, each under its own report type from
                         // 172000 to 177000.
                         for(int i =0; i<objServer.arSantanderV3ReportsData.size(); i++)
                         {
                             UniversalBarChartData tmpData = objServer.arSantanderV3ReportsData.get(i);
                             LinearLayout layout1 = new LinearLayout(m_activity);
                             LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                             layout1.setOrientation(LinearLayout.VERTICAL);
                             layout1.setLayoutParams(laySurveys1);
                             layout1.addView(GetChartHeader(tmpData.strTitle,false,0));
                             layout1.addView(Graphs.getBarCharView(m_activity,tmpData));
                             objServer.arReports.add(new CReport(layout1, tmpData.ReportType));
                         }


                    }

                    // A table plus two charts from the report 180000 data, shown only with the
                    // matching dashboard flag.
                    if(objServer.GetActiveClient().bParliamentDashboard && objServer.objParliamentV2DashData!=null)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(Graphs.getParliamentV2Table(m_activity,objServer.objParliamentV2DashData));
                        objServer.arReports.add(new CReport(layout,181000));

                        UniversalBarChartData tmpData = objServer.objParliamentV2DashData.nonConfirmancesData;
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(tmpData.strTitle,false,0));
                        layout1.addView(Graphs.getBarCharView(m_activity,tmpData));
                        objServer.arReports.add(new CReport(layout1, tmpData.ReportType));

                        tmpData = objServer.objParliamentV2DashData.AverageScoresData;
                        LinearLayout layout2 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout2.setOrientation(LinearLayout.VERTICAL);
                        layout2.setLayoutParams(laySurveys2);
                        layout2.addView(GetChartHeader(tmpData.strTitle,false,0));
                        layout2.addView(Graphs.getHorisontalBarCharView(m_activity,tmpData));
                        objServer.arReports.add(new CReport(layout2, tmpData.ReportType));


                    }

                    //config - custom-average-per-location-location-dash
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash"))
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader("",false,0));

                        LinearLayout.LayoutParams layButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        LinearLayout laySeekArt = new LinearLayout(m_activity);
                        laySeekArt.setOrientation(LinearLayout.HORIZONTAL);
                        laySeekArt.setLayoutParams(layButton);
                        laySeekArt.setWeightSum(1);
                        laySeekArt.setGravity(Gravity.CENTER);
                        // The gauge shows the cleaning-level score from report 17000, with no
                        // caption.
                        View eletmentView = GetSeekArt(objServer.dbCleaningLevelScore, "");
                        laySeekArt.addView(eletmentView);
                        layout.addView(laySeekArt);

                        objServer.arReports.add(new CReport(layout, 17000));

                    }

                    // Each of the two survey charts is added only when report 18000 filled it.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results"))
                    {
                        if(SurveysReportCount != null) {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(SurveysReportCount.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,SurveysReportCount);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,SurveysReportCount.ReportType));
                        }

                        if(SurveysReportAvg != null) {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(SurveysReportAvg.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,SurveysReportAvg);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,SurveysReportAvg.ReportType));
                        }

                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("number_of_audits_all_objects")  && NumberOfAuditsAllReport != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(NumberOfAuditsAllReport.strTitle,false,0));
                        View SurveysView1 = Graphs.getBarCharView(m_activity,NumberOfAuditsAllReport);
                        layout1.addView(SurveysView1);
                        // When neither report-5 chart exists, this chart goes two places before
                        // the current end of the list instead of at the end.
                        if(RepData5_1 == null && RepData5_2 == null)
                        {
                            objServer.arReports.add(objServer.arReports.size() - 2,new CReport(layout1,NumberOfAuditsAllReport.ReportType));
                        }
                        else {
                            objServer.arReports.add(new CReport(layout1, NumberOfAuditsAllReport.ReportType));
                        }
                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_of_audits_all_objects")  && AverageScoreAllReport != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(AverageScoreAllReport.strTitle,false,0));
                        View SurveysView1 = Graphs.getBarCharView(m_activity,AverageScoreAllReport);
                        layout1.addView(SurveysView1);
                        if(RepData5_1 == null && RepData5_2 == null)
                        {
                            objServer.arReports.add(objServer.arReports.size() - 2,new CReport(layout1,AverageScoreAllReport.ReportType));
                        }
                        else {
                            objServer.arReports.add(new CReport(layout1, AverageScoreAllReport.ReportType));
                        }
                    }

                    // Per-week table from report 21000, kept on objServer.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_score_by_weeks_all_objects")  && objServer.amazonTable1Data != null)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader("Average scores per week",false,0));
                        layout.addView(Graphs.getAmazonPerWeekTable(m_activity, objServer.amazonTable1Data));
                        objServer.arReports.add(new CReport(layout, 21000));
                    }

                    // The tables from reports 22000 and 23000 are added only when both the config
                    // key and the parsed data exist.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("failed_audit_questions_table") && AmazonFailedQuestions != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(AmazonFailedQuestions.strTitle,false,0));
                        layout1.addView(Graphs.getTable(m_activity,AmazonFailedQuestions,true));
                        objServer.arReports.add(new CReport(layout1, AmazonFailedQuestions.ReportType));
                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("consecutive_question_fails_table") && AmazonConsecutiveQuestions != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(AmazonConsecutiveQuestions.strTitle,false,0));
                        layout1.addView(Graphs.getTable(m_activity,AmazonConsecutiveQuestions,true));
                        objServer.arReports.add(new CReport(layout1, AmazonConsecutiveQuestions.ReportType));
                    }
                }

            }
            else if (operation == GET_MANAGERS_REPORTS && m_bResult)
            {
                // GET_MANAGERS_REPORTS builds the managers dashboard. Its reports are always added, in
                // this fixed order, without first clearing arReports.
                LinearLayout layout = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(laySurveys);
                layout.addView(GetChartHeader(Globals.activity.getString(R.string.Audits),false,0));

                // The red, yellow and green audit counts go into one view, and the matching
                // percentages go into a pie below.
                layout.addView(Graphs.GetManagerAudits(
                        objServer.objManagersDashboardData.Red,
                        objServer.objManagersDashboardData.Yellow,
                        objServer.objManagersDashboardData.Green));
                objServer.arReports.add(new CReport(layout, 12000));

                LinearLayout layout1 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout1.setOrientation(LinearLayout.VERTICAL);
                layout1.setLayoutParams(laySurveys1);
                layout1.addView(Graphs.GetManagerPie(
                        objServer.objManagersDashboardData.RedPercent,
                        objServer.objManagersDashboardData.YellowPercent,
                        objServer.objManagersDashboardData.GreenPercent));
                objServer.arReports.add(new CReport(layout1, 13000));

                LinearLayout layout2 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setLayoutParams(laySurveys2);

                // With a specific customer selected, the totals show 1 customer instead of the
                // size of the returned customer list.
                int nCustomersNumber = objServer.objManagersDashboardData.Customers.size();
                if (objServer.DoesFilterExists("Customer")) {
                    if (objServer.GetFilterByName("Customer").nSelectedIndex != 0) {
                        nCustomersNumber = 1;
                    }
                }

                layout2.addView(Graphs.GetManagerTotals(
                        objServer.objManagersDashboardData.Audits,
                        nCustomersNumber,
                        objServer.objManagersDashboardData.Lowest,
                        objServer.objManagersDashboardData.Highest,
                        objServer.objManagersDashboardData.Average));
                // Type 12000 is used by both the audits view and the totals view.
                objServer.arReports.add(new CReport(layout2, 12000));


                LinearLayout layout3 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout3.setOrientation(LinearLayout.VERTICAL);
                layout3.setLayoutParams(laySurveys3);
                layout3.addView(GetChartHeader(Globals.activity.getString(R.string.Bottom5),false,Globals.activity.getResources().getColor(R.color.DarkPurple)));

                layout3.addView(Graphs.GetManagerBarBottom(
                        objServer.objManagersDashboardData.Customers,
                        objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(layout3, 14000));


                LinearLayout layout4 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout4.setOrientation(LinearLayout.VERTICAL);
                layout4.setLayoutParams(laySurveys4);
                layout4.addView(GetChartHeader(Globals.activity.getString(R.string.Top5),false,Globals.activity.getResources().getColor(R.color.ManPink)));

                layout4.addView(Graphs.GetManagerBarTop(
                        objServer.objManagersDashboardData.Customers,
                        objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(layout4, 14000));


                LinearLayout layout5 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout5.setOrientation(LinearLayout.VERTICAL);
                layout5.setLayoutParams(laySurveys5);
                layout5.addView(GetChartHeader(Globals.activity.getString(R.string.MainIssues),false,Globals.activity.getResources().getColor(R.color.DarkPurple)));

                layout5.addView(Graphs.GetManagerMainIssues(
                        objServer.objManagersDashboardData.Top5Questions));
                objServer.arReports.add(new CReport(layout5, 15000));

                // The performance line chart is optional in the reply.
                if(objServer.objManagersDashboardData.objPerformance !=null ) {
                    LinearLayout layout6 = new LinearLayout(m_activity);
                    LinearLayout.LayoutParams laySurveys6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layout6.setOrientation(LinearLayout.VERTICAL);
                    layout6.setLayoutParams(laySurveys6);
                    layout6.addView(GetChartHeader(objServer.objManagersDashboardData.objPerformance.strTitle,false,0));
                    layout6.addView(Graphs.getXYView(m_activity,objServer.objManagersDashboardData.objPerformance.arYValues,objServer.objManagersDashboardData.objPerformance.seriesTitle,objServer.objManagersDashboardData.objPerformance.arXLabels,"",0));
                    objServer.arReports.add(new CReport(layout6, 16000));
                }

            }

            // Sent only after all views are built, so the handler sees the complete arReports.
            m_hndMain.sendMessage(msgBack);
        }
        catch(Exception ex)
        {
            // An exception while building views is reported to the handler as a failure. Reports
            // added before the failure stay in arReports.
            ex.printStackTrace();
            m_bResult = false;
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_hndMain.sendMessage(msgBack);
        }
        // Reached on both paths above. The early return for the NPS-only dashboard dismisses the
        // spinner itself.
        pdia.dismiss();
    }	
	
	/**
	 * Placeholder view with a red No Data! text, used wherever a report is missing.
	 */
	private View GetNoDataView() {
		LinearLayout lloNoData = new LinearLayout(m_activity);
		lloNoData.setOrientation(LinearLayout.VERTICAL);
		TextView txt = new TextView(m_activity);
		txt.setText("No Data!");
		txt.setTextColor(Color.RED);
		lloNoData.addView(txt);
		return lloNoData;
	}
	
	/**
	 * Centered header text. bWarning makes it red and takes precedence; otherwise a non-zero
	 * nColor is applied, and 0 keeps the default color.
	 */
	private View GetChartHeader(String strHeader, boolean bWarning, int nColor) {
		LinearLayout llo = new LinearLayout(m_activity);
		llo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llo.setGravity(Gravity.CENTER);
		TextView txtHeader = new TextView(m_activity);
		txtHeader.setText(strHeader);
		txtHeader.setTextSize(Globals.txtSizeDash);
		if (bWarning)
			txtHeader.setTextColor(Color.RED);
		else if (nColor != 0) txtHeader.setTextColor(nColor);
		llo.addView(txtHeader);
		return llo;
	}
	
	/**
	 * Parses report 1. Each Data entry is an object type with its ID, its name (Type) and
	 * ObjectData months of counts. It adds one ReporData1 per type and an optional Total that sums
	 * them, and on the first run only it adds a dashboard filter listing the types.
	 */
	private void ParseReport1(JSONArray adata) throws JSONException {
		JSONObject jo;
		// The type filter is built only when no object types are known yet, so later dashboard
		// refreshes do not add a second filter.
		boolean bAddTypesFilter = objServer.arObjectTypes.size() == 0;
		// number of months of the last parsed object, used for the total chart
		int nDates = 0;
		
		int i;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			arRepData1.add(new ReporData1());
			arRepData1.get(i).strTitle = jo.getString("Type");
			
			int nID = jo.getInt("ID");
			// The object's own custom audit types, set by its audit config, take precedence over
			// the client's. GetObjectByID must find the id, or the call throws.
			TwoWayHashmap<Integer, String> mapCustomAuditTypes = objServer.GetActiveClient().mapCustomAuditTypes;
			
			if (objServer.GetObjectByID(nID) .mapCustomAuditTypes != null) {
				mapCustomAuditTypes = objServer.GetObjectByID(nID) .mapCustomAuditTypes;
			}
			
			arRepData1.get(i).mapCAT = null;
			if (mapCustomAuditTypes != null) {
				arRepData1.get(i).mapCAT = new TwoWayHashmap<String, double[]>();
				// A deep copy, so removing keys from the Total entry's map later cannot change the
				// client's or the object's map.
				arRepData1.get(i).mapCustomAuditTypes = TwoWayHashmap.deepCopyOriginal(mapCustomAuditTypes);
			}
			
			if (bAddTypesFilter)
				objServer.arObjectTypes.add(arRepData1.get(i).strTitle);	
			
			JSONArray rdata = jo.getJSONArray("ObjectData");
			arRepData1.get(i).arXLabels = new ArrayList<String>();
			// The Total entry takes its month count from the last type and its labels from the
			// first, so all types must list the same months.
			nDates = rdata.length();
			arRepData1.get(i).jointAudits = new double[rdata.length()];
			// With audit_no_self the self counts stay null, and without the client option the
			// client counts stay null.
			if (!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self")) arRepData1.get(i).selfAudits = new double[rdata.length()];
			if (objServer.GetActiveClient().bHaveClientOption) arRepData1.get(i).clientAudits = new double[rdata.length()];
			for (int n = 0; n < rdata.length(); n++) {
				jo = rdata.getJSONObject(n);
				arRepData1.get(i).arXLabels.add(Globals.GetMonthByNumber(jo.getInt("Month")));
				
				if (mapCustomAuditTypes != null) {
					// Keys 0, 1 and 2 are skipped. Each higher key found in the month entry gets a
					// per-month array under the type's name, created on first use, so months
					// without it stay 0.
					for (Integer nCustomID : mapCustomAuditTypes.keySet()) {
						if (nCustomID == 0 || nCustomID == 1 || nCustomID == 2)
							continue;
						String strName = mapCustomAuditTypes.get(nCustomID);
						if (jo.has(nCustomID + "")) {
							if (!arRepData1.get(i).mapCAT.containsKey(strName))
								arRepData1.get(i).mapCAT.put(strName, new double[rdata.length()]);	
							// The month entry uses the type id as text for its key, for example
							// "5".
							arRepData1.get(i).mapCAT.get(strName)[n] = jo.getInt(nCustomID + "");
						}
					}
				}
				
				// A missing count leaves 0 in that month's slot.
				if (jo.has("JointCount"))
					arRepData1.get(i).jointAudits[n] = jo.getInt("JointCount");
				if (jo.has("SelfCount") && !objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
					arRepData1.get(i).selfAudits[n] = jo.getInt("SelfCount");
				if (jo.has("ClientCount") && arRepData1.get(i).clientAudits != null)
					arRepData1.get(i).clientAudits[n] = jo.getInt("ClientCount");
				// Optional categories get their array the first time any month carries them.
				if (jo.has("NotCompletedAudits")) {					
					if (arRepData1.get(i).notCompletedAudits == null)
						arRepData1.get(i).notCompletedAudits = new double[rdata.length()];
					arRepData1.get(i).notCompletedAudits[n] = jo.getInt("NotCompletedAudits");
				}
				if (jo.has("FailedCount")) {					
					if (arRepData1.get(i).faileddAudits == null)
						arRepData1.get(i).faileddAudits = new double[rdata.length()];
					arRepData1.get(i).faileddAudits[n] = jo.getInt("FailedCount");
				}
				if (jo.has("ReWorkCount")) {					
					if (arRepData1.get(i).ReWorkAudits == null)
						arRepData1.get(i).ReWorkAudits = new double[rdata.length()];
					arRepData1.get(i).ReWorkAudits[n] = jo.getInt("ReWorkCount");
				}
				if (jo.has("KPICount")) {					
					if (arRepData1.get(i).KPIAudits == null)
						arRepData1.get(i).KPIAudits = new double[rdata.length()];
					arRepData1.get(i).KPIAudits[n] = jo.getInt("KPICount");
				}
			}
		}
		
		// The Total entry is built for client types 5, 8 and 11, or when
		// dashboard_total_audits_chart is set.
		if (objServer.GetActiveClient().nType == 5 || objServer.GetActiveClient().nType == 8 || objServer.GetActiveClient().nType == 11  
			|| objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_total_audits_chart")) {
			arRepData1.add(new ReporData1());
			arRepData1.get(arRepData1.size() - 1).strTitle = Globals.activity.getString(R.string.Total); 
			arRepData1.get(arRepData1.size() - 1).arXLabels = new ArrayList<String>();
			arRepData1.get(arRepData1.size() - 1).jointAudits = new double[nDates];
			if (!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))  arRepData1.get(arRepData1.size() - 1).selfAudits = new double[nDates];
			if (objServer.GetActiveClient().bHaveClientOption) arRepData1.get(arRepData1.size() - 1).clientAudits = new double[nDates];
			// Sums every type per month; for example, types with joint counts [2, 3] and [1, 0]
			// give a Total of [3, 3]. i is reused as the type index, and the loop stops before the
			// Total entry itself.
			for (int n = 0; n < nDates; n++) {
				arRepData1.get(arRepData1.size() - 1).arXLabels.add(arRepData1.get(0).arXLabels.get(n));
				for (i = 0; i < arRepData1.size() - 1; i++) {
					if (arRepData1.get(i).jointAudits != null)
						arRepData1.get(arRepData1.size() - 1).jointAudits[n] += arRepData1.get(i).jointAudits[n];
					if (arRepData1.get(i).selfAudits != null)
						arRepData1.get(arRepData1.size() - 1).selfAudits[n] += arRepData1.get(i).selfAudits[n];
					if (arRepData1.get(i).clientAudits != null)
						arRepData1.get(arRepData1.size() - 1).clientAudits[n] += arRepData1.get(i).clientAudits[n];
					// The Total entry gets ReWork and KPI arrays as soon as any object has them.
					if (arRepData1.get(i).ReWorkAudits != null) {
						if (arRepData1.get(arRepData1.size() - 1).ReWorkAudits == null)
							arRepData1.get(arRepData1.size() - 1).ReWorkAudits = new double[nDates];
						arRepData1.get(arRepData1.size() - 1).ReWorkAudits[n] += arRepData1.get(i).ReWorkAudits[n];
					}
					if (arRepData1.get(i).KPIAudits != null) {
						if (arRepData1.get(arRepData1.size() - 1).KPIAudits == null)
							arRepData1.get(arRepData1.size() - 1).KPIAudits = new double[nDates];
						arRepData1.get(arRepData1.size() - 1).KPIAudits[n] += arRepData1.get(i).KPIAudits[n];
					}
					// Custom type counts are summed by name, and the Total collects the names of
					// every type id above 2 from all entries.
					if (arRepData1.get(i).mapCAT != null) {
						if (arRepData1.get(arRepData1.size() - 1).mapCAT == null)
							arRepData1.get(arRepData1.size() - 1).mapCAT = new TwoWayHashmap<String, double[]>();
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes == null) {
							arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes = TwoWayHashmap.deepCopyOriginal(arRepData1.get(i).mapCustomAuditTypes);
						}
						for (String strName : arRepData1.get(i).mapCAT.keySet()) {
							if (!arRepData1.get(arRepData1.size() - 1).mapCAT.containsKey(strName))
								arRepData1.get(arRepData1.size() - 1).mapCAT.put(strName, new double[nDates]);	
							arRepData1.get(arRepData1.size() - 1).mapCAT.get(strName)[n] += arRepData1.get(i).mapCAT.get(strName)[n];
						}
						
						for (int nID : arRepData1.get(i).mapCustomAuditTypes.keySet()) {
							if (!arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(nID) && nID > 2)
								arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.put(nID, arRepData1.get(i).mapCustomAuditTypes.get(nID));
						}		

						// Keys 0, 1 and 2 are removed from the Total's copy, so only the higher
						// custom types remain in it.
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(0)) arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.remove(Integer.valueOf(0));
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(1)) arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.remove(Integer.valueOf(1));
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(2)) arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.remove(Integer.valueOf(2));
					}
				}
			}
		}
		
		// The type filter needs more than one type, and it is not added for client type 2 or when
		// the manager-filter dashboard flag is set.
		if (bAddTypesFilter && objServer.arObjectTypes.size() > 1  && objServer.GetActiveClient().nType != 2 && !objServer.GetActiveClient().bLoydsDashboard) {
			DashboardFilter newFilter = new DashboardFilter(objServer, "ObjectType", "", false, 0); 
			if (objServer.GetActiveClient().bSantanderDashboard) { 
				// A placeholder at index 0 is the unselected choice. With the subdash flag,
				// changing the type also resets the auditor, auditor location and region filters.
				objServer.arObjectTypes.add(0, "--- " + m_activity.getString(R.string.MitieRegion) + " ---"); 
				newFilter.arFiltersToReset.add("auditorFilter");
				newFilter.arFiltersToReset.add("auditorLocationFilter");
				newFilter.arFiltersToReset.add("Region");
			}
			else
				objServer.arObjectTypes.add(0, "--- " + m_activity.getString(R.string.Type) + " ---");
			newFilter.SetValues(objServer.arObjectTypes);
			newFilter.isStringValueType = true;
			// With the subdash flag the filter goes at position 3, which needs at least three
			// filters already in the list.
			if (objServer.GetActiveClient().bSantanderDashboard)
				objServer.filters.add(3, newFilter);
			else
				objServer.filters.add(newFilter);
		}
	}
	
	/**
	 * Parses report 4 into one pie. Each Data entry gives a question text and a percent, and the
	 * percents are rescaled to sum 100.
	 */
	private void ParseReport4(JSONArray adata) throws JSONException {
		JSONObject jo;
		int i;
		double dTotal = 0;
		
		arRepData4.add(new ReporData4());
		arRepData4.get(0).arTexts = new String[adata.length()];
		arRepData4.get(0).arPercents = new double[adata.length()];
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			arRepData4.get(0).arTexts[i] = jo.getString("Question");
			dTotal += jo.getDouble("Percent");
			arRepData4.get(0).arPercents[i] = jo.getDouble("Percent");
		}
		
		// A zero total is replaced by 1, so every slice stays 0 instead of dividing by zero.
		if (dTotal == 0) dTotal = 1;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			// For example, raw percents 30 and 10 total 40 and become 75 and 25.
			arRepData4.get(0).arPercents[i] = jo.getDouble("Percent") / dTotal * 100.0;
		}
	}
	
	/**
	 * Parses report 2 into one line series per Data entry. Month labels come from the first entry
	 * only, so all entries must have the same months.
	 */
	private void ParseReport2(JSONArray adata) throws JSONException {
		JSONObject jo;
		JSONArray rdata;
		double[] arValuesTmp = null;
		double[] arTargetsTmp = null;
		
		RepData2 = new ReporData2();
		RepData2.strTitle = Globals.activity.getString(R.string.NetworkAvarage);
					
		int i;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			RepData2.arSeriesLabels.add(jo.getString("Type"));
			
			rdata = jo.getJSONArray("ObjectData");
			arValuesTmp = new double[rdata.length()];
			arTargetsTmp = new double[rdata.length()];
			for (int n = 0; n < rdata.length(); n++) {
				jo = rdata.getJSONObject(n);
				if (i == 0)
					RepData2.arXLabels.add(Globals.GetMonthByNumber(jo.getInt("Month")));
				arValuesTmp[n] = jo.getDouble("Value");
				arTargetsTmp[n] = jo.getDouble("Target");
			}								
			RepData2.arYValues.add(arValuesTmp.clone());
		}
		// Only the last series' targets are kept and added as one extra "KPI Target" series; an
		// empty Data array has none.
		if (arTargetsTmp != null) {
			RepData2.arSeriesLabels.add("KPI Target");
			RepData2.arYValues.add(arTargetsTmp.clone());
		}
	}
	
	/**
	 * Parses report 5. Each Attributes entry gives a name and twelve monthly values under the keys
	 * "1" to "12"; a missing month key throws.
	 */
	private void ParseReport5(JSONArray adata) throws JSONException {
		JSONObject jo;
		
		RepData5_1 = new ReporData2();		
		RepData5_2 = new ReporData2();
		RepData5_1.strTitle = Globals.activity.getString(R.string.QHSE1);
		// Client type 10 uses a different title for the second chart.
		if (objServer.GetActiveClient().nType == 10)
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE2);
		else 
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE3);
					
		int i;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			// The entry at index 3 goes to the second chart, and every other entry goes to the
			// first.
			if (i == 3)
				RepData5_2.arSeriesLabels.add(jo.getString("Name"));
			else
				RepData5_1.arSeriesLabels.add(jo.getString("Name"));
			
			double[] arDoubles = new double[12];
			JSONObject joData = jo.getJSONObject("AttributeValues");
			
			for (int n = 1; n < 13; n++) {
				if (i == 0) {
					RepData5_1.arXLabels.add(Globals.GetMonthByNumber(n));
					RepData5_2.arXLabels.add(Globals.GetMonthByNumber(n));
				}
				arDoubles[n - 1] = joData.getInt("" + n);
			}
			
			if (i == 3) {
				RepData5_2.arYValues.add(arDoubles.clone());
			}
			else 
				RepData5_1.arYValues.add(arDoubles.clone());
		}
	}
	
	/**
	 * Parses report 9000. Data is an object keyed "1" to "n"; each key becomes an x label and its
	 * value a bar, so {"1": 4, "2": 6} gives labels 1 and 2 with values 4 and 6. The keys must run
	 * from 1 without gaps, or getInt throws.
	 */
	private void ParseReport5ByMonth(JSONObject jo) throws JSONException {
		RepData5_2 = new ReporData2();
		if (objServer.GetActiveClient().nType == 10) {
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE2);
			RepData5_2.arSeriesLabels.add(Globals.activity.getString(R.string.QHSE2));
		}
		else {
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE3);
			RepData5_2.arSeriesLabels.add(Globals.activity.getString(R.string.QHSE3));
		}
		
		double[] arDoubles = new double[jo.length()];
		for (int i = 0; i < jo.length(); i++) {			
			RepData5_2.arXLabels.add("" + (i + 1));
			arDoubles[i] = jo.getInt("" + (i + 1));
		}
		
		RepData5_2.arYValues.add(arDoubles.clone());
	}

    /**
     * Requests one report and parses it into this task's fields or into objServer. Every request
     * carries the customer and the user, each global filter that is selected or always present,
     * and the report's own filters from mapReportFilters. Unknown report numbers return before
     * posting and leave m_bResult unchanged.
     */
    private void GetReport(int nReportNumber)
    {
        String strURL = "";
        try
        {
            MySSLSocketFactory.getHttpClient(360);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            final Charset PLAIN_TEXT_CHARSET = Charset.forName("utf-8");
            final ContentType TEXT_PLAIN_UTF8 = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), PLAIN_TEXT_CHARSET);

            builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
            builder.addTextBody("UserID", objServer.nUserId + "");

            // A filter whose value is null is left out, even when it is selected.
            for (int i = 0; i < objServer.filters.size(); i++)
            {
                if (objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
                {
                    if (objServer.filters.get(i).GetFilterValue() != null)
                        builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), TEXT_PLAIN_UTF8);
                }
            }
            // Report 11000 with no object type selected sends the first type from report 1. Report
            // 1 must therefore have been parsed earlier in this run; otherwise arRepData1 is null
            // or empty and the request fails.
            if (nReportNumber == 11000 && objServer.GetFilterByName("ObjectType") != null && objServer.GetFilterByName("ObjectType").nSelectedIndex == 0)
                builder.addTextBody("ObjectType", arRepData1.get(0).strTitle);

            //report filters
            if (nReportNumber == 170000 && objServer.mapReportFilters.containsKey(175000))
            {
                //pass the filters of report 175000 also
                for (int i = 0; i < objServer.mapReportFilters.get(175000).size(); i++)
                {
                    if (objServer.mapReportFilters.get(175000).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(175000).get(i).bAlwaysPresent)
                        builder.addTextBody(objServer.mapReportFilters.get(175000).get(i).GetFilterNamer(), objServer.mapReportFilters.get(175000).get(i).GetFilterValue(), TEXT_PLAIN_UTF8);
                }
            }
            // Filters stored for this report number are added after the global ones.
            if (objServer.mapReportFilters.containsKey(nReportNumber))
            {
                for (int i = 0; i < objServer.mapReportFilters.get(nReportNumber).size(); i++)
                {
                    if (objServer.mapReportFilters.get(nReportNumber).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(nReportNumber).get(i).bAlwaysPresent)
                        builder.addTextBody(objServer.mapReportFilters.get(nReportNumber).get(i).GetFilterNamer(), objServer.mapReportFilters.get(nReportNumber).get(i).GetFilterValue(), TEXT_PLAIN_UTF8);
                }
            }


            switch (nReportNumber)
            {
                case 1:
                    strURL = CommonURLs.URL_GET_REPORT1;
                    // The report 1 and report 4 lists and the report 6 data are reset before the
                    // request, so a failed reply leaves them empty rather than holding older data.
                    arRepData1 = new ArrayList<>();
                    break;

                case 2:
                    strURL = CommonURLs.URL_GET_REPORT2;
                    break;

                case 3:
                    strURL = CommonURLs.URL_GET_REPORT3;
                    break;

                case 4:
                    strURL = CommonURLs.URL_GET_REPORT4;
                    arRepData4 = new ArrayList<>();
                    break;

                case 5:
                    strURL = CommonURLs.URL_GET_REPORT5;
                    break;

                case 6:
                    strURL = CommonURLs.URL_GET_REPORT6;
                    RepData6 = new ReporData2();
                    break;

                case 7:
                    strURL = CommonURLs.URL_GET_REPORT7;
                    break;

                case 8:
                    if (objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results"))
                        strURL = CommonURLs.URL_GET_SURVEY_REPORT_BY_TYPE;
                    else
                        strURL = CommonURLs.URL_GET_REPORT8;
                    break;

                case 9000:
                    strURL = CommonURLs.URL_GET_REPORT5_BY_MONTH;
                    break;

                case 10000:
                    strURL = CommonURLs.URL_GET_BINS_REPORT;
                    // The bins report needs objServer.calBinsDate to be set by the caller.
                    builder.addTextBody("Date", binsDateFormat.format(objServer.calBinsDate.getTime()));
                    break;

                case 11000:
                    strURL = CommonURLs.URL_GET_SUBDASH_QUESIONS_RESULTS;
                    break;

                case 18000:
                    strURL = CommonURLs.URL_GET_SURVEY_RESULTS;
                    break;

                case 17000:
                    strURL = CommonURLs.URL_GET_REPORT_CLEANING_LEVEL_AVARAGE;
                    break;

                case 19000:
                    strURL = CommonURLs.URL_GET_REPORT_NUMBER_OF_AUDITS;
                    break;

                case 20000:
                    strURL = CommonURLs.URL_GET_REPORT_AVERAGE_SCORE_FOR_OBJECTS;
                    break;

                case 21000:
                    strURL = CommonURLs.URL_GET_REPORT_AMAZON_PER_WEEK;
                    break;

                case 22000:
                    strURL = CommonURLs.URL_GET_REPORT_AMAZON_FAILED_QUESTIONS;
                    break;

                case 23000:
                    strURL = CommonURLs.URL_GET_REPORT_AMAZON_FAILED_CONSECUTIVE;
                    break;

                case 190000:
                    strURL = CommonURLs.URL_GET_LOYDS_V2_REPORTS;
                    break;

                case 180000:
                    strURL = CommonURLs.URL_GET_PARLIAMENT_V2_REPORTS;
                    break;

                case 170000:
                    strURL = CommonURLs.URL_GET_SANTANDER_V3_REPORTS;
                    break;

                default:
                    return;
            }

            JSONObject responseObject = DoHttpPostEx(strURL, builder);

            // A null reply with server error code 1 still counts as success. Any other failure
            // keeps m_bResult false.
            if (responseObject == null)
            {
                if (m_nLastError == 1)
                    m_bResult = true;
                return;
            }

            switch (nReportNumber)
            {
                case 1:
                    ParseReport1(responseObject.getJSONArray("Data"));
                    break;

                case 2:
                    ParseReport2(responseObject.getJSONArray("Data"));
                    break;

                case 3:
                    // Report 3 is a single number: the failed-audits count.
                    nFailedAudits = responseObject.getJSONObject("Data").getInt("Value");
                    break;
                case 4:
                    ParseReport4(responseObject.getJSONArray("Data"));
                    break;

                case 5:
                    JSONObject jsonObj = responseObject.getJSONObject("Data");
                    ParseReport5(jsonObj.getJSONArray("Attributes"));
                    break;

                case 6:
                    ParseReport6(responseObject.getJSONArray("Data"));
                    break;

                case 7:
                    JSONArray jArrayCustomerSurvey = responseObject.getJSONArray("Data");
                    // Data is an array whose first element is the monthly series array.
                    ParseReport7(jArrayCustomerSurvey.getJSONArray(0));
                    break;

                case 8:
                    // The same key that chose the URL also chooses the parser, so the request and
                    // the reply shape match.
                    if (objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results"))
                        ParseSurveyReport(responseObject.getJSONArray("Data"));
                    else
                    {
                        jArrayCustomerSurvey = responseObject.getJSONArray("Data");
                        ParseReport8(jArrayCustomerSurvey.getJSONArray(0));
                    }
                    break;

                case 9000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseReport5ByMonth(jsonObj);
                    break;

                case 10000:
                    ParseBinsReport(responseObject.getJSONArray("Data"));
                    break;

                case 11000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseQuestionResultsReport(jsonObj);
                    break;

                case 18000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseSurveysReport(jsonObj);
                    break;

                case 17000:
                    ParseCleaningLevelAvarageReport(responseObject);
                    break;

                case 19000:
                    JSONArray jsonArr = responseObject.getJSONArray("Data");
                    ParseNumberOfAuditsAllReport(jsonArr);
                    break;

                case 20000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseAverageScoreAllReport(jsonArr);
                    break;

                case 21000:
                    // The per-week table parses itself and is kept on objServer.
                    objServer.amazonTable1Data = new AmazonPerWeekTableData(responseObject.getJSONObject("Data"));
                    break;

                case 23000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseAmazonConsicutiveQuestions(jsonArr);
                    break;

                case 22000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseAmazonFailedQuestions(jsonArr);
                    break;

                case 170000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseSantanderV3Reports(jsonObj);
                    break;

                case 180000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseParliamentV2Reports(jsonObj);
                    break;

                case 190000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseNPSSurvey(jsonArr);
                    break;

                default:
                    return;
            }
            // Success is recorded only after parsing; a parse exception goes to the catch instead.
            m_bResult = true;
        }
        catch (Exception e)
        {
            // Failures of report 170000 are dropped without touching the result or error fields,
            // so the dashboard goes on with the other reports.
            if (nReportNumber == 170000)
                return;

            // The error text is prefixed with the report URL.
            m_strResult = strURL + " - " + e.getMessage();
            m_exLastException = e;
            m_bResult = false;
        }
    }

    /**
     * Parses report 6 into one gauge per entry, labelled by Type, with one value each. Entries may
     * also carry YellowOver and RedOver thresholds, which are written to the active client (the
     * last entry that has them wins) and later used by GetSeekArt.
     */
    private void ParseReport6(JSONArray jsonArr) throws JSONException
    {
        int nNumOfSeries = jsonArr.length();
        RepData6.strTitle = Globals.activity.getString(R.string.AverageperLocation);

        for (int i = 0; i < nNumOfSeries; i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            // The series labels are blank, and the x label carries the gauge caption.
            RepData6.arSeriesLabels.add("");
            RepData6.arXLabels.add(jsonObject.getString("Type"));
            double[] arValues = new double[1];
            arValues[0] = jsonObject.getDouble("Value");
            RepData6.arYValues.add(arValues.clone());

            if (jsonObject.has("YellowOver"))
                objServer.GetActiveClient().nYellowOver = jsonObject.getInt("YellowOver");
            if (jsonObject.has("RedOver"))
                objServer.GetActiveClient().nRedOver = jsonObject.getInt("RedOver");
        }
    }

    /**
     * Report 7: survey counts per month.
     */
    private void ParseReport7(JSONArray jsonArr) throws JSONException
    {
        RepData7 = new ReporData7();
        RepData7.arXVaules = new double[jsonArr.length()];
        RepData7.strTitle = Globals.activity.getString(R.string.CustomerSurvey);
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            RepData7.arXLabels.add(Globals.GetMonthByNumber(jsonObject.getInt("Month")));
            RepData7.arXVaules[i] = jsonObject.getInt("Count");
        }
    }

    /**
     * Report 8: survey average per month, as decimals.
     */
    private void ParseReport8(JSONArray jsonArr) throws JSONException
    {
        RepData8 = new ReporData7();
        RepData8.arXVaules = new double[jsonArr.length()];
        RepData8.strTitle = Globals.activity.getString(R.string.CustomerSurveyAvg);
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            RepData8.arXLabels.add(Globals.GetMonthByNumber(jsonObject.getInt("Month")));
            RepData8.arXVaules[i] = jsonObject.getDouble("Avg");
        }
    }

    /**
     * Report 190000. Each Data entry becomes a table titled by Name, with five columns. Rows are
     * copied as text through get, so numbers and strings both display.
     */
    private void ParseNPSSurvey(JSONArray jsonArr) throws JSONException
    {
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            UniversalTableData data = new UniversalTableData(191000, false);
            data.strTitle = jsonObject.getString("Name");
            data.arColumnLabels.add("Score");
            data.arColumnLabels.add("Frequency");
            data.arColumnLabels.add("%");
            data.arColumnLabels.add("% Brand");
            data.arColumnLabels.add("NPS");

            JSONArray jsonRows = jsonObject.getJSONArray("Data");
            for (int j = 0; j < jsonRows.length(); j++)
            {
                JSONObject jsonRow = jsonRows.getJSONObject(j);
                ArrayList<String> arRow = new ArrayList<>();
                // a row without a score is the total row
                if (jsonRow.has("Score"))
                    arRow.add("" + jsonRow.get("Score"));
                else
                    arRow.add("Total");
                arRow.add("" + jsonRow.get("Frequency"));
                arRow.add("" + jsonRow.get("%"));
                arRow.add("" + jsonRow.get("% Band"));
                // A row without NPS gets a single space in that column.
                if (jsonRow.has("NPS"))
                    arRow.add("" + jsonRow.get("NPS"));
                else
                    arRow.add(" ");
                data.arValues.add(arRow);
            }
            arLloydsBankingGroupNPSSurvey.add(data);
        }
    }

    /**
     * Report 23000. Each entry becomes a row of city, question and count, numbered from 1. The
     * method also prepares the report's start and end month and year filters.
     */
    private void ParseAmazonConsicutiveQuestions(JSONArray jsonArr) throws JSONException
    {
        AmazonConsecutiveQuestions = new UniversalTableData(23000, true);
        AmazonConsecutiveQuestions.strTitle = "";
        AmazonConsecutiveQuestions.arColumnLabels.add("City");
        AmazonConsecutiveQuestions.arColumnLabels.add("Question");
        AmazonConsecutiveQuestions.arColumnLabels.add("Fails Count");

        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            ArrayList<String> arRow = new ArrayList<>();
            arRow.add(jsonObject.getString("Name"));
            arRow.add(jsonObject.getString("Text"));
            arRow.add(jsonObject.getString("Count"));
            AmazonConsecutiveQuestions.arRowLabels.add("" + (i + 1));
            AmazonConsecutiveQuestions.arValues.add(arRow);
        }

        // start and end filters: years from 2014 to the current one, and months
        List<String> arMonths = new ArrayList<>();
        List<String> arYears = new ArrayList<>();
        Calendar calNow = Calendar.getInstance();
        // Years run from 2014 to the current year. A current year of 2014 + n gives n + 1 entries,
        // and index n is the current year.
        int nYearsCount = calNow.get(Calendar.YEAR) + 1 - 2014;

        arMonths.add(m_activity.getString(R.string.Month1));
        arMonths.add(m_activity.getString(R.string.Month2));
        arMonths.add(m_activity.getString(R.string.Month3));
        arMonths.add(m_activity.getString(R.string.Month4));
        arMonths.add(m_activity.getString(R.string.Month5));
        arMonths.add(m_activity.getString(R.string.Month6));
        arMonths.add(m_activity.getString(R.string.Month7));
        arMonths.add(m_activity.getString(R.string.Month8));
        arMonths.add(m_activity.getString(R.string.Month9));
        arMonths.add(m_activity.getString(R.string.Month10));
        arMonths.add(m_activity.getString(R.string.Month11));
        arMonths.add(m_activity.getString(R.string.Month12));

        for (int i = 0; i < nYearsCount; i++)
            arYears.add("" + (i + 2014));

        if (objServer.mapReportFilters == null)
            objServer.mapReportFilters = new HashMap<>();

        ArrayList<DashboardFilter> arFilters = new ArrayList<>();
        int nCurrentYearIndex = nYearsCount - 1;

        DashboardFilter filterStartYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
        filterStartYear.SetValues(arYears);
        filterStartYear.bAlwaysPresent = true;
        // Both ranges default to the current month and year. Calendar.MONTH is zero-based, which
        // matches the twelve-entry month list, so January selects index 0.
        filterStartYear.SetDefaultSelected(nCurrentYearIndex);
        arFilters.add(filterStartYear);

        DashboardFilter filterStartMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
        filterStartMonth.SetValues(arMonths);
        filterStartMonth.bAlwaysPresent = true;
        filterStartMonth.SetDefaultSelected(calNow.get(Calendar.MONTH));
        arFilters.add(filterStartMonth);

        DashboardFilter filterEndYear = new DashboardFilter(Globals.activity.objServer, "EndYear", "", true, 2014);
        filterEndYear.SetValues(arYears);
        filterEndYear.bAlwaysPresent = true;
        filterEndYear.SetDefaultSelected(nCurrentYearIndex);
        arFilters.add(filterEndYear);

        DashboardFilter filterEndMonth = new DashboardFilter(Globals.activity.objServer, "EndMonth", "", true, 1);
        filterEndMonth.SetValues(arMonths);
        filterEndMonth.bAlwaysPresent = true;
        filterEndMonth.SetDefaultSelected(calNow.get(Calendar.MONTH));
        arFilters.add(filterEndMonth);

        //init filters only once, so the chosen range stays
        if (objServer.mapReportFilters.containsKey(23000) == false)
            objServer.mapReportFilters.put(23000, arFilters);
    }

    /**
     * Report 22000: one row per failed question, with audit number, date, site, question and
     * comment. Every key is required.
     */
    private void ParseAmazonFailedQuestions(JSONArray jsonArr) throws JSONException
    {
        AmazonFailedQuestions = new UniversalTableData(22000, false);
        AmazonFailedQuestions.strTitle = "Failed Questions";
        AmazonFailedQuestions.arColumnLabels.add("Audit number");
        AmazonFailedQuestions.arColumnLabels.add("Date");
        AmazonFailedQuestions.arColumnLabels.add("Site");
        AmazonFailedQuestions.arColumnLabels.add("Question");
        AmazonFailedQuestions.arColumnLabels.add("Comment");

        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            ArrayList<String> arRow = new ArrayList<>();
            arRow.add("" + jsonObject.getInt("ID"));
            arRow.add(jsonObject.getString("Date"));
            arRow.add(jsonObject.getString("Name"));
            arRow.add(jsonObject.getString("Question"));
            arRow.add(jsonObject.getString("Comment"));
            AmazonFailedQuestions.arValues.add(arRow);
        }
    }

    /**
     * Report 19000: one series per zone, named by Name, with empty x labels. With three zones the
     * arrays have lengths 1, 2 and 3 and hold their counts at indexes 0, 1 and 2, so each zone's
     * bar sits at its own x position.
     */
    private void ParseNumberOfAuditsAllReport(JSONArray jsonArr) throws JSONException
    {
        NumberOfAuditsAllReport = new UniversalBarChartData(19000);
        NumberOfAuditsAllReport.strTitle = "Number of audits - Zone";

        for (int i = 0; i < jsonArr.length(); i++)
        {
            // each series holds its single value at its own index
            double[] arValues = new double[i + 1];
            NumberOfAuditsAllReport.arXLabels.add("");
            arValues[i] = jsonArr.getJSONObject(i).getInt("count");
            NumberOfAuditsAllReport.arYValues.add(arValues);
            NumberOfAuditsAllReport.seriesTitle.add(jsonArr.getJSONObject(i).getString("Name"));
        }
    }

    /**
     * Report 20000 uses the same layout as report 19000, with each zone's score read as a whole
     * number.
     */
    private void ParseAverageScoreAllReport(JSONArray jsonArr) throws JSONException
    {
        AverageScoreAllReport = new UniversalBarChartData(20000);
        AverageScoreAllReport.strTitle = "Average Audit Scores Per Zone %";

        for (int i = 0; i < jsonArr.length(); i++)
        {
            // each series holds its single value at its own index
            double[] arValues = new double[i + 1];
            AverageScoreAllReport.arXLabels.add("");
            arValues[i] = jsonArr.getJSONObject(i).getInt("score");
            AverageScoreAllReport.arYValues.add(arValues);
            AverageScoreAllReport.seriesTitle.add(jsonArr.getJSONObject(i).getString("Name"));
        }
    }


	/**
	 * 
	 * Reads and parses the average scores report
	 * 
	 * @param jo - json object
	 * 
	 * @throws JSONException
	 */


	public void ParseAverageScoreAllReport(JSONObject jo) throws JSONException  {
		// Fills the same two survey charts as ParseSurveysReport, from an object holding Count and
		// Avg arrays of monthly entries.
		JSONArray j_data_count;
		JSONArray j_data_avg;
		SurveysReportCount = new UniversalBarChartData(18000);
		j_data_count = jo.getJSONArray("Count");
		SurveysReportCount.strTitle = "Customer Survey";
		SurveysReportCount.seriesTitle.add("Count");
		double[] DoubleArrayCount = new double[j_data_count.length()];
		for (int i = 0; i < j_data_count.length(); i++) {
			SurveysReportCount.arXLabels.add(Globals.GetMonthByNumber(j_data_count.getJSONObject(i).getInt("Month")));
			DoubleArrayCount[i]=j_data_count.getJSONObject(i).getInt("Count");
		}
		SurveysReportCount.arYValues.add(DoubleArrayCount);
		SurveysReportAvg = new UniversalBarChartData(18001);

		j_data_avg = jo.getJSONArray("Avg");

		SurveysReportAvg.strTitle = "Customer Survey - "+ "Average Results";
		SurveysReportAvg.seriesTitle.add("Average");
		double[] DoubleArrayAvg = new double[j_data_avg.length()];
		for (int i = 0; i < j_data_avg.length(); i++) {
			SurveysReportAvg.arXLabels.add(Globals.GetMonthByNumber(j_data_avg.getJSONObject(i).getInt("Month")));
			DoubleArrayAvg[i]=j_data_avg.getJSONObject(i).getDouble("Avg");
		}
		SurveysReportAvg.arYValues.add(DoubleArrayAvg);	

	}






	/**
	 * Report 18000. Count holds monthly counts and Avg holds monthly averages; each becomes its
	 * own single-series chart with month labels, under types 18000 and 18001.
	 */
	private void ParseSurveysReport(JSONObject jo) throws JSONException  {
		JSONArray j_data_count;
		JSONArray j_data_avg;
		SurveysReportCount = new UniversalBarChartData(18000);
		j_data_count = jo.getJSONArray("Count");
		SurveysReportCount.strTitle = "Customer Survey";
		SurveysReportCount.seriesTitle.add("Count");
		double[] DoubleArrayCount = new double[j_data_count.length()];
		for (int i = 0; i < j_data_count.length(); i++) {
			SurveysReportCount.arXLabels.add(Globals.GetMonthByNumber(j_data_count.getJSONObject(i).getInt("Month")));
			DoubleArrayCount[i]=j_data_count.getJSONObject(i).getInt("Count");
		}
		SurveysReportCount.arYValues.add(DoubleArrayCount);
		SurveysReportAvg = new UniversalBarChartData(18001);

		j_data_avg = jo.getJSONArray("Avg");

		SurveysReportAvg.strTitle = "Customer Survey - "+ "Average Results";
		SurveysReportAvg.seriesTitle.add("Average");
		double[] DoubleArrayAvg = new double[j_data_avg.length()];
		for (int i = 0; i < j_data_avg.length(); i++) {
			SurveysReportAvg.arXLabels.add(Globals.GetMonthByNumber(j_data_avg.getJSONObject(i).getInt("Month")));
			DoubleArrayAvg[i]=j_data_avg.getJSONObject(i).getDouble("Avg");
		}
		SurveysReportAvg.arYValues.add(DoubleArrayAvg);	

	}	

	/**
	 * Report 17000: Data is one number, the average shown in the cleaning-level gauge.
	 */
	private void ParseCleaningLevelAvarageReport(JSONObject jo) throws JSONException 
	{
		objServer.dbCleaningLevelScore = jo.getDouble("Data");
	}

	/**
	 * Report 180000: the dashboard data object parses itself and is kept on objServer.
	 */
	private void ParseParliamentV2Reports(JSONObject jo) throws JSONException 
	{
		objServer.objParliamentV2DashData = new ParliamentV2DashData(jo);
	}


	/**
	 * Detailed survey data for report 8: one series per location, named by Name, with one value
	 * per month. Month labels come from the first location only, so all locations must list the
	 * same number of months.
	 */
	private void ParseSurveyReport(JSONArray arData) throws JSONException
	{

		//create UniversalBarChartData
		surveyReport = new UniversalBarChartData(8001);
		JSONObject jo;
		JSONArray arValues;

		surveyReport.strTitle = "Customer Survey";
		boolean bLabelsFilled = false; //filling labels only once (they are the same for all locations)
		for(int nLocation = 0; nLocation < arData.length(); nLocation++)
		{
			jo = arData.getJSONObject(nLocation);

			//init series title
			surveyReport.seriesTitle.add(jo.getString("Name"));


			//get lines' value
			arValues = jo.getJSONArray("Values");

			//load data
			double[] DoubleArray = new double[arValues.length()];
			for(int nM = 0; nM < arValues.length(); nM ++)
			{
				if(!bLabelsFilled)
				{
					surveyReport.arXLabels.add(Globals.GetMonthByNumber(nM + 1));
				}
				DoubleArray[nM] = arValues.getInt(nM);
			}

			//add series' value
			surveyReport.arYValues.add(DoubleArray);

			bLabelsFilled = true;
		}
	}

	/**
	 * Report 170000. It builds the average table and a list of bar charts from it, and each chart
	 * gets its own copy of the table labels. The start and end filters are created once under key
	 * 175000 and sent again with every later 170000 request.
	 */
	private void ParseSantanderV3Reports(JSONObject jo) throws JSONException
	{
		//init dashboard tables
		objServer.objSantanderV3TableData = new SantanderV3TableData( jo.getJSONArray("AvarageTable") );
		JSONArray arChartData;
		//create charts
		objServer.arSantanderV3ReportsData = new ArrayList<UniversalBarChartData>();


		//-----------	AVERAGE -----------//
		//Chart 1 
		UniversalBarChartData objChart2 = new UniversalBarChartData(172000);
		objChart2.strTitle = "Average Scores per question group";
		@SuppressWarnings("unchecked")
		ArrayList<String> arChart2Labels = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart2.arXLabels = arChart2Labels;
		objChart2.arYValues.add( objServer.objSantanderV3TableData.arManagement );
		objChart2.arYValues.add( objServer.objSantanderV3TableData.arInternal );
		objChart2.arYValues.add( objServer.objSantanderV3TableData.arExternal );
		objChart2.seriesTitle.add("Management Average");
		objChart2.seriesTitle.add("Internal Average");
		objChart2.seriesTitle.add("External Average");
		objServer.arSantanderV3ReportsData.add(objChart2);



		////Chart 2
		UniversalBarChartData objChart3 = new UniversalBarChartData(173000);
		objChart3.strTitle = "Average Audit Score %";
		@SuppressWarnings("unchecked")
		ArrayList<String> arLables = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart3.arXLabels = arLables;
		objChart3.arYValues.add( objServer.objSantanderV3TableData.arAuditScores );
		objChart3.seriesTitle.add("Average Audit Score %");
		objServer.arSantanderV3ReportsData.add(objChart3);


		//Individual Questions
		if(jo.has("RegionalIndividual"))
		{
			JSONArray arReportsData = jo.getJSONArray("RegionalIndividual");
			JSONArray arRegionData;
			// One chart per region in RegionalIndividual, all under type 174000. Each question in
			// the region becomes one series of monthly values.
			for(int i = 0; i < arReportsData.length(); i++)
			{
				//create new chart data for every location
				UniversalBarChartData obj = new UniversalBarChartData(174000);
				obj.strTitle = "Regional Individual Questions";
				@SuppressWarnings("unchecked")
				ArrayList<String> arRegionLabels = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
				obj.arXLabels = arRegionLabels;

				//add series - each region
				arRegionData = arReportsData.getJSONObject(i).getJSONArray("Data");

				for(int nQuestionIdx = 0; nQuestionIdx < arRegionData.length(); nQuestionIdx++)
				{
					//add series title = question title
					JSONObject jo_question = arRegionData.getJSONObject(nQuestionIdx);
					obj.seriesTitle.add(jo_question.getString("Name"));

					//add the question's values as one series
					arChartData = jo_question.getJSONArray("Values");
					double[] DoubleArraySeries = new double[arChartData.length()];
					for(int nMonth = 0; nMonth < arChartData.length(); nMonth++)
					{
						DoubleArraySeries[nMonth] = arChartData.getDouble(nMonth);
					}
					obj.arYValues.add(DoubleArraySeries);
				}
				objServer.arSantanderV3ReportsData.add(obj);
			}
		}

		UniversalBarChartData objChart4 = new UniversalBarChartData(176000);
		objChart4.strTitle = "Window Cleaning - Number of failed sites per region";
		@SuppressWarnings("unchecked")
		ArrayList<String> arChart4Labels = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart4.arXLabels = arChart4Labels;
		objChart4.arYValues.add( objServer.objSantanderV3TableData.FailedSitesWeekly );
		objChart4.arYValues.add( objServer.objSantanderV3TableData.FailedSitesWeekly48 );
		objChart4.arYValues.add( objServer.objSantanderV3TableData.FailedSitesWeeklySignage );
		objChart4.seriesTitle.add("Number of Failed sites-  Weekly window cleans");
		objChart4.seriesTitle.add("Number of Failed sites -  4/8 Weekly window cleans");
		objChart4.seriesTitle.add("Number of Failed sites -  Signage /Facia cleans");
		objServer.arSantanderV3ReportsData.add(objChart4);


		UniversalBarChartData objChart5 = new UniversalBarChartData(175000);
		objChart5.strTitle = "Joint Audit Completion %";
		@SuppressWarnings("unchecked")
		ArrayList<String> arChart5Labels = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart5.arXLabels = arChart5Labels;
		double DoubleArrayMonth[];
		
		//create a series per month - each series has a value for each label
		for(int nMonth = 0; nMonth < objServer.objSantanderV3TableData.arMonths.get(0).length; nMonth++)
		{
			// This turns the table around. arJointAuditComp holds one array per label with one
			// value per month, while the chart needs one series per month with one value per
			// label; with 2 labels and 3 months it yields 3 series of length 2. The month count
			// comes from the first arMonths entry.
			DoubleArrayMonth = new double[objServer.objSantanderV3TableData.arJointAuditComp.size()];
			
			for(int i = 0; i < objServer.objSantanderV3TableData.arJointAuditComp.size(); i++)
			{ 
				DoubleArrayMonth[i] = objServer.objSantanderV3TableData.arJointAuditComp.get(i)[nMonth];  
			}
			objChart5.arYValues.add(DoubleArrayMonth);  
			// Each series title is the month name followed by a fixed suffix.
			objChart5.seriesTitle.add(Globals.GetMonthByNumber(objServer.objSantanderV3TableData.arMonths.get(0)[nMonth]) + " Joint Audit Completion %");
		}
		objServer.arSantanderV3ReportsData.add(objChart5);



		UniversalBarChartData objChart6 = new UniversalBarChartData(177000);
		objChart6.strTitle = "Number of sites consecutive fails";
		@SuppressWarnings("unchecked")
		ArrayList<String> arChart6Labels = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart6.arXLabels = arChart6Labels;
		objChart6.arYValues.add( objServer.objSantanderV3TableData.ConsFailes );
		objChart6.seriesTitle.add("Number of sites consecutive fails");
		objServer.arSantanderV3ReportsData.add(objChart6);


		//FILTERS
		if(objServer.mapReportFilters == null)
			objServer.mapReportFilters = new HashMap<Integer,ArrayList<DashboardFilter>>();

		//init filters only once
		if(objServer.mapReportFilters.containsKey(175000) == false)
		{
			//months for chart 175000- Joint Audit Score %
			ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
			List<String> arFilterMonth = new ArrayList<String>();
			List<String> arFilterYear = new ArrayList<String>();
			Calendar current =  Calendar.getInstance();
			int nYearsCount = current.get(Calendar.YEAR) + 1 - 2014;
			arFilterMonth.add(m_activity.getString(R.string.Month1));
			arFilterMonth.add(m_activity.getString(R.string.Month2));
			arFilterMonth.add(m_activity.getString(R.string.Month3));
			arFilterMonth.add(m_activity.getString(R.string.Month4));
			arFilterMonth.add(m_activity.getString(R.string.Month5));
			arFilterMonth.add(m_activity.getString(R.string.Month6));
			arFilterMonth.add(m_activity.getString(R.string.Month7));
			arFilterMonth.add(m_activity.getString(R.string.Month8));
			arFilterMonth.add(m_activity.getString(R.string.Month9));
			arFilterMonth.add(m_activity.getString(R.string.Month10));
			arFilterMonth.add(m_activity.getString(R.string.Month11));
			arFilterMonth.add(m_activity.getString(R.string.Month12));
			for(int nYear = 0; nYear < nYearsCount; nYear++) arFilterYear.add("" + (nYear + 2014) );


			DashboardFilter filterStartMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
			filterStartMonth.SetValues(arFilterMonth);
			filterStartMonth.bAlwaysPresent = true;
			filterStartMonth.SetDefaultSelected(current.get(Calendar.MONTH));
			arFilters.add(filterStartMonth); 

			DashboardFilter filterStartYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
			filterStartYear.SetValues(arFilterYear);
			filterStartYear.SetDefaultSelected((nYearsCount - 1));
			filterStartYear.bAlwaysPresent = true;
			arFilters.add(filterStartYear);

			DashboardFilter filterEndMonth = new DashboardFilter(Globals.activity.objServer, "EndMonth", "", true, 1);
			filterEndMonth.SetValues(arFilterMonth);
			filterEndMonth.bAlwaysPresent = true;
			// The end month defaults to three months ahead, capped at the last month in the list;
			// current index 10 gives 13, which is capped to 11.
			int iDefaultSelectedIndex = current.get(Calendar.MONTH) + 3;
			filterEndMonth.SetDefaultSelected((iDefaultSelectedIndex > 11)?11:iDefaultSelectedIndex);
			arFilters.add(filterEndMonth); 

			DashboardFilter filterEndYear = new DashboardFilter(Globals.activity.objServer, "EndYear", "", true,2014);
			filterEndYear.SetValues(arFilterYear);
			filterEndYear.SetDefaultSelected((nYearsCount - 1));
			filterEndYear.bAlwaysPresent = true;
			arFilters.add(filterEndYear);

			//Add filters to reports data map
			objServer.mapReportFilters.put(175000, arFilters);
		}
	}

	//parse the question audit score report
	private void ParseQuestionResultsReport(JSONObject jo) throws JSONException
	{
		// Report 11000. Results gives date labels and scores sent as strings of whole numbers, and
		// a non-numeric score throws. Without Results, a single zero value with no labels is
		// stored.
		repQuestionAuditScore = new ReporData2 ();

		//series title
		repQuestionAuditScore.strTitle = "Question Audit Score";
		repQuestionAuditScore.arSeriesLabels.add("Question");

		//labels , series1 values
		JSONArray arValues;
		if(jo.has("Results"))
		{
			arValues = jo.getJSONArray("Results");

			double[] DoubleArrayAv = new double[arValues.length()];
			for(int i = 0; i < arValues.length(); i++)
			{
				JSONObject joValues = arValues.getJSONObject(i);
				repQuestionAuditScore.arXLabels.add( joValues.getString("Date") );
				DoubleArrayAv[i]=Integer.parseInt(joValues.getString("Value"));
			}
			repQuestionAuditScore.arYValues.add(DoubleArrayAv);
		}
		else
		{
			//no graph data
			double[] DoubleArrayAv = new double[1];
			DoubleArrayAv[0] = 0;
			repQuestionAuditScore.arYValues.add(DoubleArrayAv);
		}
	}


	/**
	 * Data: [{BinID, Hours: [hour of each scan that day, 0-23]}], one entry per bin of the
	 * customer. Kept in objServer as Graphs.GetBinsTable takes it.
	 */
	private void ParseBinsReport(JSONArray jaBinsReport) throws JSONException
	{
		RepBinsData = new BinsReportData ();
		// Bin ids keep reply order in arBinIds, while the hours are looked up by id. A repeated id
		// appears twice in the array, but only its last hours stay in the map.
		Integer[] arBinIds = new Integer[jaBinsReport.length()];
		HashMap<Integer, double[]> mapBinsHours = new HashMap<Integer, double[]>();
		for (int i = 0; i < jaBinsReport.length(); i++)
		{
			JSONObject joBin = jaBinsReport.getJSONObject(i);
			JSONArray jaHours = joBin.getJSONArray("Hours");
			double[] arHours = new double[jaHours.length()];
			for (int j = 0; j < jaHours.length(); j++)
				arHours[j] = jaHours.getDouble(j);
			arBinIds[i] = joBin.getInt("BinID");
			mapBinsHours.put(arBinIds[i], arHours);
		}
		objServer.arBinIds = arBinIds;
		objServer.mapBinsHours = mapBinsHours;
	}


	/**
	 * Post to URL and get error/result
	 * 
	 * @param str_url - URL to post to
	 * @param mb - form data
	 * @return JSONObject - server JSON response, null on error
	 */
	private JSONObject DoHttpPostEx(String str_url, MultipartEntityBuilder mb)
	{
		// Posts the form to the server base URL plus the path, and returns the parsed reply when
		// its Status.Error is 0. Every failure returns null and leaves m_bResult false with
		// m_strResult or the debug text set. The elapsed time is logged on success.
		long l_start = System.currentTimeMillis();

		//clear error
		m_nLastError = 0;
		try
		{
			//create post
			int nTimeOut = 360; //6 MINUTES TIMEOUT

			// Each post gets its own client with a 360-second timeout, and that client is shut
			// down after a successful reply.
			HttpClient httpclient = MySSLSocketFactory.getHttpClient(nTimeOut);

			// str_url is a path appended to the base URL, so callers pass only CommonURLs paths.
			HttpPost httppost = new HttpPost(URLS_2.SERVER_URL + str_url);

			//Q3Check Cordant: forgotten password requests go to the backup server
			if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant
					&& (str_url.compareTo(CommonURLs.URL_FORGOTTEN_PASS_1) == 0
					|| str_url.compareTo(CommonURLs.URL_FORGOTTEN_PASS_2) == 0))
			{
				// The backup host has its own test address, used when test mode is on.
				if(Globals.bTestMode)
					httppost = new HttpPost(URLS_2.SERVER_URL_BACKUP_TEST + str_url);
				else
					httppost = new HttpPost(URLS_2.SERVER_URL_BACKUP + str_url);
			}

			//add form data
			httppost.setEntity(mb.build());

			//add header
			httppost.addHeader("key", "YOUR_API_KEY" );

			//TEST: print url & params to LOG if in debug
			if (Debug.isDebuggerConnected())
			{
				// Logging for debug sessions only. The built entity is written to memory and split
				// into lines, and each form part becomes name:"value" text in the log.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				httppost.getEntity().writeTo(bos);
				String[] strLines = bos.toString().split("\r\n");


				String strPrint = "";
				for(int i = 0; i < strLines.length; i++)
				{
					String strTmp = strLines[i];

					//the part's value is four lines below its name
					if(strTmp.contains("name="))
					{
						strPrint += strTmp.substring(strTmp.indexOf("name=") + 5 );
						strPrint += ":\"" + strLines[i + 4] + "\",";
					}
				}
				// Drops the trailing comma and wraps the pairs in braces.
				strPrint = "{" + strPrint.substring(0, strPrint.length() - 1) + "}";

				Log.d("COMMUNICATION SEND", httppost.getURI().toString() + " ---- " + strPrint);
			}


			//execute post
			HttpResponse response = httpclient.execute(httppost);
			// Kept for LoadSubSystems, which reads cookies from the login reply.
			lastHttpResponse = response;

			//get and parse response
			InputStream is = response.getEntity().getContent();
			// The body is read as UTF-8 text.
			String str_response = ConvertResponseToString(is);



			//check if valid JSON
			if(isJSONValid(str_response) == false)
			{
				//server error
				m_bResult = false;
				
				//create error msg for Error Report
				m_strResultDebug = "URL=" + str_url+ "|SRV ERROR| " + m_strResult;
				// A reply that is not JSON is treated as a server error page. The text of its
				// plain-exception element is cut out and sent as an error report, unless the
				// failing post was the error report itself, which would recurse through SendError
				// into this method again.
				try
				{
					//get error message
					int nStartOfDex = str_response.indexOf("id=\"plain-exception");
					// Takes the text from the plain-exception marker up to the next span> closing
					// tag. A page without the marker gives index -1, the subSequence throws, and
					// the catch below sends a generic report instead.
					String str_error = (String) str_response.subSequence(nStartOfDex, str_response.length() -1 );
					int nEndOfDex = str_error.indexOf("span>");

					str_error = (String) str_error.subSequence(0, nEndOfDex);
					
					//send error msg to Report Error
					if(str_url.contains(CommonURLs.URL_REPORT_ERROR) == false)
						SendError(str_url + " doctype error.", str_error); 
				}
				catch(Exception e)
				{
					m_exLastException = e;
					//send error msg to Report Error
					if(str_url.contains(CommonURLs.URL_REPORT_ERROR) == false)
						SendError(str_url + " doctype error (string parse error). - ", e.getMessage()); 		
					
					e.printStackTrace();
				}
				// Returns null with m_bResult false. SendError's nested post has reset
				// m_nLastError to 0 and may have overwritten m_strResult.
				return null;
			}



			//parse as JSON
			JSONObject jo = new JSONObject(str_response);

			//check for server error - from server's error report
			if(!IsOperationOK(jo.getJSONObject("Status")))
			{
				//ERROR
				//report error at calling level
				m_bResult = false;
				// The server's own status: a non-zero Error is kept in m_nLastError together with
				// its ErrorString, and the caller gets null.
				m_nLastError = jo.getJSONObject("Status").getInt("Error");
				m_strResult = jo.getJSONObject("Status").getString("ErrorString");
				

				//create error msg for Error Report
				m_strResultDebug = "URL=" + str_url+ "|SRV ERROR| " + m_strResult;
				

				return null;
			}
			
			
			//no error
			long l_timeTook = System.currentTimeMillis() - l_start;
			Log.d("DoHttpPostEx TIME", httppost.getURI().toString() + " : " + l_timeTook);
			
			try
			{
				// The connection manager is shut down only on this success path.
				httpclient.getConnectionManager().shutdown();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return jo;
		}
		catch (Exception e)
		{
			//ERROR
			m_strResult = e.getMessage();
			m_strResultDebug = "URL=" + str_url+ "| " + m_strResult;
			m_exLastException = e;
			m_bResult = false;
		}
		return null;
	}

	/**
	 * 
	 * test for valid json in string
	 * 
	 * @param response - response from server
	 * 
	 * @return true if valid, else false
	 */
	private boolean isJSONValid(String response)
	{
		// Accepts either a JSON object or a JSON array. A top-level array passes here but then
		// fails the JSONObject parse that follows in DoHttpPostEx, and lands in its general catch.
		try 
		{
			//test if object it json object
			new JSONObject(response);
		}
		catch (JSONException ex) 
		{
			//inner try, maybe valid json array
			try 
			{
				//test if object is valid json array
				new JSONArray(response);
			}
			catch (JSONException ex1) 
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * Step 1 of forgotten password
	 * 
	 * Send email, and get security code + user id from server
	 */
	private void ForgottenPasswordStep1()
	{
		// Sends the username from objServer.strRecoverPassMail and keeps the returned token and
		// user id on objServer. Step 2 posts that user id, so it must run after a successful step
		// 1.
		JSONObject jo;
		try
		{
			//create http post
			MultipartEntityBuilder b = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			b.addTextBody("Username", objServer.strRecoverPassMail, ct);

			//post
			jo = DoHttpPostEx(CommonURLs.URL_FORGOTTEN_PASS_1, b);

			if(jo == null)
				return;

			//save code + id for step 2
			objServer.strRecoverPassCode = jo.getJSONObject("Data").getString("Token");
			objServer.nRecoverPassUserID = jo.getJSONObject("Data").getInt("UserID");
		}
		catch(Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}
		m_bResult = true;
	}

	/**
	 * 
	 * Step 2 of forgotten password
	 * 
	 * Change password
	 */
	private void ForgottenPasswordStep2()
	{
		JSONObject jo;
		try
		{
			//create http post
			MultipartEntityBuilder b = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			b.addTextBody("UserID",""+objServer.nRecoverPassUserID, ct);
			// The new password is sent as the Globals.SHA1 digest of the entered text.
			b.addTextBody("Password", Globals.SHA1(objServer.strNewPassword), ct); 

			//post
			jo = DoHttpPostEx(CommonURLs.URL_FORGOTTEN_PASS_2, b);

			if(jo == null)
				return;

		}
		catch(Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}
		m_bResult = true;
	}

    /**
     * Loads recent audits for the active object and stores them per entry ID in an objServer map.
     * The map is created on first use, and entries are added or replaced by id. It is not cleared
     * here, so ids missing from this reply keep their older audits.
     */
    private void SantanderLastMonthsAuditInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("ObjectID", "" + objServer.GetActiveObject().nId, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO, builder);
            if(json == null)
                return;

            JSONArray jArray = json.getJSONArray("Data");
            for(int i = 0; i < jArray.length(); i++)
            {
                if(objServer.mapSantanderAuditInfo == null)
                    objServer.mapSantanderAuditInfo = new LinkedHashMap<>();

                if(jArray.getJSONObject(i).has("audits"))
                {
                    JSONArray jAuditsArray = jArray.getJSONObject(i).getJSONArray("audits");
                    AuditInfo[] ai_arr = new AuditInfo[jAuditsArray.length()];
                    for (int k = 0; k < jAuditsArray.length(); k++)
                    {
                        ai_arr[k] = new AuditInfo();
                        // Each audit is loaded with both list-mode flags false, like a normal
                        // object audit.
                        ai_arr[k].LoadData(jAuditsArray.getJSONObject(k), k, false, false);
                    }

                    objServer.mapSantanderAuditInfo.put(jArray.getJSONObject(i).getInt("ID"), ai_arr);
                }
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Records one bin scan and completes it in order: post the scan result, upload the photos with
     * the returned ScanID, then confirm the scan only if every upload succeeded.
     */
    private void SendBinInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            JSONObject data = new JSONObject();
            data.put("Mark", BarcodeReaderAssistant.nAuditResult);
            data.put("BinNumber", BarcodeReaderAssistant.nBinID);
            data.put("UserID", objServer.nUserId);
            // A mark of 0 also sends the remedial action and the comment typed by the user.
            if(BarcodeReaderAssistant.nAuditResult == 0)
            {
                data.put("RemedialAction", BarcodeReaderAssistant.RemedialAction.getText().toString());
                data.put("Comment", BarcodeReaderAssistant.Comment.getText().toString());
            }

            builder.addTextBody("Data", data.toString(), cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_BIN_AUDIT, builder);
            if(json == null)
                return;

            // ScanID is kept in the barcode helper, where SendBinImages and ConfirmBinAudit read
            // it.
            BarcodeReaderAssistant.nAuditID = json.getJSONObject("Data").getInt("ScanID");
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;

        // m_bResult is set true first, so it stays true when there are no photos. SendBinImages
        // sets it false on the first failed upload.
        SendBinImages();

        if(m_bResult)
            ConfirmBinAudit();
    }

    /**
     * Sends the answers to the questions asked at the end of an activity, tied to the tag's action
     * result id.
     */
    private void SendTagQuestionsInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("user_id", "" + objServer.nUserId, cType);
            builder.addTextBody("action_result_id", "" + objServer.tagInfo.nResultID, cType);
            builder.addTextBody("tag_id", objServer.strTagID, cType);
            // arAnswers is sent in its toString form.
            builder.addTextBody("Data", objServer.tagInfo.arAnswers.toString(), cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_QUESTIONS_RESULTS, builder);

            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Posts the error stored in objServer.lastError. The outcome is not recorded, so m_bResult
     * stays false.
     */
    private void SendError()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("UserID", "" + objServer.lastError.UserID);
            builder.addTextBody("ErrorString", objServer.lastError.ErrorString, cType);
            builder.addTextBody("ErrorDescription", objServer.lastError.ErrorDescription, cType);
            builder.addTextBody("CustomerID", "" + objServer.lastError.CustomerID, cType);
            builder.addTextBody("ObjectID", "" + objServer.lastError.ObjectID, cType);

            DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, builder);
        }
        catch (Exception ex)
        {
            // Error reporting failures are ignored
            return;
        }
    }

    /**
     * Sends a bin weight entered for a tag action. The weight is read from tempData under
     * bin_weight and must be a String, or the cast throws.
     */
    private void SendTagBinWeight()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("UserID", "" + objServer.nUserId, cType);
            builder.addTextBody("Weight", "" + (String)objServer.tempData.get("bin_weight"), cType);
            builder.addTextBody("ActionResultID", "" + objServer.tagInfo.action_result_id, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_BIN_WEIGHT, builder);
            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Loads news into a temporary list and swaps it in only when every item has loaded, so one bad
     * item keeps the previous news.
     */
    private void GetNews()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("UserID", "" + objServer.nUserId, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_GET_NEWS, builder);

            if(json == null)
                return;

            ArrayList<NewsInfo> arTemp = new ArrayList<NewsInfo>();
            JSONArray array = json.getJSONObject("Data").getJSONArray("items");
            for(int i = 0; i < array.length(); i++)
            {
                NewsInfo ni = new NewsInfo();
                if(!ni.LoadData(array.getJSONObject(i)))
                    throw new Exception("Object cannot be null");
                arTemp.add(ni);
            }

            objServer.arNews = arTemp;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Loads the field layout used to create a task. A new TaskInfo replaces the active object's
     * new-task info before parsing; then each group view and its fields are added, with nGroupID
     * set to the group's position.
     */
    private void GetTaskFields()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_GET_TASK_FIELDS, builder);
            if(json == null)
                return;

            objServer.GetActiveObject().newTaskInfo = new TaskInfo();

            JSONArray array = json.getJSONArray("Data");
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject data = array.getJSONObject(i);
                CustomTaskGroupView ctgv = new CustomTaskGroupView(data, i);
                objServer.GetActiveObject().newTaskInfo.arGroupViews.add(ctgv);
                JSONArray array2 = data.getJSONArray("Fields");
                for(int j = 0; j < array2.length(); j++)
                {
                    CustomTaskField ctf = CustomTaskField.CustomTaskFieldFromJson(array2.getJSONObject(j));
                    if(ctf != null)
                    {
                        ctf.nGroupID = i;
                        ctf.bBiggerMargins = true;
                        objServer.GetActiveObject().newTaskInfo.arTaskCafs.add(ctf);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Queues a visit-or-audit scan instead of posting it. One beacon packet, holding tag, user,
     * choice, scan time and the GPS position when available, is saved to the AuditFIFO file. A
     * failed save returns with m_bResult false and no error text.
     */
    private void SendNfc_VisitOrAudit()
    {
        try
        {
            ArrayList<CommPacket> arCP = new ArrayList<>();
            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_VISIT_OR_AUDIT, CommPacket.PacketType.PT_BEACON);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            JSONObject data = new JSONObject();

            packet.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.tagInfo.strTagNumber));
            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, objServer.nUserId));
            packet.arData.add(new HttpData("visit_or_audit", HttpData.DataType.DT_TEXT, objServer.visit_or_audit));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            packet.arData.add(new HttpData("ScanTime", HttpData.DataType.DT_TEXT, simpleDateFormat.format(Calendar.getInstance().getTime())));
            if(Globals.activity.gps.getLocation() != null)
                packet.arData.add(new HttpData("Coordinates", HttpData.DataType.DT_TEXT, Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude()));

            arCP.add(packet);

            // The packet is stored in the audit queue file instead of being posted directly
            try
            {
                AuditFIFO.SaveToFile(arCP, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Queues the CAF answers of a sublocation tag scan: one result packet, then one image packet
     * per photo of each CAF. All packets are saved to AuditFIFO together.
     */
    private void SendNfc_caf_results()
    {
        try
        {
            arPackets = new ArrayList<CommPacket>();
            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULTS, CommPacket.PacketType.PT_CAF_RESULT_START);
            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
            packet.arData.add(new HttpData("NFCRequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastNFCRequestID));
            packet.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // calTagScanTime must have been set by the scan that started this request.
            packet.arData.add(new HttpData("ScanDate", HttpData.DataType.DT_TEXT, simpleDateFormat.format(objServer.calTagScanTime.getTime())));

            packet.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.tagInfo.strTagNumber));

            // The current tag is the last one scanned, so the entry at size - 2 gives the start
            // time and the previous tag.
            if (objServer.arScannedTags.size() > 1)
            {
                packet.arData.add(new HttpData("StartScanDate", HttpData.DataType.DT_TEXT, simpleDateFormat.format(objServer.arScannedTags.get(objServer.arScannedTags.size()-2).calTagScanTime.getTime())));
                packet.arData.add(new HttpData("PreviousTagID", HttpData.DataType.DT_TEXT, objServer.arScannedTags.get(objServer.arScannedTags.size()-2).strTagNumber));
            }

            packet.arData.add(new HttpData("SublocationID", HttpData.DataType.DT_TEXT, objServer.tagInfo.nSubLocationID));

            JSONArray cafs = new JSONArray();
            for(int k = 0; k < objServer.tagInfo.arTagCafs.size(); k++)
            {
                JSONObject json = new JSONObject();
                CustomAuditField caf = objServer.tagInfo.arTagCafs.get(k);

                json.put("ID", "" + caf.GetID());

                json.put("Value", "" + caf.GetValue());

                // Comments are sent only when the CAF has a comment box attached to a view.
                if(caf.bHaveComments && caf.editComments != null && caf.editComments.getParent() != null)
                {
                    json.put("Comments", "" + caf.GetCommentValue());
                }

                cafs.put(json);
            }
            packet.arData.add(new HttpData("Cafs", HttpData.DataType.DT_TEXT, "" + cafs.toString()));

            arPackets.add(packet);

            // The floor entry of the tag's sublocation is looked up in the client's
            // same_tag_scan_sublocations set. If it is listed, the scanned-tag history is cleared,
            // so the next scan reports no previous tag. A location missing from mapLocationFloors
            // throws and fails the request.
            if(objServer.GetActiveClient().mapSame_tag_scan_sublocations.containsKey(objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).get(objServer.tagInfo.nSubLocationID)))
            {
                objServer.arScannedTags.clear();
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        for(int i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
        {
            CustomAuditField caf = objServer.tagInfo.arTagCafs.get(i);

            if(caf.arFilePhotImg == null || caf.arFilePhotImg.size() <= 0)
                continue;

            for(int j = 0; j < caf.arFilePhotImg.size(); j++)
            {
                try
                {
                    // Each photo is its own packet under the CAF id, and the file is also attached
                    // to the packet's photo list.
                    CommPacket imgPacket = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULT_IMAGE, CommPacket.PacketType.PT_CAF_RESULT);
                    imgPacket.arData.add(new HttpData("CafID", HttpData.DataType.DT_TEXT, "" + caf.GetID()));
                    imgPacket.arData.add(new HttpData("Photo", HttpData.DataType.DT_FILE, caf.arFilePhotImg.get(j)));
                    imgPacket.arFilePhotImg.add(caf.arFilePhotImg.get(j));

                    arPackets.add(imgPacket);
                }
                catch (Exception ex)
                {
                    m_strResult = ex.getMessage();
                    m_exLastException = ex;
                    m_bResult = false;
                    return;
                }
            }
        }

        // Set true before saving, so a failed save below can still turn it false.
        m_bResult = true;

        try
        {
            AuditFIFO.SaveToFile(arPackets, true);
        }
        catch(Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }

        // The fields' values and photo lists are cleared only once the packets are queued, so a
        // failure above keeps what was entered and the same photos are not queued again.
        for(int k = 0; k < objServer.tagInfo.arTagCafs.size(); k++)
        {
            objServer.tagInfo.arTagCafs.get(k).ResetValue();
            objServer.tagInfo.arTagCafs.get(k).arFilePhotImg = null;
        }

        // The request id advances only after the packets are queued, so the next scan uses a new
        // id.
        if(m_bResult)
            objServer.LastNFCRequestID++;
    }

    /**
     * Sends a task list filled in after a tag scan. The text control becomes the comment field,
     * and every other control becomes a child result with its id, parent id and value.
     */
    private void SendTaskList()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("TagID", "" + objServer.strTagID, cType);
            builder.addTextBody("user_id","" + objServer.nUserId);
            builder.addTextBody("tasklist_id","" + objServer.tagInfo.nTaskListID);

            if(objServer.tagInfo != null && objServer.tagInfo.strGPS.length() > 0)
                builder.addTextBody("Coordinates","" + objServer.tagInfo.strGPS);

            JSONArray cafs = new JSONArray();
            for(int k = 0; k < objServer.tagInfo.arTaskControls.size(); k++)
            {
                JSONObject json = new JSONObject();

                if(objServer.tagInfo.arTaskControls.get(k).nType == CustomAuditField.Types.TYPE_TEXT)
                {
                    builder.addTextBody("comment", objServer.tagInfo.arTaskControls.get(k).GetValue(), cType);
                }
                else
                {
                    json.put("child_id", objServer.tagInfo.arTaskControls.get(k).GetID());
                    json.put("parent_id", objServer.tagInfo.arTaskControls.get(k).GetParentID());
                    json.put("value", objServer.tagInfo.arTaskControls.get(k).GetValue());
                    cafs.put(json);
                }
            }
            builder.addTextBody("child_results", "" + cafs.toString());

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_TASK_LIST, builder);
            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Registers or updates a tag with its customer, object, type and user, an optional location,
     * target and area, the GPS position, and two JSON lists of field values.
     */
    private void SendTagInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("TagID", objServer.strTagID, cType);
            builder.addTextBody("CustomerID", objServer.tagInfo.strCustomerID);
            builder.addTextBody("ObjectID", objServer.tagInfo.strObjectID);
            builder.addTextBody("TagType", objServer.tagInfo.strTagType);
            builder.addTextBody("UserID", "" + objServer.nUserId);
            // A location id of -1 or less is not sent, and an area is sent only together with a
            // target.
            if(objServer.tagInfo.nLocationID > -1)
                builder.addTextBody("LocationID", "" + objServer.tagInfo.nLocationID);

            if(objServer.tagInfo.nMultitargetID > 0)
            {
                builder.addTextBody("TargetID", "" + objServer.tagInfo.nMultitargetID);
                if(objServer.tagInfo.nRiskAreaID > 0)
                    builder.addTextBody("AreaID", "" + objServer.tagInfo.nRiskAreaID);
            }

            if(Globals.activity.gps.getLocation() != null)
                builder.addTextBody("Coordinates",Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude());

            // Vehicle tags expect their first three fields to be fleet number, registration and
            // description, in that order.
            if(objServer.tagInfo.strTagType.compareTo("Vehicle") == 0)
            {
                builder.addTextBody("FleetNumber", objServer.tagInfo.arTagCafs.get(0).GetValue());
                builder.addTextBody("RegistrationNumber", objServer.tagInfo.arTagCafs.get(1).GetValue());
                builder.addTextBody("VehicleDescription", objServer.tagInfo.arTagCafs.get(2).GetValue());
            }

            JSONArray array0 = new JSONArray();
            for(int j = 0; j < objServer.tagInfo.arTagCafsIndividual.size(); j++)
            {
                JSONObject jo = new JSONObject();
                // areaCafs is an array of single-key objects mapping CAF id to value, for example
                // [{"12":"3"}].
                jo.put("" + objServer.tagInfo.arTagCafsIndividual.get(j).GetID(), objServer.tagInfo.arTagCafsIndividual.get(j).GetValue());
                array0.put(jo);
            }
            builder.addTextBody("areaCafs", array0.toString());

            JSONArray array = new JSONArray();
            for(int j = 0; j < objServer.tagInfo.arTagCafs.size(); j++)
            {
                JSONObject jo = new JSONObject();
                jo.put("K", objServer.tagInfo.arTagCafs.get(j).strLabel);
                jo.put("V", objServer.tagInfo.arTagCafs.get(j).GetValue());
                array.put(jo);
            }
            builder.addTextBody("NFCFields", array.toString());

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_TAG_INFO, builder);

            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

	/**
	 * Asks the server what scanning this tag should do, and fills objServer.tagInfo. Checks run in
	 * order: an unknown tag gives REGISTER_TAG, a tag without an action gives NO_ACTION, and a
	 * missing but required GPS fix gives a SHOW_RESULT message. Otherwise configs, fields and tag
	 * details are read, and the action is derived from the action string.
	 */
	private void GetTagInfo()
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			
			// Charset
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			builder.addTextBody("UserID", "" + objServer.nUserId);
			builder.addTextBody("TagID", objServer.strTagID, contentType);
			
			// translate the GPS coordinates
			if(Globals.activity.gps.getLocation() != null)
			{
				// tagInfo is replaced here only when a location exists, and again below when it is
				// null. Otherwise the existing object is reused, and only the fields set below
				// change.
				objServer.tagInfo = new NfcTagInfo();
				objServer.tagInfo.strGPS = "" + Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude();
				builder.addTextBody("Coordinates", objServer.tagInfo.strGPS);
			}// Location enabled?
			
			JSONObject json = DoHttpPostEx(CommonURLs.URL_GET_TAG_INFO, builder);
			if(json == null)
			{
				// an error has occurred!
				objServer.tagInfo = null;
				// A failed request has just cleared tagInfo.
				return;
			}// if(json == null)
			JSONObject dataJson = json.getJSONObject("Data");
			// create new Nfc Info
			if(objServer.tagInfo == null)
				objServer.tagInfo = new NfcTagInfo();
			objServer.tagInfo.strTagNumber = objServer.strTagID;
			objServer.tagInfo.bTagExists = dataJson.getInt("tag_exists") == 1 ? true : false;
			// tag have action
			if(dataJson.has("action_exists"))
				objServer.tagInfo.bTagHaveAction = dataJson.getInt("action_exists") == 1 ? true : false;
			else objServer.tagInfo.bTagHaveAction = true;
			// A reply without action_exists counts as having an action.
			if(!objServer.tagInfo.bTagExists)
			{
				objServer.tagInfo.action = ServerManager.TagActions.REGISTER_TAG;
				m_bResult = true;
				return;
			}// if tag doesn't exist
			else if(!objServer.tagInfo.bTagHaveAction)
			{
				objServer.tagInfo.action = ServerManager.TagActions.NO_ACTION;
				m_bResult = true;
				return;
			}// if tag doesn't have action
			
			// check if GPS is required
			if(dataJson.has("gps_required"))
				objServer.tagInfo.bGPSRequired = dataJson.getInt("gps_required") == 1 ? true : false;
			else objServer.tagInfo.bGPSRequired = false;
			if(objServer.tagInfo.bGPSRequired && Globals.activity.gps.getLocation() == null)
			{
				m_bResult = true;
				objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
				objServer.tagInfo.strToShow = "GPS location is required. Please make sure the GPS is turned on and permissions are granted!";
				return;
			}
			
			// configs
			if(dataJson.has("Configs"))
			{
				JSONArray jsonAr = dataJson.getJSONArray("Configs");
				for(int i = 0; i < jsonAr.length(); i++)
				{
					try
					{
						JSONObject jsonObj = jsonAr.getJSONObject(i);
						if(jsonObj.has("data") && !jsonObj.isNull("data"))
						{
							// A config with data "true", or with no data, is stored as "1"; any
							// other data is stored as it is.
							if(jsonObj.getString("data").compareTo("true") == 0 || jsonObj.getString("data").compareTo("true") == 0)
								objServer.tagInfo.mapTagConfig.put(jsonObj.getString("key"), "1");
							else objServer.tagInfo.mapTagConfig.put(jsonObj.getString("key"), jsonObj.getString("data"));
						}// data specified
						else
						{
							objServer.tagInfo.mapTagConfig.put(jsonObj.getString("key"), "1");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}// FOR: each config
			}// configs specified
			
			// Result ID for the current tag
			if(dataJson.has("action_result_id") && !dataJson.isNull("action_result_id"))
				objServer.tagInfo.action_result_id = dataJson.getInt("action_result_id");
			else objServer.tagInfo.action_result_id = 0;
			
			// NFCFields
			if(dataJson.has("NFCFields"))
			{
				JSONArray jsonNFCFields = dataJson.getJSONArray("NFCFields");
				objServer.tagInfo.arTagCafs = new ArrayList<CustomAuditField>();
				for(int nxt = 0; nxt < jsonNFCFields.length(); nxt++)
				{
					CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, jsonNFCFields.getJSONObject(nxt).getString("K"), null, false);
					caf.Value = jsonNFCFields.getJSONObject(nxt).getString("V");
					objServer.tagInfo.arTagCafs.add(caf);
				}// for
			}// if NFCFields
			
			// tag info
			if(dataJson.has("tag_info"))
			{
				JSONObject tagInfoJson = dataJson.getJSONObject("tag_info");
				if(tagInfoJson.has("NFCTagID") && !tagInfoJson.isNull("NFCTagID"))
					objServer.tagInfo.nTagID = tagInfoJson.getInt("NFCTagID");
				else objServer.tagInfo.nTagID = 0;
				if(tagInfoJson.has("FleetNumber") && !tagInfoJson.isNull("FleetNumber"))
					objServer.tagInfo.strFleetNumber = tagInfoJson.getString("FleetNumber");
				else objServer.tagInfo.strFleetNumber = "";
				if(tagInfoJson.has("RegistrationNumber") && !tagInfoJson.isNull("RegistrationNumber"))
					objServer.tagInfo.strRegistrationNumber = tagInfoJson.getString("RegistrationNumber");
				else objServer.tagInfo.strRegistrationNumber = "";
				if(tagInfoJson.has("VehicleDescription") && !tagInfoJson.isNull("VehicleDescription"))
					objServer.tagInfo.strVehicleDescription = tagInfoJson.getString("VehicleDescription");
				else objServer.tagInfo.strVehicleDescription = "";
				if(tagInfoJson.has("Address") && !tagInfoJson.isNull("Address"))
					objServer.tagInfo.strAddress = tagInfoJson.getString("Address");
				else objServer.tagInfo.strAddress = "";
				if(tagInfoJson.has("TargetID") && !tagInfoJson.isNull("TargetID"))
					objServer.tagInfo.nMultitargetID = tagInfoJson.getInt("TargetID");
				else objServer.tagInfo.nMultitargetID = 0;
				if(tagInfoJson.has("AreaID") && !tagInfoJson.isNull("AreaID"))
					objServer.tagInfo.nRiskAreaID = tagInfoJson.getInt("AreaID");
				else objServer.tagInfo.nRiskAreaID = 0;
				if(tagInfoJson.has("Notes") && !tagInfoJson.isNull("Notes"))
					objServer.tagInfo.strNotes = tagInfoJson.getString("Notes");
				else objServer.tagInfo.strNotes = "";
				if(tagInfoJson.has("Label") && !tagInfoJson.isNull("Label"))
					objServer.tagInfo.strLabel = tagInfoJson.getString("Label");
				else objServer.tagInfo.strLabel = "";
				if(tagInfoJson.has("CustomerID") && !tagInfoJson.isNull("CustomerID"))
					objServer.tagInfo.nClientID = tagInfoJson.getInt("CustomerID");
				if(tagInfoJson.has("ObjectID") && !tagInfoJson.isNull("ObjectID"))
					objServer.tagInfo.nObjectID = tagInfoJson.getInt("ObjectID");
				if(tagInfoJson.has("LocationID") && !tagInfoJson.isNull("LocationID"))
					objServer.tagInfo.nLocationID = tagInfoJson.getInt("LocationID");
				// areaCafs
				if(tagInfoJson.has("AreaCafs") && !tagInfoJson.isNull("AreaCafs"))
				{
					objServer.tagInfo.mapAreaCafCodes = new HashMap<Integer, Integer>();
					JSONArray areaCafsAr = tagInfoJson.getJSONArray("AreaCafs");
					for(int nArea = 0; nArea < areaCafsAr.length(); nArea++)
					{
						// each entry is an object whose single key is the caf code and whose value is the number
						Integer cafCode = Integer.parseInt(areaCafsAr.getJSONObject(nArea).keys().next());
						Integer txtValue = Integer.parseInt(areaCafsAr.getJSONObject(nArea).getString("" + cafCode));
						// For example {"12": "3"} maps CAF code 12 to 3; the value must be a
						// numeric string.
						objServer.tagInfo.mapAreaCafCodes.put(cafCode, txtValue);
					}// for
				}// if AreaCafs
			}// tag info
			
			// server time
			if(dataJson.has("Time"))
				objServer.tagInfo.strServerTime = dataJson.getString("Time");
			
			// action is required; a missing key throws and fails the request.
			String strAction = dataJson.getString("action");
			if(dataJson.has("message") && !dataJson.isNull("message"))
				objServer.tagInfo.strToShow = dataJson.getString("message");
			else objServer.tagInfo.strToShow = "";
			if(strAction.compareTo("create_audit") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
				objServer.tagInfo.nClientID = dataJson.getInt("customer_id");
				objServer.tagInfo.nObjectID = dataJson.getInt("object_id");
				if(dataJson.has("location_id") && !dataJson.isNull("location_id"))
					objServer.tagInfo.nLocationID = dataJson.getInt("location_id");
			}// CREATE AUDIT
			else if(strAction.compareTo("caf_scan") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.CAF_SCAN;
			}// CAF Scan
			else if(strAction.compareTo("create_task") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.SHOW_TASK_LIST;
				objServer.tagInfo.arTaskControls = new ArrayList<CustomAuditField>();
				objServer.tagInfo.strTaskListName = dataJson.getJSONObject("TaskList").getString("tasklist_name");
				objServer.tagInfo.nTaskListID = dataJson.getJSONObject("TaskList").getInt("tasklist_id");
				JSONArray arChilds = dataJson.getJSONObject("TaskList").getJSONArray("tasklist_childs");
				for(int i = 0; i < arChilds.length(); i++)
				{
					JSONObject currChild = arChilds.getJSONObject(i);
					if(currChild.has("childs"))
					{
						CustomAuditField groupBox = new CustomAuditField(CustomAuditField.Types.GROUP_BOX, currChild.getString("text"), null, false);
						JSONArray childsAr = currChild.getJSONArray("childs");
						groupBox.SetID(currChild.getInt("child_id"));
						groupBox.SetParentID(currChild.getInt("parent_id"));
						groupBox.bBiggerMargins = true;
						objServer.tagInfo.arTaskControls.add(groupBox);
						ParseChilds(childsAr, objServer.tagInfo);
					}// group
					else
					{
						CustomAuditField checkBox = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, currChild.getString("text"), null, false);
						checkBox.SetID(currChild.getInt("child_id"));
						checkBox.SetParentID(currChild.getInt("parent_id"));
						checkBox.bBiggerMargins = true;
						objServer.tagInfo.arTaskControls.add(checkBox);
					}// checkbox
				}// for
				// add the comment caf
				CustomAuditField commentCaf = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Comment", null, false);
				commentCaf.bBiggerMargins = true;
				objServer.tagInfo.arTaskControls.add(commentCaf);
			}// CREATE TASK
			else if(strAction.compareTo("training_or_visit") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.TRAINING_OR_VISIT;
				if(dataJson.has("TaskID") && !dataJson.isNull("TaskID"))
					objServer.tagInfo.nAuditTaskID = dataJson.getInt("TaskID");
			}// TRAINING OR VISIT
			else if(strAction.compareTo("collection_or_wash") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.COLLECTION_OR_WASH;
			}// COLLECTION OR WASH
			else if(strAction.compareTo("visit_or_audit") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.VISIT_OR_AUDIT;
			}// VISIT OR AUDIT
			else if(strAction.compareTo("register_action") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
				if(objServer.tagInfo.strToShow.length() == 0)
					objServer.tagInfo.strToShow = "Activity registered!";
			}// REGISTER ACTION
			else if(strAction.compareTo("equipment") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.ADD_TO_AUDIT;
				if(objServer.tagInfo.strToShow.length() == 0)
					objServer.tagInfo.strToShow = "Equipment added successfully.";
			}// EQUIPMENT
			else if(strAction.compareTo("register_action_start_end") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
				if(dataJson.getString("status").compareTo("start") == 0)
				{
					if(objServer.tagInfo.strToShow.length() == 0)
						objServer.tagInfo.strToShow = "Activity Started!";
				}// start
				else
				{
					if(objServer.tagInfo.strToShow.length() == 0)
						objServer.tagInfo.strToShow = "Activity Finished!";
				}// end
			}// REGISTER ACTION START END
			else if(strAction.compareTo("register_action_start_end_with_questions") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
				if(dataJson.getString("status").compareTo("start") == 0)
				{
					if(objServer.tagInfo.strToShow.length() == 0)
						objServer.tagInfo.strToShow = "Activity Started!";
				}// start
				else
				{
					// take the client by id
					if(objServer.GetClientByID(objServer.tagInfo.nClientID) != null &&
							objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id"))
					{
						objServer.tagInfo.nObjectID = Integer.parseInt(objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.
								get("nfc_scan_audit_object_id"));
						objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
					}// client from config
					else
					{
						objServer.tagInfo.action = ServerManager.TagActions.END_ACTIVITY_START_QUERY;
						objServer.tagInfo.nResultID = dataJson.getInt("action_result_id");
						if(objServer.tagInfo.strToShow.length() == 0)
							objServer.tagInfo.strToShow = "Activity Finished!";
					}// else start query
				}// end
			}// REGISTER ACTION START END WITH QUERY
			// Only paths that reach this line copy the action into the backup; the early returns
			// above set their action without it.
			objServer.tagInfo.action_backup = objServer.tagInfo.action;
			m_bResult = true;
		}// try
		catch(Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
		}// catch
	}// GetTagInfo();

	/**
	 * Appends a nested task-list tree to tagInfo.arTaskControls, depth first: each group box is
	 * followed by all its descendants before its next sibling. Nested groups also get bigger
	 * paddings. A JSON error ends the walk without notice and keeps the controls added so far.
	 */
	private void ParseChilds(JSONArray arChilds, NfcTagInfo tagInfo)
	{
		try
		{
			for(int i = 0; i < arChilds.length(); i++)
			{
				JSONObject currChild = arChilds.getJSONObject(i);
				if(currChild.has("childs"))
				{
					CustomAuditField groupBox = new CustomAuditField(CustomAuditField.Types.GROUP_BOX, currChild.getString("text"), null, false);
					JSONArray childsAr = currChild.getJSONArray("childs");
					groupBox.SetID(currChild.getInt("child_id"));
					groupBox.SetParentID(currChild.getInt("parent_id"));
					groupBox.bBiggerMargins = true;
					groupBox.bBiggerPaddings = true;
					tagInfo.arTaskControls.add(groupBox);
					ParseChilds(childsAr, tagInfo);
				}// if childs
				else
				{
					CustomAuditField checkBox = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, currChild.getString("text"), null, false);
					checkBox.SetID(currChild.getInt("child_id"));
					checkBox.SetParentID(currChild.getInt("parent_id"));
					checkBox.bBiggerMargins = true;
					tagInfo.arTaskControls.add(checkBox);
				}// checkbox
			}// for
		}// try
		catch(Exception e)
		{}// catch
	}// parse childs

	/**
	 * Error report used by DoHttpPostEx. Fields of objServer.lastError are added only when it
	 * exists, and the version only when it can be read. Its own post goes through DoHttpPostEx, so
	 * it resets m_nLastError and may overwrite m_strResult.
	 */
	private void SendError(String strErrorString, String strErrorDescription)
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			
			// Charset
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			if(objServer.lastError != null)
				builder.addTextBody("UserID", "" + objServer.lastError.UserID);
			builder.addTextBody("ErrorString", strErrorString, contentType);
			builder.addTextBody("ErrorDescription", strErrorDescription, contentType);
			if(objServer.lastError != null)
				builder.addTextBody("CustomerID", "" + objServer.lastError.CustomerID, contentType);
			if(objServer.lastError != null)
				builder.addTextBody("ObjectID", "" + objServer.lastError.ObjectID, contentType);
			try
			{
				builder.addTextBody("Version", m_activity.getPackageManager().
						getPackageInfo(m_activity.getPackageName(), 0).versionName);
			}
			catch(Exception e)
			{}// DUMMY: getting the version name
			DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, builder);
		}// try
		catch(Exception e)
		{}// DUMMY
	}// SendError

	/**
	 * Sends a support ticket with the subject and message set on objServer.
	 */
	private void CreateSupportTicket()
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			
			// Charset
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			builder.addTextBody("UserID", "" + objServer.nUserId);
			builder.addTextBody("Subject", objServer.supportSubject, contentType);
			builder.addTextBody("Message", objServer.supportMessage, contentType);
			JSONObject json = DoHttpPostEx(CommonURLs.URL_CREATE_SUPPORT_TICKET, builder);
			if(json == null)
			{
				// an error has occurred!
				return;
			}// if(json == null)
			// ticket created successfully
			m_bResult = true;
		}// try
		catch(Exception e)
		{
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
		}// catch
	}// CreateSupportTicket

	/**
	 * Uploads the bin scan photos, one per post, under the ScanID from SendBinInfo. The first
	 * failure stops the remaining uploads.
	 */
	private void SendBinImages()
	{
		for(int i = 0; i < Globals.activity.barAssist.arFilePhotImg.size(); i++)
		{
			try
			{
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("ScanID", "" + BarcodeReaderAssistant.nAuditID);
				builder.addPart("Picture", new FileBody(Globals.activity.barAssist.arFilePhotImg.get(i)));
				JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_BIN_IMAGE, builder);
				if(json == null)
				{
					// an error has occurred!
					return;
				}// if(json == null)
				// upload complete!
				m_bResult = true;
			}// try
			catch(Exception e)
			{
				m_strResult = e.getMessage();
				m_exLastException = e;
				m_bResult = false;
				return;
			}// catch
		}// FOR
	}// SendBinImages

    /**
     * Confirms the bin scan. SendBinInfo calls it only when all photo uploads succeeded.
     */
    private void ConfirmBinAudit() {
        JSONObject res;

        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.addTextBody("ScanID", "" + BarcodeReaderAssistant.nAuditID);

            res = DoHttpPostEx(CommonURLs.URL_CONFIRM_BIN_AUDIT, reqEntity);
            if (res == null)
                return;
            m_bResult = true;
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
    }

    /**
     * Builds the finished audit as one start packet holding every answer, score and field, adds
     * the image and mail packets through SendImages, and saves them all to the AuditFIFO queue
     * file. The audit data is reset and the request id advanced only after saving, so a failed
     * save keeps the audit for another try.
     */
    private void SendAudit() {
        try {
            arPackets = new ArrayList<CommPacket>();

            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT, CommPacket.PacketType.PT_AUDIT_START);

            // The notification text is set to a single space in three cases: an audit started from
            // a tag whose client has nfc_scan_audit_object_id, the before part of a before-after
            // audit, and objects with hide_object.
            if (Globals.activity.bAuditByTag && objServer.tagInfo != null && (objServer.GetClientByID(objServer.tagInfo.nClientID) != null) && (objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id"))) {
                packet.strNotificationText = " ";
            }

            if (objServer.GetActiveObject().mapAuditConfig.containsKey("before_after_questions") && (!objServer.IsAfterAudit(objServer.GetActiveAudit(true).nRiskAreaId)))
                packet.strNotificationText = " ";

            if (objServer.GetActiveObject().mapAuditConfig.containsKey("hide_object"))
                packet.strNotificationText = " ";

            // A task completed by this audit is sent as ComletedTaskID. The tag's task id below is
            // used only when no such task is set.
            if (objServer.curTaskForAudit != null)
                packet.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.curTaskForAudit.nId));

            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
            // RequestID is the current LastAuditRequestID, which advances after the save.
            packet.arData.add(new HttpData("RequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastAuditRequestID));
            packet.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));
            // SkipAutomaticEmails is always true here; SendImages queues a separate automatic-mail
            // packet after the images.
            packet.arData.add(new HttpData("SkipAutomaticEmails", HttpData.DataType.DT_TEXT, "true"));

            if (objServer.GetActiveClient().mapClientConfig.containsKey("enableTrainingAudit"))
                packet.arData.add(new HttpData("IsTraining", HttpData.DataType.DT_TEXT, objServer.cafTrainingAudit.GetValue()));

            if (objServer.tagInfo != null && objServer.tagInfo.strGPS.length() > 0)
                packet.arData.add(new HttpData("Coordinates", HttpData.DataType.DT_TEXT, objServer.tagInfo.strGPS));

            if (Globals.activity.bAuditByTag && objServer.tagInfo != null) {
                packet.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.strTagID));
                packet.arData.add(new HttpData("action_result_id", HttpData.DataType.DT_TEXT, Integer.valueOf(objServer.tagInfo.action_result_id)));

                if (objServer.tagInfo.nAuditTaskID > 0) {
                    if (objServer.curTaskForAudit == null) {
                        packet.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.tagInfo.nAuditTaskID));
                    }
                }
            }

            packet.arData.add(new HttpData("ObjectID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().nId));
            packet.arData.add(new HttpData("Note", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strNote));

            JSONObject arCustomAuditQuestionScores = new JSONObject();
            for (int i = 0; i < objServer.GetActiveObject().arQuestionScoresInfo.size(); i++) {
                // Custom question-set scores are sent as one JSON object of name to score, rounded
                // and printed with two decimals in US format; for example 87.456 becomes "87.46".
                arCustomAuditQuestionScores.put(objServer.GetActiveObject().arQuestionScoresInfo.get(i).strName, String.format(Locale.US, "%.2f", Globals.round(objServer.GetActiveObject().arQuestionScoresInfo.get(i).dbScore, 2)));
            }

            if (objServer.GetActiveObject().arQuestionScoresInfo.size() > 0)
                packet.arData.add(new HttpData("CustomQuestionSetScores", HttpData.DataType.DT_TEXT, arCustomAuditQuestionScores.toString()));

            // IsJoint carries the performed-with code as a number, and the performed-by CAFs below
            // are chosen by the same code.
            packet.arData.add(new HttpData("IsJoint", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nPerformedWith));

            //add hashtable: <cafID, cafText>
            if (objServer.GetActiveObject().mapPerfomedByCafs != null) {
                if (objServer.GetActiveObject().mapPerfomedByCafs.containsKey(objServer.GetActiveAudit(true).nPerformedWith)) {
                    JSONObject jsonPerfCafs = new JSONObject();
                    JSONObject jsonPerfCafIDs = new JSONObject();
                    ArrayList<CustomAuditField> arPerfCafs = objServer.GetActiveObject().mapPerfomedByCafs.get(objServer.GetActiveAudit(true).nPerformedWith);
                    for (int j = 0; j < arPerfCafs.size(); j++) {

                        // Fields loaded from the performed_by_caf_ids key go to PerformedByCafIDs,
                        // and the others go to PerformedByCafs. Each object is sent only when it
                        // is not empty.
                        if (arPerfCafs.get(j).bNewFieldName_performed_by_caf_ids) {
                            jsonPerfCafIDs.put("" + arPerfCafs.get(j).GetID(), "" + arPerfCafs.get(j).GetValue());
                        } else {
                            jsonPerfCafs.put("" + arPerfCafs.get(j).GetID(), "" + arPerfCafs.get(j).GetValue());
                        }
                    }
                    if (jsonPerfCafs.length() > 0)
                        packet.arData.add(new HttpData("PerformedByCafs", HttpData.DataType.DT_TEXT, "" + jsonPerfCafs.toString()));
                    if (jsonPerfCafIDs.length() > 0)
                        packet.arData.add(new HttpData("PerformedByCafIDs", HttpData.DataType.DT_TEXT, "" + jsonPerfCafIDs.toString()));
                }
            }

            // Every area CAF is sent with the active audit's risk area id.
            if ((objServer.arAreaCafs != null) && (objServer.arAreaCafs.size() > 0)) {
                JSONArray jAreaCafs = new JSONArray();
                for (int nc = 0; nc < objServer.arAreaCafs.size(); nc++) {
                    JSONObject jAreaCaf = new JSONObject();
                    jAreaCaf.put("AreaID", "" + objServer.GetActiveAudit(true).nRiskAreaId);
                    jAreaCaf.put("CafID", "" + objServer.arAreaCafs.get(nc).GetID());
                    jAreaCaf.put("Result", "" + objServer.arAreaCafs.get(nc).GetValue());
                    jAreaCafs.put(jAreaCaf);
                }
                packet.arData.add(new HttpData("AreaCafs", HttpData.DataType.DT_TEXT, "" + jAreaCafs.toString()));
            }

            if ((objServer.GetActiveAudit(true).arTagEquipment != null) && (objServer.GetActiveAudit(true).arTagEquipment.size() > 0)) {
                JSONArray jNfcAudit = new JSONArray();

                for (int nac = 0; nac < objServer.GetActiveAudit(true).arTagEquipment.size(); nac++) {
                    jNfcAudit.put(objServer.GetActiveAudit(true).arTagEquipment.get(nac).nTagID);
                }
                packet.arData.add(new HttpData("AuditNFCs", HttpData.DataType.DT_TEXT, "" + jNfcAudit.toString()));
            }

            if (objServer.GetActiveClient().mapClientConfig.containsKey("add_text_to_sign") && (objServer.GetActiveAudit(true).strSignedBy.length() > 0)) {
                packet.arData.add(new HttpData("SignedBy", HttpData.DataType.DT_TEXT, objServer.GetActiveAudit(true).strSignedBy));
            }

            if (objServer.txtSelfSignedComment != null)
                packet.arData.add(new HttpData("LastSignComment", HttpData.DataType.DT_TEXT, "" + objServer.txtSelfSignedComment.getText()));

            // The target, area, location and floor ids are sent only when set: 0 or more for
            // target and area, above -1 for location and floor.
            if (objServer.GetActiveAudit(true).nMultitargetID >= 0)
                packet.arData.add(new HttpData("MultiTargetID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nMultitargetID));

            if (objServer.GetActiveAudit(true).nRiskAreaId >= 0)
                packet.arData.add(new HttpData("AuditAreaID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nRiskAreaId));

            if (objServer.GetActiveClient().bHaveAccompaniedBy) {
                if (objServer.GetActiveAudit(true).nPerformedWith == 1) {
                    packet.arData.add(new HttpData("AccompaniedBy", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strAccompaniedBy));
                }
            }

            if (objServer.GetActiveAudit(true).nLocationsId > -1) {
                packet.arData.add(new HttpData("CustomAuditLocationID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsId));
            }

            if (objServer.GetActiveAudit(true).nLocationsFloorId > -1) {
                packet.arData.add(new HttpData("CustomAuditLocationFloorID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsFloorId));
            }

            SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A stored start-time string takes precedence over the calendar value.
            if (objServer.strAuditStarted.length() > 0)
                packet.arData.add(new HttpData("StartTime", HttpData.DataType.DT_TEXT, objServer.strAuditStarted));
            else
                packet.arData.add(new HttpData("StartTime", HttpData.DataType.DT_TEXT, "" + dfmt.format(objServer.calAuditStarted.getTime())));

            // End time comes from a daily audit date field for this target or any client date
            // field first, and from the stored end string otherwise. If none of them exists,
            // EndTime is not sent.
            if (objServer.GetActiveClient().mapDailyAuditDate != null && objServer.GetActiveClient().mapDailyAuditDate.containsKey(objServer.GetActiveAudit(true).nMultitargetID)) {
                packet.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.GetActiveClient().cafDate.GetValue()));
            } else if (objServer.GetActiveClient().cafDate != null) {
                packet.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.GetActiveClient().cafDate.GetValue()));
            } else if (objServer.strAuditEnded.length() > 0) {
                packet.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.strAuditEnded));
            }

            // Object CAFs are numbered from 1; with nTypeNewCafs 3 and two fields, the parts are
            // CAF-3-1 and CAF-3-2.
            for (int i = 0, j = 1; i < objServer.GetActiveObject().arCafs.size(); i++, j++)
                packet.arData.add(new HttpData("CAF-" + objServer.GetActiveObject().nTypeNewCafs + "-" + j, HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().arCafs.get(i).GetValue()));

            JSONArray arAnswers = new JSONArray();
            JSONArray arAuditGroupsMark = new JSONArray();
            for (QuestionGroup qGroup : objServer.GetActiveObject().arqGroups) {
                // Only active groups are sent. Each one yields its answers and one group mark
                // entry.
                if (qGroup.bIsActive) {
                    for (QuestionInfo q : qGroup.arQuestion) {
                        JSONObject item = new JSONObject();
                        if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                            item.put("QuestionGroupID", qGroup.nId);
                            item.put("ChildID", qGroup.nGroupAreaId);
                        }
                        item.put("QuestionID", q.nId);
                        if (q.IsTextQuestion()) {
                            item.put("QuestionTextResult", q.strAnswer);
                        }
                        // A custom V2 answer above the number of intensities is sent as code 11.
                        if (q.nAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2.ordinal() + 1 && q.nAnswer > q.arIntensities.length) {
                            item.put("Code", 11);
                        } else {
                            item.put("Code", q.nAnswer);
                        }
                        if (q.arQuestionCafs != null) {
                            JSONArray arr = new JSONArray();
                            JSONArray arrWithComment = new JSONArray();
                            for (int z = 0; z < q.arQuestionCafs.size(); z++) {
                                // CAF values of "0" or empty are not sent.
                                if (q.arQuestionCafs.get(z).GetValue().compareTo("0") != 0 && q.arQuestionCafs.get(z).GetValue().compareTo("") != 0) {
                                    JSONObject mpair = new JSONObject();
                                    // each oil caf sends only its own liters
                                    JSONArray arrOilValues = new JSONArray();
                                    mpair.put("ID", q.arQuestionCafs.get(z).GetID());
                                    // Oil-check CAFs send the chosen auto-complete indexes as
                                    // Value and the typed amounts as QuestionCafLiters, paired by
                                    // position.
                                    if (q.arQuestionCafs.get(z).bOilCheck) {
                                        JSONArray arrCafValue = new JSONArray();
                                        // arEditOilFields needs at least as many entries as
                                        // arAutoCompleteFields.
                                        for (int i = 0; i < q.arQuestionCafs.get(z).arAutoCompleteFields.size(); i++) {
                                            arrCafValue.put(q.arQuestionCafs.get(z).GetAutoCompleteValueIndex(i));
                                            arrOilValues.put(q.arQuestionCafs.get(z).arEditOilFields.get(i).getText().toString());

                                        }
                                        mpair.put("Value", arrCafValue);
                                    } else {
                                        mpair.put("Value", q.arQuestionCafs.get(z).GetValue());
                                    }
                                    arr.put(mpair);

                                    JSONObject commentPair = new JSONObject();
                                    if (q.arQuestionCafs.get(z).bHaveComments) {
                                        commentPair.put("" + q.arQuestionCafs.get(z).GetID(), q.arQuestionCafs.get(z).GetCommentValue());
                                        arrWithComment.put(commentPair);
                                    }
                                    if ((arrOilValues.length() > 0)) {
                                        mpair.put("QuestionCafLiters", arrOilValues);
                                    }
                                }
                            }
                            item.put("QuestionCafs", arr);
                            if ((arrWithComment.length() > 0)) {
                                item.put("QuestionCafComment", arrWithComment);
                            }
                        }
                        if ((q.Comment != null) && (q.Comment.getText().length() > 0))
                            item.put("Comment", q.Comment.getText());
                        if ((q.RemedialAction != null) && (q.RemedialAction.getText().length() > 0))
                            item.put("RemedialAction", q.RemedialAction.getText());
                        // The red-select choice is sent for answers at or below nRedSelectRule
                        // when the object has red-select options.
                        if ((objServer.GetActiveObject().arRedSelect != null) && (objServer.GetActiveObject().arRedSelect.size() > 0)) {
                            if (q.nAnswer <= objServer.GetActiveObject().nRedSelectRule)
                                item.put("EpsomRedSelect", q.RedSelect.spinner.getSelectedItem().toString());
                        }

                        arAnswers.put(item);
                    }
                    JSONObject ja = new JSONObject();
                    ja.put("GroupID", "" + qGroup.nId);
                    // Group marks use two decimals in US format, so 75.5 is sent as "75.50".
                    ja.put("Mark", "" + String.format(Locale.US, "%.2f", qGroup.dbMark));
                    if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                        ja.put("ChildID", qGroup.nGroupAreaId);
                    }
                    arAuditGroupsMark.put(ja);
                }
            }
            packet.arData.add(new HttpData("Answers", HttpData.DataType.DT_TEXT, "" + arAnswers.toString()));
            packet.arData.add(new HttpData("AuditGroupsMark", HttpData.DataType.DT_TEXT, "" + arAuditGroupsMark.toString()));

            if (objServer.arAdditionalTextFields != null) {
                JSONArray jArrAdditionalInfo = new JSONArray();
                int index = 1;
                for (EditText et : objServer.arAdditionalTextFields) {
                    JSONObject additionalInfo = new JSONObject();
                    // With copied groups, each text field belongs to a group starting at index 1,
                    // so the fields must not outnumber the groups after the first.
                    if (objServer.GetActiveClient().bHaveCopiedGroups) {
                        additionalInfo.put("GroupID", "" + objServer.GetActiveObject().arqGroups[index].nId);
                        index++;
                    }
                    additionalInfo.put("AdditionalValue", et.getText().toString());
                    jArrAdditionalInfo.put(additionalInfo);
                }
                packet.arData.add(new HttpData("AdditionalInformation", HttpData.DataType.DT_TEXT, "" + jArrAdditionalInfo.toString()));
            }

            arPackets.add(packet);
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        // Set true before SendImages, which turns it false if an image packet cannot be built; the
        // save below runs either way.
        m_bResult = true;
        SendImages();

        try {
            AuditFIFO.SaveToFile(arPackets, true);
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }

        // With continue_audit_with_other_area, the target and the tag are copied to Globals before
        // ResetData runs.
        if (objServer.GetActiveObject().mapAuditConfig.containsKey("continue_audit_with_other_area")) {
            Globals.nMultitargetID = objServer.GetActiveAudit(true).nMultitargetID;
            Globals.tmpTagInfo = objServer.tagInfo;
        }

        objServer.ResetData();

        // The request id advances only when the audit and its images were queued.
        if (m_bResult)
            objServer.LastAuditRequestID++;
    }


    // queue upload packets for the audit images and the mail requests
    private void SendImages() {

        // upload object photos
        for (int i = 0; i < objServer.arFilePhotImg.size(); i++) {

            // Appends upload packets to arPackets: object photos (Type 1), signatures (Type 2,
            // with their index), question photos (Type 3) and question CAF photos (Type 4). Then
            // it adds an automatic-mail packet and, when an address was entered, a manual mail
            // packet. Any packet failure returns at once and skips the mail packets.
            try {
                CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "1"));
                pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, objServer.arFilePhotImg.get(i)));
                String s = objServer.arFilePhotImg.get(i).getName();
                pckt.arFilePhotImg.add(objServer.arFilePhotImg.get(i));
                arPackets.add(pckt);
            } catch (Exception ex) {
                m_strResult = ex.getMessage();
                m_exLastException = ex;
                m_bResult = false;
                return;
            }
            m_bResult = true;
        }

        // upload signature images
        if (objServer.mapFileSignImg != null) {
            // Signatures are not queued for objects whose type has bit 32 set; GetAuditInfo checks
            // the same bit.
            if ((objServer.GetActiveObject().nType & 32) != 32) {
                try {

                    for (Map.Entry<String, File> entry : objServer.mapFileSignImg.entrySet()) {

                        CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                        pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "2"));
                        pckt.arData.add(new HttpData("Index", DataType.DT_TEXT, entry.getKey() + ""));
                        pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, entry.getValue()));
                        String s = entry.getValue().getName();
                        pckt.arFilePhotImg.add(entry.getValue());

                        arPackets.add(pckt);
                    }
                } catch (Exception ex) {
                    m_strResult = ex.getMessage();
                    m_exLastException = ex;
                    m_bResult = false;
                    return;
                }
                m_bResult = true;
            }
        }

        // upload questionnaire images
        for (QuestionGroup grp : objServer.GetActiveObject().arqGroups) {
            for (QuestionInfo qi : grp.arQuestion) {
                if (qi.arQuestionImages != null)
                    for (int i = 0; i < qi.arQuestionImages.size(); i++) {
                        try {

                            CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                            // Multi-level questions also send the group id and its child id.
                            if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                                pckt.arData.add(new HttpData("GroupID", DataType.DT_TEXT, grp.nId + ""));
                                pckt.arData.add(new HttpData("ChildID", DataType.DT_TEXT, grp.nGroupAreaId + ""));
                            }

                            pckt.arData.add(new HttpData("QuestionID", DataType.DT_TEXT, qi.nId + ""));
                            pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "3"));
                            pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, qi.arQuestionImages.get(i)));
                            String s = qi.arQuestionImages.get(i).getName();
                            pckt.arFilePhotImg.add(qi.arQuestionImages.get(i));

                            arPackets.add(pckt);
                        } catch (Exception ex) {
                            m_strResult = ex.getMessage();
                            m_exLastException = ex;
                            m_bResult = false;
                            return;
                        }
                    }
                // The photo list is dropped once queued, so sending the same audit again does not
                // queue the photos a second time.
                qi.arQuestionImages = null;

                for (int j = 0; j < qi.arQuestionCafs.size(); j++) {
                    CustomAuditField caf = qi.arQuestionCafs.get(j);

                    if (caf.arFilePhotImg != null && caf.arFilePhotImg.size() > 0) {
                        for (int k = 0; k < caf.arFilePhotImg.size(); k++) {
                            try {
                                CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                                if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                                    pckt.arData.add(new HttpData("GroupID", DataType.DT_TEXT, grp.nId + ""));
                                    pckt.arData.add(new HttpData("ChildID", DataType.DT_TEXT, grp.nGroupAreaId + ""));
                                }

                                pckt.arData.add(new HttpData("QuestionID", DataType.DT_TEXT, qi.nId + ""));
                                pckt.arData.add(new HttpData("CAFID", DataType.DT_TEXT, caf.GetID() + ""));
                                pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "4"));
                                pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, caf.arFilePhotImg.get(k)));
                                pckt.arFilePhotImg.add(caf.arFilePhotImg.get(k));

                                arPackets.add(pckt);
                            } catch (Exception ex) {
                                m_strResult = ex.getMessage();
                                m_exLastException = ex;
                                m_bResult = false;
                                return;
                            }
                        }

                        caf.arFilePhotImg = null;
                    }
                } // for questions CAFS

            }
        } // for questiongroup


        // trigger the automatic mails
        try {
            // The automatic-mail packet is queued after every image packet.
            CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUTO_MAILS, PacketType.PT_UNDEFINED);
            pckt.arData.add(new HttpData("UserID", DataType.DT_TEXT, "" + objServer.nUserId));
            arPackets.add(pckt);
        } catch (Exception ex) {

        }


        // if we have a mail to send, create manual mail send comm packet
        try {
            // No manual mail packet is queued when no address was entered.
            if (objServer.strEmailToSend.length() == 0)
                return;

            CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT_TO_MAIL, PacketType.PT_UNDEFINED);
            pckt.arData.add(new HttpData("UserID", DataType.DT_TEXT, "" + objServer.nUserId));
            pckt.arData.add(new HttpData("Mail", DataType.DT_TEXT, objServer.strEmailToSend));
            arPackets.add(pckt);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the area CAFs of an external object through the groups request. Data must be present,
     * and AreaCafs replaces objServer.arAreaCafs, or an empty list is stored when it is absent.
     */
    private void GetAreaCafs() {
        try {
            JSONObject json = null;
            String strURL = CommonURLs.URL_GET_GROUPS;
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

            try {

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("UserID", "" + objServer.nUserId);
                jsonObj.put("AndroidID", "" + objServer.AndroidID);

            } catch (Exception e) {
                e.printStackTrace();
            }


            entityBuilder.addTextBody("ObjectID", "" + objServer.externalActiveObject.nId);
            // The child id is sent only for multi-level questions of a client with multi targets
            // and a chosen audit area.
            if (objServer.externalActiveObject.bQuestionsMultiLevel)
                if (objServer.externalActiveClient.bHaveMultiTargets) {
                    if (objServer.GetActiveAudit(true).nRiskAreaId > -1)
                        entityBuilder.addTextBody("ChildID", "" + objServer.GetActiveAudit(true).nRiskAreaId);
                }
            entityBuilder.addTextBody("UserID", "" + objServer.nUserId);

            json = DoHttpPostEx(strURL, entityBuilder);

            if (json == null)
                return;

            JSONArray jsonAreaCafsArray = null;
            jsonAreaCafsArray = json.getJSONArray("Data");

            if (json.has("AreaCafs")) {
                jsonAreaCafsArray = json.getJSONArray("AreaCafs");
                objServer.arAreaCafs = new ArrayList<CustomAuditField>();

                for (int i = 0; i < jsonAreaCafsArray.length(); i++) {
                    JSONObject jsonobj = jsonAreaCafsArray.getJSONObject(i);
                    objServer.arAreaCafs.add(CustomAuditField.CustomAuditFieldFromJson(jsonobj));
                }

            } else
                objServer.arAreaCafs = new ArrayList<CustomAuditField>();


            m_bResult = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
        }
    }// GetAreaCafs
	
	// Get all question groups and their questions for the active object or audit
    private void GetQuestions(boolean bObjectQuestions, boolean bAddArea)
    {	
		// Works in two stages: one post lists the question groups, then one post per group loads
		// its questions. bObjectQuestions chooses the object's current template (true) or the
		// groups of a saved audit (false), and bAddArea appends the groups after the existing ones
		// instead of replacing them.
		try 
		{	
	    	String strUrlGroups = "";
	    	
	    	if(bObjectQuestions)
	    		strUrlGroups = CommonURLs.URL_GET_GROUPS;
	    	else
	    		strUrlGroups = CommonURLs.URL_GET_GROUPS_FOR_AUDIT;
	    	
			MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
			
			try
			{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService(Globals.activity.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				double availableMegs = mi.availMem / 1048576L;
				
				final Runtime runtime = Runtime.getRuntime();
				final long usedMem = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
				final long availHeapSizeInMB =  runtime.maxMemory() / 1048576L - usedMem;
		
				JSONObject jMetaData = new JSONObject();
	
				jMetaData.put("UserID", "" + objServer.nUserId);
				jMetaData.put("AndroidID", "" + objServer.AndroidID);
				jMetaData.put("FreeRAM", availableMegs);
				jMetaData.put("TotalRAM", (double)(mi.totalMem / 1048576L));
				jMetaData.put("availHeap", (double)availHeapSizeInMB);			
				
				// Send stats to site in case memory heap is close to running out or physical ram is running very low
				if(availableMegs < 200 || availHeapSizeInMB < 64)
					reqEntity.addTextBody("Android_Meta", jMetaData.toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(bObjectQuestions)
				reqEntity.addTextBody("ObjectID", "" + objServer.GetActiveObject().nId);
			else
				reqEntity.addTextBody("AuditID", "" + objServer.GetActiveAudit(bObjectQuestions).nId);
			
			// Both ChildID checks can add the part, so a multi-level object that also uses
			// pre-audit location choice sends ChildID twice.
			if(objServer.GetActiveObject().bQuestionsMultiLevel && bObjectQuestions && objServer.GetActiveClient().bHaveMultiTargets
					&& objServer.GetActiveAudit(bObjectQuestions).nRiskAreaId > -1)
				reqEntity.addTextBody("ChildID", "" + objServer.GetActiveAudit(bObjectQuestions).nRiskAreaId);
			
			if(objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") && bObjectQuestions
					&& objServer.GetActiveAudit(bObjectQuestions).nLocationsId > -1)
				reqEntity.addTextBody("ChildID", "" + objServer.GetActiveAudit(bObjectQuestions).nLocationsId);
			
			reqEntity.addTextBody("UserID", "" + objServer.nUserId);
			
			// Send the post data
			JSONObject jData = DoHttpPostEx(strUrlGroups, reqEntity);
			
			if(jData == null)
				return;
		
		    JSONArray jArray = jData.getJSONArray("Data");
		    
		    if(jData.has("LocationsToShow"))
		    {
			    JSONArray jLocationIdArray = jData.getJSONArray("LocationsToShow");
			    
			    objServer.arLocationIDsToShow = new ArrayList<>();
			    
			    // An empty location list stops here with error code 2 and a message, before
			    // m_bResult is set.
			    if (jLocationIdArray.length() == 0)
			    {
			    	m_nLastError = 2;
			        m_strResult = "No Locations to audit.";
			        return;
			    }
			    
			    for(int i=0; i<jLocationIdArray.length(); i++)
			    	objServer.arLocationIDsToShow.add(Integer.valueOf(jLocationIdArray.getJSONObject(i).getInt("ID")));
		    }
		    
		    if(jData.has("SublocationsToShow"))
		    {
			    JSONArray jSubLocationIdArray = jData.getJSONArray("SublocationsToShow");
			    
			    objServer.arSubLocationIDsToShow = new ArrayList<>();
			    
			    for(int i=0; i<jSubLocationIdArray.length(); i++)
			    	objServer.arSubLocationIDsToShow.add(Integer.valueOf(jSubLocationIdArray.getJSONObject(i).getInt("ID")));
		    }
		    
		    // Get any area CAFs for this object
		    if(jData.has("AreaCafs"))
		    {
		    	JSONArray jAreaCafsArray = jData.getJSONArray("AreaCafs");
		    	
		    	objServer.arAreaCafs = new ArrayList<>();
		    	
		    	for(int i=0; i<jAreaCafsArray.length(); i++)
		    		objServer.arAreaCafs.add(CustomAuditField.CustomAuditFieldFromJson(jAreaCafsArray.getJSONObject(i)));
		    }
		    else
		    {
		    	// arAreaCafs is always replaced, so a group list without area CAFs clears the
		    	// earlier ones.
		    	objServer.arAreaCafs = new ArrayList<>();
		    }
		    
		    int nCurrentGroup;
		    int nFirstQuestionGroup;
		    
		    // When adding an area, append the received groups to the existing ones
		    if(bAddArea && objServer.GetActiveObject().arqGroups != null && (objServer.GetActiveObject().mapCustomLocation == null
		    		|| !objServer.GetActiveObject().bQuestionsMultiLevel))
		    {
		    	// For example, 4 existing groups and 2 received give an array of 6 with the new
		    	// groups at 4 and 5; nAddedAreaStartGroup is 4, and only groups 4 and 5 load
		    	// questions below. Objects with custom locations and multi-level questions always
		    	// replace their groups instead.
		    	nCurrentGroup = objServer.GetActiveObject().arqGroups.length;
		    	objServer.nAddedAreaStartGroup = nCurrentGroup;
		    	nFirstQuestionGroup = objServer.GetActiveObject().arqGroups.length;
		    	objServer.GetActiveObject().arqGroups = Arrays.copyOf(objServer.GetActiveObject().arqGroups,
		    			objServer.GetActiveObject().arqGroups.length + jArray.length());
		    }
		    else
		    {
		    	objServer.GetActiveObject().arqGroups = new QuestionGroup[jArray.length()];
		    	nCurrentGroup = 0;
		    	nFirstQuestionGroup = 0;
		    }

		    int nJsonIndex = 0;
		    
		    // jArray is read from index 0 while the slots are filled from nCurrentGroup, so the
		    // received groups land after any kept ones.
		    for(; nCurrentGroup < objServer.GetActiveObject().arqGroups.length; nCurrentGroup++)
		    {
		    	JSONObject jGroup = jArray.getJSONObject(nJsonIndex);
		    	nJsonIndex++;
		    
		    	objServer.GetActiveObject().arqGroups[nCurrentGroup] = new QuestionGroup();
		    
			    objServer.GetActiveObject().arqGroups[nCurrentGroup].strName = jGroup.getString("Name");
		    	
			    // Saved-audit groups carry their id as QuestionGroupID, and template groups carry
			    // it as ID.
			    if(!bObjectQuestions)
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].nId = jGroup.getInt("QuestionGroupID");
			    else
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].nId = jGroup.getInt("ID");
			    
			    if(jGroup.has("Weight") && !jGroup.isNull("Weight"))
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].groupIntensity = (float) jGroup.getDouble("Weight");
			    
			    // Template groups take the active audit's risk area (for multi-target clients) or
			    // its location as their area id. Saved-audit groups read it from ChildID.
			    if(objServer.GetActiveObject().bQuestionsMultiLevel && bObjectQuestions)
			    {
			    	if(objServer.GetActiveClient().bHaveMultiTargets)
			    		objServer.GetActiveObject().arqGroups[nCurrentGroup].nGroupAreaId = objServer.GetActiveAudit(bObjectQuestions).nRiskAreaId;
			    	else
			    		objServer.GetActiveObject().arqGroups[nCurrentGroup].nGroupAreaId = objServer.GetActiveAudit(bObjectQuestions).nLocationsId;
			    }
			    else if(objServer.GetActiveObject().bQuestionsMultiLevel && !bObjectQuestions)
			    {
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].nGroupAreaId = jGroup.getInt("ChildID");
			    }
			    	
			    objServer.GetActiveObject().arqGroups[nCurrentGroup].nUniqueID = MainActivity.generateViewId();    
			    
			    // With copied groups every group starts inactive, and the first one is activated
			    // below.
			    if(objServer.GetActiveClient().bHaveCopiedGroups)
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].bIsActive = false;
			    else
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].bIsActive = true;
		    } 
		    
		    if(objServer.GetActiveObject().arqGroups.length > 0)
		    	objServer.GetActiveObject().arqGroups[0].bIsActive = true;
		    
		    if(objServer.GetActiveClient().bHaveCopiedGroups)
		    {
		    	objServer.GetActiveObject().nActiveGroups = 1;
		    	
		    	try
		    	{
		    		// Groups from the audit's active count onward lose their old active state; an
		    		// exception here is only printed.
		    		for(int nActiveGroups = objServer.GetActiveAudit(false).nActiveGroups; nActiveGroups < objServer.GetActiveObject().arqGroups.length; nActiveGroups++)
		    			objServer.GetActiveObject().arqGroups[nActiveGroups].bIsActiveOld = false;
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }

		    // Questions are loaded only for the groups received in this call.
		    for(int nQuestionGroup = nFirstQuestionGroup; nQuestionGroup < objServer.GetActiveObject().arqGroups.length; nQuestionGroup++)
		    {
		    	String strUrlQuestions = "";
		    	
		    	if(bObjectQuestions)
		    		strUrlQuestions = CommonURLs.URL_GET_QUESTIONS;
		    	else
		    		strUrlQuestions = CommonURLs.URL_GET_QUESTIONS_FOR_AUDIT;
		    
		    	// Build parameters
		    	MultipartEntityBuilder reqEntity2 = MultipartEntityBuilder.create();
		    	
		    	reqEntity2.addTextBody("QuestionGroupID", "" + objServer.GetActiveObject().arqGroups[nQuestionGroup].nId);
		    	
		    	if(!bObjectQuestions)  	
		    		reqEntity2.addTextBody("AuditID", "" + objServer.GetActiveAudit(bObjectQuestions).nId);
		    	
		    	reqEntity2.addTextBody("UserID", "" + objServer.nUserId);
		    	
		    	if(objServer.GetActiveObject().bQuestionsMultiLevel)
		    		reqEntity2.addTextBody("ChildID", "" + objServer.GetActiveObject().arqGroups[nQuestionGroup].nGroupAreaId);

		    	if(objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") && bObjectQuestions)
		        	reqEntity2.addTextBody("ChildID", "" + objServer.GetActiveAudit(bObjectQuestions).nLocationsId);
		    	
		    	// Receive the questions
		    	JSONObject jData2 = DoHttpPostEx(strUrlQuestions, reqEntity2);
		    	
		    	// A failed group stops the loop. Earlier groups keep their questions, and later
		    	// ones keep a null question array.
		    	if(jData2 == null)
		    		return;
		    	
		    	JSONArray jArray2 = jData2.getJSONArray("Data");
		    	objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion = new QuestionInfo[jArray2.length()];
	    	
				for(int i = 0; i < objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion.length; i++)
		    	{
		    		JSONObject jQuestion = jArray2.getJSONObject(i);
		        
		    		objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i] = new QuestionInfo();
		        	
		    		objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].strText = jQuestion.getString("Text");
		        	objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].nId = jQuestion.getInt("ID");
				    	
				    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].nUniqueID = MainActivity.generateViewId(); 
				    
				    if(jQuestion.has("lock"))
				    	objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].LockOnAnswer = jQuestion.getInt("lock");
					    	
				    if(jQuestion.has("DefaultAnswerCode"))
				    	objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].DefaultAnswerCode = jQuestion.getInt("DefaultAnswerCode");
			        
				    // Use the question's own answer type if given, otherwise the object's one
				    if(jQuestion.has("AnswerTypeID") && jQuestion.getInt("AnswerTypeID") != 0)
				    	objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion = GetAnswerTypeByNumber(jQuestion.getInt("AnswerTypeID"));
				    else
				    	objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion = objServer.GetActiveObject().eAnswerType;
					    		
					// The numeric answer type is the enum position plus 1.
					objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].nAnswerTypeQuestion = objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion.ordinal() + 1;
					    	
					// Set any static text if available
					if(jQuestion.has("StaticInfo"))
					{
						objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arStaticText = new ArrayList<>();
							
						JSONArray jStaticArray=jQuestion.getJSONArray("StaticInfo");
							
						for(int j=0; j<jStaticArray.length(); j++)
						{
							String strLine = jStaticArray.getJSONObject(j).getString("Text") + " : " + jStaticArray.getJSONObject(j).getString("Value");
							objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arStaticText.add(strLine);
						}
					}
					
					if(jQuestion.has("Cafs"))
						objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].FillCafs(jQuestion.getJSONArray("Cafs"));
					
					if(jQuestion.has("QuestionConfigs"))
						objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].LoadQuestionConfigs(jQuestion.getJSONArray("QuestionConfigs"));
							
					// Without intensities, non-text questions need MaxIntensity; text questions
					// read neither.
					if(jQuestion.has("Intensities") == false || objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].IsTextQuestion())
					{					    	
						if(!objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].IsTextQuestion())
				    		objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity = (float) jQuestion.getDouble("MaxIntensity");
					}
					else
					{
						JSONArray jIntenstiesArray = jQuestion.getJSONArray("Intensities");
					    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arAnswers = new ArrayList<>();
					    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity = 0.0f;
					    		
					    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities = new float[jIntenstiesArray.length()];
					    		
					    // Cycle all intensities
						for(int j = 0; j < jIntenstiesArray.length(); j++)
						{
							JSONObject jCurrentObject = jIntenstiesArray.getJSONObject(j);
							    					
							int nCode = jCurrentObject.getInt("Code");
							// Codes index the array from 1, so a question with 4 intensities must
							// use codes 1 to 4, or the index throws.
							objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities[nCode - 1] = (float) jCurrentObject.getDouble("Value"); 
									    							    					
    						//NA answer should not affect max intensity
    						if(objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].GetNAAnswerNumber(objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion) != nCode &&
    						    		objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity < objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities[nCode - 1])
    						{
    							// For example, values 0, 1, 2 and 3 for codes 1 to 4, none of them
    							// the N/A code, leave maxIntensity at 3.
    							objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity = objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities[nCode - 1];
						    }    		
						    		   	
							// if there is a non-null label for the intesity create an answer
							if(!jCurrentObject.isNull("label"))
							{
								AnswerInfo newAnswer = new AnswerInfo();
								newAnswer.Intensity = (float) jCurrentObject.getDouble("Value");
							    	
								if(!jCurrentObject.isNull("label"))
									newAnswer.strText = jCurrentObject.getString("label");
							     
							    // Color is a hex string after one leading character; "#FF0000"
							    // gives 0xFF0000, with no alpha byte set.
							    if(!jCurrentObject.isNull("Color"))
							    	if(jCurrentObject.getString("Color").length() > 1)
							    		newAnswer.Color =  Integer.parseInt(jCurrentObject.getString("Color").substring(1), 16);
							    			    	
							    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arAnswers.add(newAnswer);
							}
						}    		
						
						//Set visual representation answers if answer type V2
						if(objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2)
						{
							// V2 questions always end with a grey N/A answer of intensity 0, after
							// the received answers.
							AnswerInfo newAnswer = new AnswerInfo();
							newAnswer.Intensity = 0;
							newAnswer.strText = "N/A";
						    newAnswer.Color = Color.GRAY;
						    
						    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arAnswers.add(newAnswer);
						}
					}
		    	}
		    }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}
	
		m_bResult = true;
		    
		// Object questions of clients with the recent-audits option also load those audits, and
		// that call's result replaces m_bResult.
		if(bObjectQuestions && objServer.GetActiveClient().bHaveSantanderFunctionallity)
			SantanderLastMonthsAuditInfo();
    }
    
    /**
     * Builds the auditorFilter list from the customer's users. Key 0 is the placeholder, and every
     * other key is a user id parsed from text. Changing this filter resets the type, region and
     * auditor location filters, and any error leaves mapROMsFilter null.
     */
    private void GetROMSFilter()
    {
    	try
		{ 
   	    	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
   	    	reqEntity.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
   	    	
		    JSONObject jData = DoHttpPostEx(CommonURLs.URL_GET_ROMS_FILTER, reqEntity);
		    
		    if(jData == null)
		    	return;
		    
		    objServer.mapROMsFilter = new TwoWayHashmap<>();
		    objServer.mapROMsFilter.put(0, "--- ROMs ---");
		    
		    JSONArray jArray = jData.getJSONArray("Data");
		    
		    for(int i=0; i<jArray.length(); i++)
		    	objServer.mapROMsFilter.put(Integer.parseInt(jArray.getJSONObject(i).getString("UserID")), jArray.getJSONObject(i).getString("User"));
		    
		    if(objServer.mapROMsFilter != null)
		    {
		    	DashboardFilter auditorFilter = new DashboardFilter(objServer, "auditorFilter", "", false, 0);
		    	auditorFilter.SetValues(objServer.mapROMsFilter);
		    	auditorFilter.isStringValueType = false;
		    	
		    	auditorFilter.arFiltersToReset.add("ObjectType");
		    	auditorFilter.arFiltersToReset.add("Region");
		    	auditorFilter.arFiltersToReset.add("auditorLocationFilter");
		    	
		    	objServer.filters.add(auditorFilter);
		    }
		}
	    catch(Exception e)
	    {
	    	objServer.mapROMsFilter = null;
	    }
    }
    
    /**
     * Prepares the dashboard filters before the reports are requested. One-time work runs while
     * objServer.bInitDashboard is true, and this method clears that flag at the end. The work done
     * on every refresh depends on the client's dashboard flags.
     */
    private void GetDashFilters()
    {
		// mapReportFilters is created here only on the first run, and the puts below rely on it
		// existing.
		if(objServer.mapReportFilters == null && objServer.bInitDashboard)
			objServer.mapReportFilters = new HashMap<>();
		
		if(objServer.GetActiveClient().bSantanderDashboard)
		{
			// Fetch these immediately when the Santander dashboard starts
			if(objServer.GetFilterValueByName("auditorFilter") == "" && objServer.mapROMsFilter == null)
			{
				GetObjectQuestions();
				GetCustomerRegions();
				GetROMSFilter();
			}
			else if(objServer.GetFilterValueByName("auditorFilter") != "" && objServer.mapROMsFilter != null)
			{
				// Once an auditor is selected and the user list exists, each refresh reloads that
				// auditor's locations.
				GetLocationsByROM();
			}
		}
		else if(objServer.GetActiveClient().bLoydsDashboard)
		{
			// For the manager dashboard, a chosen manager line reloads the manager list and that
			// manager's locations on every refresh.
			if(objServer.GetFilterValueByName("ManagerLineFilter") != "")
			{
				GetLoydsManagers();
				GetLoydsManagerLocations();
			}
		}
		else if(objServer.GetActiveClient().bNetworkRailDashboard)
		{
			if (objServer.bInitDashboard) {GetObjectQuestions();};
		}
		
		// The cleaning-level option list becomes the 17000 filter, with the first option selected.
		if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash") && objServer.bInitDashboard)
	    {
	    	if(objServer.GetActiveClient().mapCleaningLevelFilter != null)
	    	{
		    	ArrayList<DashboardFilter> alFilters = new ArrayList<DashboardFilter>();
		    	
		    	DashboardFilter cleaningLevelFilter = new DashboardFilter(objServer, "CustomAveragePerLocationLocationFilter", "", false, 0);
		    	cleaningLevelFilter.SetValues(objServer.GetActiveClient().mapCleaningLevelFilter);
		    	cleaningLevelFilter.bAlwaysPresent = true;
		    	cleaningLevelFilter.SetDefaultSelected(0);
		    	
		    	alFilters.add(cleaningLevelFilter);
		    	
		    	objServer.mapReportFilters.put(17000, alFilters);
		    }
	    }
		
		if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results") && objServer.bInitDashboard)
	    {
	    	GetSurveys();
	    }
		
		// Date periods are loaded only on the first run.
		if (objServer.bInitDashboard) {GetDatePeriods();};
		
		objServer.bInitDashboard = false;
    }



    /**
     * Builds the region filter from the customer's region names, with a placeholder first.
     * Changing it resets the type and auditor filters, and no regions means no filter is added.
     */
    private void GetCustomerRegions(){
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_REGIONS, builder);
            if(jsonResponse == null) return;

            ArrayList<String> arValues = new ArrayList<>();
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for(int i = 0; i < jArr.length(); i++){
                arValues.add(jArr.getString( i ));
            }

            if(arValues.size() > 0){
                // new filter for region
                arValues.add(0, "--- " + m_activity.getString(R.string.RegionAndDivision) + " ---");

                DashboardFilter filter = new DashboardFilter(objServer, "Region", "", false, 0);
                filter.SetValues(arValues);
                filter.isStringValueType = true;
                filter.arFiltersToReset.add("ObjectType");
                filter.arFiltersToReset.add("auditorFilter");
                filter.arFiltersToReset.add("auditorLocationFilter");

                objServer.filters.add(filter);
            }

        }
        catch(Exception ex){
            objServer.mapROMsFilter = null;
        }
    }

    /**
     * Builds the survey choice for report 18000. Key -1 "All" comes first and is selected by
     * default, followed by each survey's id and name.
     */
    private void GetSurveys(){
        try {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_SURVEYS, builder);

            if(jsonResponse == null) return;

            TwoWayHashmap<Integer, String> hmValues = new TwoWayHashmap<>();
            int i = 0;
            hmValues.put(-1, "All");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for(i = 0; i < jArr.length(); i++){
                hmValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Name"));
            }

            ArrayList<DashboardFilter> filters = new ArrayList<>();

            DashboardFilter filter = new DashboardFilter(objServer, "SelectedSurvey", "", false, 0);
            filter.SetValues(hmValues);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            filters.add(filter);

            objServer.mapReportFilters.put(18000, filters);

        } catch(Exception ex){
        }
    }

    /**
     * Loads the managers of the selected line into ManagerFilter, with key 0 as the placeholder.
     * An existing filter keeps its place and only gets new values; a new one is appended together
     * with a reset of the manager-location filter.
     */
    private void GetLoydsManagers() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            builder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_MANAGERS_FILTER, builder);

            if (jsonResponse == null) return;

            TwoWayHashmap<Integer, String> arValues = new TwoWayHashmap<>();
            arValues.put(0, "--- Managers ---");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (int i = 0; i < jArr.length(); i++) {
                arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("UserID")), jArr.getJSONObject(i).getString("user"));
            }

            DashboardFilter filter = objServer.GetFilterByName("ManagerFilter");
            if(filter == null)
                filter = new DashboardFilter(objServer, "ManagerFilter", "", false, 0);

            filter.SetValues(arValues);
            filter.isStringValueType = false;
            if(objServer.GetFilterByName("ManagerFilter") == null){
                filter.arFiltersToReset.add("ManagerLocationsFilter");
                objServer.filters.add(filter);
            }

        }catch(Exception ex){
        }
    }

    /**
     * Loads the locations of the selected manager into ManagerLocationsFilter, updating it in
     * place when it already exists.
     */
    private void GetLoydsManagerLocations() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            builder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            builder.addTextBody("UserID", objServer.GetFilterValueByName("ManagerFilter"));
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_MANAGER_LOCATIONS_FILTER, builder);

            if (jsonResponse == null) return;

            TwoWayHashmap<Integer, String> arValues = new TwoWayHashmap<>();
            arValues.put(0, "--- Manager Locations ---");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (int i = 0; i < jArr.length(); i++) {
                arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Value"));
            }

            DashboardFilter filter = objServer.GetFilterByName("ManagerLocationsFilter");
            if(filter == null)
                filter = new DashboardFilter(objServer, "ManagerLocationsFilter", "", false, 0);

            filter.SetValues(arValues);
            filter.isStringValueType = false;

            if (objServer.GetFilterByName("ManagerLocationsFilter") == null)
                objServer.filters.add(filter);

        }catch(Exception ex){
        }
    }

    /**
     * Builds the question filter for report 11000 from the first object's questions, plus
     * from-month and to-month filters that default to the current month.
     */
    private void GetObjectQuestions() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("ObjectID", "" + objServer.GetActiveClient().arObjects[0].nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_QUESTIONS, builder);

            if (jsonResponse == null) return;

            TwoWayHashmap<Integer, String> arValues = new TwoWayHashmap<>();
            int i = 0;
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (i = 0; i < jArr.length(); i++) {
                // With the questions_dash flag, only questions whose group id is listed in
                // arGroupIdsDashFilter are offered.
                if (objServer.GetActiveClient().bNetworkRailDashboard) {
                    int nid = Integer.parseInt(jArr.getJSONObject(i).getString("QuestionGroupID"));
                    for (int j = 0; j < objServer.GetActiveClient().arGroupIdsDashFilter.length; j++) {
                        if (nid == objServer.GetActiveClient().arGroupIdsDashFilter[j])
                            arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Text"));
                    }
                } else {
                    arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Text"));
                }

            }

            List<String> arMonths = new ArrayList<>();
            List<String> arYears = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            int nYear = cal.get(Calendar.YEAR);
            arMonths.add(m_activity.getString(R.string.Month1));
            arMonths.add(m_activity.getString(R.string.Month2));
            arMonths.add(m_activity.getString(R.string.Month3));
            arMonths.add(m_activity.getString(R.string.Month4));
            arMonths.add(m_activity.getString(R.string.Month5));
            arMonths.add(m_activity.getString(R.string.Month6));
            arMonths.add(m_activity.getString(R.string.Month7));
            arMonths.add(m_activity.getString(R.string.Month8));
            arMonths.add(m_activity.getString(R.string.Month9));
            arMonths.add(m_activity.getString(R.string.Month10));
            arMonths.add(m_activity.getString(R.string.Month11));
            arMonths.add(m_activity.getString(R.string.Month12));


            if (objServer.mapReportFilters == null)
                objServer.mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();

            ArrayList<DashboardFilter> filters = new ArrayList<DashboardFilter>();

            DashboardFilter filter = new DashboardFilter(Globals.activity.objServer, "FromMonth", "", true, 1);
            filter.SetValues(arMonths);
            filter.bAlwaysPresent = true;
            int nCurrentMonth = cal.get(Calendar.MONTH);
            filter.SetDefaultSelected(nCurrentMonth);
            filters.add(filter);

            filter = new DashboardFilter(Globals.activity.objServer, "ToMonth", "", true, 1);
            filter.SetValues(arMonths);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(nCurrentMonth);
            filters.add(filter);

            filter = new DashboardFilter(objServer, "QuestionID", "", false, 0);
            filter.SetValues(arValues);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            filters.add(filter);

            objServer.mapReportFilters.put(11000, filters);

        } catch (Exception ex) {

        }
    }

    /**
     * Loads the branches of the chosen auditor. An existing auditorLocationFilter is updated in
     * place, so its position in the list stays the same.
     */
    private void GetLocationsByROM() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            builder.addTextBody("RomID", objServer.GetFilterValueByName("auditorFilter"));
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_ROMS_LOCATIONS_FILTER, builder);

            if (jsonResponse == null) return;
            objServer.mapROMLocationsFilter = new TwoWayHashmap<Integer, String>();
            objServer.mapROMLocationsFilter.put(0, "--- Branch Name ---");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (int i = 0; i < jArr.length(); i++) {
                objServer.mapROMLocationsFilter.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Value"));
            }

            if (objServer.mapROMLocationsFilter != null) {
                if (objServer.DoesFilterExists("auditorLocationFilter")) {
                    objServer.filters.get(objServer.GetFilterPosition("auditorLocationFilter")).SetValues(objServer.mapROMLocationsFilter);
                } else {
                    DashboardFilter filter = new DashboardFilter(objServer, "auditorLocationFilter", "", false, 0);
                    filter.SetValues(objServer.mapROMLocationsFilter);
                    filter.isStringValueType = false;
                    objServer.filters.add(filter);
                }
            }
        } catch (Exception ex) {
            objServer.mapROMLocationsFilter = null;
        }
    }

    /**
     * Loads named date periods. On the first run it selects the period that contains today. It
     * then puts a DatePeriodID filter at the front of the list and removes the Month and Year
     * filters it replaces.
     */
    private void GetDatePeriods() {
        try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
                JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_DATE_PERIODS, builder);
                if(jsonResponse == null) return;

                objServer.arDatePeriods = new ArrayList<>();
                JSONArray jArr = jsonResponse.getJSONArray("Data");
                        for(int i = 0; i < jArr.length(); i++){
                        DatePeriodInfo oInfo = new DatePeriodInfo();
                        oInfo.strBeginDate =  jArr.getJSONObject(i).getString("BeginDate");
                        oInfo.strEndDate = jArr.getJSONObject(i).getString("EndDate");
                        oInfo.strName = jArr.getJSONObject(i).getString("Name");
                        oInfo.nId = jArr.getJSONObject(i).getInt("ID");
                        objServer.arDatePeriods.add(oInfo);
                        objServer.bHaveDatePeriods = true;
                    }

                // -1 means no period has been chosen yet, and later loads keep the user's choice.
                // With a single period, index 0 is used without checking dates.
                if(objServer.nDatePeriod == -1) {
                    objServer.nDatePeriod = 0;
                    if (objServer.arDatePeriods.size() > 1) {
                        // select the period that contains the current date
                        Date dateNow = ConvertToDate(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
                        for (int i = 0; i < objServer.arDatePeriods.size(); i++) {
                            Date startDate = ConvertToDate(objServer.arDatePeriods.get(i).strBeginDate);
                            Date endDate = ConvertToDate(objServer.arDatePeriods.get(i).strEndDate);

                            // ConvertToDate gives midnight, so today's midnight is compared with
                            // both days, which count as part of the period.
                            if (!dateNow.before(startDate) && !dateNow.after(endDate)) {
                                // For example, with two consecutive periods and today inside the
                                // second, index 1 is selected. If today falls in none of them,
                                // index 0 stays.
                                objServer.nDatePeriod = i;
                                break;
                            }
                        }
                    }
                }

                if(objServer.arDatePeriods.size() > 0){
                    DashboardFilter filter = new DashboardFilter(objServer, "DatePeriodID", m_activity.getString(R.string.DashMonth), false, 0);
                    TwoWayHashmap<Integer, String> hmValues = new TwoWayHashmap<>();
                    for(int i = 0; i < objServer.arDatePeriods.size(); i++){
                        hmValues.put(objServer.arDatePeriods.get(i).nId, objServer.arDatePeriods.get(i).strName);
                    }
                    filter.SetValues(hmValues);
                    filter.bAlwaysPresent = true;
                    filter.SetDefaultSelected(objServer.nDatePeriod);
                    // The filter is inserted at index 0 and defaults to nDatePeriod, used as a
                    // list position.
                    objServer.filters.add(0, filter);
                    objServer.filters.remove(objServer.GetFilterByName("Month"));
                    objServer.filters.remove(objServer.GetFilterByName("Year"));
                }
            } catch (Exception e) {
                objServer.bHaveDatePeriods = false;
            }
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat state. An unparsable string yields
     * the current time: as a period's start it fails the containment test above, as its end it
     * passes it.
     */
    private Date ConvertToDate(String strDate){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Requests a PDF for the active saved audit and keeps the URL string from Data on objServer.
     */
    private void GetPdf(){
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("AuditID", "" + objServer.GetActiveAudit(false).nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_VODAFONE_PDF, builder);
            if(jsonResponse == null) return;


            objServer.strVodafonePdfUrl = jsonResponse.getString("Data");

        }
        catch(Exception ex){
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

	/**
	 * Fills the active object's loaded question groups with the saved audit's answers, additions,
	 * signature fields, NFC equipment and group scores, then loads the image URLs. Answers are
	 * matched by question id, and also by child id for multi-level objects.
	 */
	private void GetAuditInfo(){
		JSONObject jsonObj;
		try {
            //make sure we free the memory!
            if((objServer.GetActiveObject().nType & 0x20) != 32){
                objServer.GetActiveAudit(false).arImageUrls.clear();
            }

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");

			jsonObj = DoHttpPostEx(CommonURLs.URL_GET_AUDIT_INFO, builder);
			if(jsonObj == null){
				return;
			}
			JSONArray jarr = jsonObj.getJSONArray("Data");
			// currMark sums the numeric answer codes of the matched questions. maxMark is reset to
			// 0 and not filled here.
			objServer.maxMark = 0;
			objServer.currMark = 0;
			for(int i=0;i<jarr.length();i++){
				JSONObject obj = jarr.getJSONObject(i);
				int nQuestionId = obj.getInt("QuestionID");
				for(int k=0;k<objServer.GetActiveObject().arqGroups.length;k++){
					if(objServer.GetActiveObject().bQuestionsMultiLevel){
						int nCurrentLevelId = obj.getInt("ChildID");
						if(objServer.GetActiveObject().arqGroups[k].nGroupAreaId != nCurrentLevelId){
							continue;
						}
					}
					for(int t=0;t<objServer.GetActiveObject().arqGroups[k].arQuestion.length;t++){
						if(objServer.GetActiveObject().arqGroups[k].arQuestion[t].nId == nQuestionId){
							if(objServer.GetActiveObject().arqGroups[k].arQuestion[t].IsTextQuestion()){
								objServer.GetActiveObject().arqGroups[k].arQuestion[t].strAnswer = obj.getString("QuestionTextResult");
							}else{
								objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer = obj.getInt("Code");
								//fix CUSTOM_V2 answer type
								if(objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2.ordinal() + 1
										&& objServer.GetActiveObject().arqGroups[k].arQuestion[t].arAnswers != null && objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer >= objServer.GetActiveObject().arqGroups[k].arQuestion[t].arAnswers.size()) {
									// For example, 5 answers and a saved code 7 give nAnswer 5; in
									// that case the intensity is not read.
									objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer = objServer.GetActiveObject().arqGroups[k].arQuestion[t].arAnswers.size(); //cap at the number of answers
								} else {
									objServer.GetActiveObject().arqGroups[k].arQuestion[t].answeredIntensity = (float)obj.getDouble("Intensity");
								}
								// maxIntensity is raised to any saved intensity above it.
								if (objServer.GetActiveObject().arqGroups[k].arQuestion[t].answeredIntensity > objServer.GetActiveObject().arqGroups[k].arQuestion[t].maxIntensity) {
									objServer.GetActiveObject().arqGroups[k].arQuestion[t].maxIntensity = objServer.GetActiveObject().arqGroups[k].arQuestion[t].answeredIntensity;
								}
							}
							objServer.currMark += objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer;

							if(obj.has("Additions")){
								JSONArray arrAdds = obj.getJSONArray("Additions");
								for(int l=0;l<arrAdds.length();l++){
									JSONObject objAdd = arrAdds.getJSONObject(l);
									// Addition types: 1 is an image URL, 2 a comment, 3 a remedial
									// action and 4 red-select text. Comments and remedial actions
									// get a localized prefix.
									if(objAdd.getInt("Type") == 1){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].arImageUrl.add(objAdd.getString("Value"));
									}else if(objAdd.getInt("Type") == 2){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].strComment = Globals.activity.getString(R.string.Comment) + ": " + objAdd.getString("Value");
									}else if(objAdd.getInt("Type") == 3){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].strRemedialAction = Globals.activity.getString(R.string.RemedialAction) + ": " + objAdd.getString("Value");
									}else if(objAdd.getInt("Type") == 4){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].strRedSelect = objAdd.getString("Value");
									}
								}
							}
							// Stops at the first question with this id in the group; other groups
							// are still searched.
							break;
						}
					}
				}
			}
			
			if(jsonObj.has("CustomAuditResults")){
				JSONArray arCustomResults = jsonObj.getJSONArray("CustomAuditResults");
				for(int i=0;i<arCustomResults.length();i++){
					if(arCustomResults.getJSONObject(i).getString("K").compareTo("SignedBy") == 0){
						objServer.GetActiveAudit(false).strSignedBy = arCustomResults.getJSONObject(i).getString("V");
					}
					if(arCustomResults.getJSONObject(i).getString("K").compareTo("LastSignComment") == 0){
						objServer.GetActiveAudit(false).strSelfSignedComment =  arCustomResults.getJSONObject(i).getString("V");
					}
				}
			}
			
			if(jsonObj.has("AuditCustomNfcResults")){
				objServer.GetActiveAudit(false).arTagEquipment = new ArrayList<NfcTagInfo>();
				JSONArray arCustomResults = jsonObj.getJSONArray("AuditCustomNfcResults");
				for(int i=0;i<arCustomResults.length();i++){
					NfcTagInfo info = new NfcTagInfo();
					info.strLabel = arCustomResults.getJSONObject(i).getString("Label");
					info.strNotes = arCustomResults.getJSONObject(i).getString("Notes");
					info.strTagNumber = arCustomResults.getJSONObject(i).getString("NFC_ID");
					
					objServer.GetActiveAudit(false).arTagEquipment.add(info);
				}
			}
			if(jsonObj.has("GroupScores")){
				JSONArray arGroupScores = jsonObj.getJSONArray("GroupScores");
				objServer.GetActiveAudit(false).arGroupScores = new ArrayList<String>();
				for(int i=0;i<arGroupScores.length();i++){
					// Scores arrive as text and are rounded to two decimals in US format, then
					// printed through Double, so 87.456 shows as 87.46% and 87.5 as 87.5%.
					double dScore = Double.parseDouble(arGroupScores.getJSONObject(i).getString("score"));
					DecimalFormat df;
	        		df = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
	        		double score = (Double.valueOf(df.format(dScore)));
					objServer.GetActiveAudit(false).arGroupScores.add(arGroupScores.getJSONObject(i).getString("name") + " - " + score + "%");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}

		try{ //separate try/catch block: a failure here must not discard the data loaded above
			JSONArray jarrUrl = jsonObj.getJSONArray("URLs");
			for(int t=0;t<jarrUrl.length();t++) {
				JSONObject data = jarrUrl.getJSONObject(t);
				objServer.GetActiveAudit(false).arImageUrls.add(data.getString("URL"));
			}
		} catch (Exception e) {}
		
		m_bResult = true;
		// Image records are appended to the URL list loaded above.
		GetAuditImages();
	}

	/**
	 * Appends the image URL, type and index of each image of the saved audit. A missing index is
	 * stored as -1, so the three lists stay aligned. Error code 1 counts as success, and other
	 * failures are only printed.
	 */
	private void GetAuditImages(){
		try{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");

			JSONObject jsonObj = DoHttpPostEx(CommonURLs.URL_GET_IMAGES, builder);
			if(jsonObj == null){
				if(m_nLastError == 1){
					m_bResult = true;
				}
				return;
			}

			JSONArray jarr = jsonObj.getJSONArray("Data");
			for(int i=0;i<jarr.length();i++){
				JSONObject obj = jarr.getJSONObject(i);
				objServer.GetActiveAudit(false).arImageUrls.add(obj.getString("ImageURL"));
				objServer.GetActiveAudit(false).arImageTypes.add(obj.getString("Type"));
				if(obj.has("Index") && !obj.isNull("Index")){
					objServer.GetActiveAudit(false).arImageIndex.add(obj.getInt("Index"));
				}else{
					objServer.GetActiveAudit(false).arImageIndex.add(-1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads an audit list in one of three modes: audits of a chart bar (customer, type, audit
	 * type, month and other filters), failed audits (customer and filters), or the active object's
	 * audits.
	 */
	private void GetAudits(){
		try{

            String strQuery;

            if(bFetchAuditByBar){
                strQuery = CommonURLs.URL_GET_AUDITS_BY_BAR;
            }else if(bFetchFailedAudit){
				strQuery = CommonURLs.URL_GET_AUDITS_FAILED;
			}else{
				strQuery = CommonURLs.URL_GET_AUDITS;
			}
			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            if(bFetchAuditByBar){
                builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "", contentType);
                if(!"Total".equals(objServer.strObjectType)){
                    builder.addTextBody("TypeFilter", strObjectType, contentType);
                }
                builder.addTextBody("JointFilter", strAuditTypes, contentType);
                builder.addTextBody("Month", nMonth + "", contentType);
                // Month and JointFilter are sent explicitly above, so filters with those names are
                // skipped here.
                for(int i=0;i<objServer.filters.size();i++){
                    if((objServer.filters.get(i).strFilterName.compareTo("Month") == 0)||
                            (objServer.filters.get(i).strFilterName.compareTo("JointFilter") == 0)){
                        continue;
                    }
                    if((objServer.filters.get(i).nSelectedIndex == 0) && objServer.filters.get(i).bAlwaysPresent == false){
                        continue;
                    }
                    builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), contentType);
                }
            }else if(bFetchFailedAudit){
                builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
                for(int i=0;i<objServer.filters.size();i++){
                    if((objServer.filters.get(i).nSelectedIndex == 0) && objServer.filters.get(i).bAlwaysPresent == false){
                        continue;
                    }
                    builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), contentType);
                }
            }else{
                builder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
            }

            JSONObject object = DoHttpPostEx(strQuery, builder);
			if(object == null){
				return;
			}

			JSONArray jarr = object.getJSONArray("Data");
			// An empty list counts as failure, with the text No data!.
			if(jarr.length() == 0){
				m_bResult = false;
				m_strResult = "No data!";
				return;
			}

			objServer.arAudits = new AuditInfo[jarr.length()];
			for(int i=0;i<jarr.length();i++){
				JSONObject obj = jarr.getJSONObject(i);
				//Create audit object for later use
				objServer.arAudits[i] = new AuditInfo();
				// The mode flags are passed on to LoadData. The first audit that fails to load
				// stops the loop with its error.
				if(!objServer.arAudits[i].LoadData(obj, i, bFetchFailedAudit, bFetchAuditByBar)){
					m_strResult = objServer.arAudits[i].strError;
					m_bResult = false;
					return;
				}
			}
		}catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}

		m_bResult = true;
	}

	/**
	 * Loads every client with its config. When the user has offline_mode, it then builds the
	 * offline copy: objects and questions of each client with offline_mode, all NFC tags and their
	 * CAFs, and a serialized ServerManager in the offline_data file that the login fallback reads.
	 * Returns false on any failure.
	 */
	private boolean GetInitialData(){
		try{

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.addTextBody("UserID", objServer.nUserId + "");

            JSONObject object = DoHttpPostEx(CommonURLs.URL_GET_CLIENTS, builder);
			if(object == null){
				return false;
			}

			JSONArray jarr = object.getJSONArray("Data");
			objServer.arClients = new ClientInfo[jarr.length()];
			for(int i=0;i<jarr.length();i++){
				JSONObject jobj = jarr.getJSONObject(i);
				//Create cli object for later use
				objServer.arClients[i] = new ClientInfo();
				if(!objServer.arClients[i].LoadData(jobj, i)){
					m_bResult = false;
					m_strResult = objServer.arClients[i].strError;
					m_strResultDebug = "URL=" + CommonURLs.URL_GET_CLIENTS + "| " + m_strResult;
					m_exLastException = objServer.arClients[i].lastEx;
					return false;
				}
				
				if(jobj.has("Config")){
					LoadClientConfig(jobj.getJSONArray("Config"), i);
				}
			}
			
			if(objServer.mapUserConfig.containsKey("offline_mode")){
				for(int i=0;i<objServer.arClients.length;i++){
					// After this loop the last client stays active.
					objServer.SetActiveClient(i);
					if(objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode")){
						GetCustomerObjects();
					}
				}
				GetAllNFCtags();
				GetAllNFCcafs();

				// The whole ServerManager graph is written, so every object it references must be
				// Serializable, or writeObject throws.
				FileOutputStream fos = m_activity.openFileOutput("offline_data", Context.MODE_PRIVATE);
		        ObjectOutputStream os = new ObjectOutputStream(fos);
		        os.writeObject(objServer);
		        os.close();
		        fos.close();
			}

		}catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			return false;
		}

		return true;
	}

	/**
	 * Only an Error value of 0 passes; a missing or non-numeric Error counts as failure.
	 */
	private boolean IsOperationOK(JSONObject object){
		try{
			if(object.getInt("Error") == 0){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds one gauge: a half arc whose progress is the score, coloured by the active client's
	 * thresholds, with the value text and the caption text layered under it.
	 */
	private View GetSeekArt(double score, String strDashboardType){
		LinearLayout innerMainLayout = new LinearLayout(m_activity);
		LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		linLayoutParams.setMargins(0, 0, 0, 0);
		linLayoutParams.weight = 1;
		innerMainLayout.setLayoutParams(linLayoutParams);
		innerMainLayout.setOrientation(LinearLayout.VERTICAL);

		FrameLayout frameLayout = new FrameLayout(m_activity);
		linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int margin = (int) m_activity.getResources().getDimension(R.dimen.margin_20);
		linLayoutParams.setMargins(0, margin, 0, 0);
		frameLayout.setLayoutParams(linLayoutParams);

		SeekArc seekArcRed = new SeekArc(m_activity);
		seekArcRed.setLayoutParams(linLayoutParams);

		// Client type 7 uses a scale of 0 to 5, and all other types use 0 to 100.
		if(objServer.GetActiveClient().nType == 7){
			seekArcRed.SetMax(5);
		}else{
			seekArcRed.SetMax(100);
		}
		seekArcRed.setPadding(30, 30, 30, 30);
		seekArcRed.setStartAngle(275);
		seekArcRed.setSweepAngle(170);
		seekArcRed.setTouchInSide(false);
		seekArcRed.setArcWidth((int)m_activity.getResources().getDimension(R.dimen.margin_15));
		seekArcRed.setProgressWidth((int)m_activity.getResources().getDimension(R.dimen.margin_10));
		// Progress takes the integer part, so 87.9 shows as 87 on the arc while the text keeps two
		// decimals.
		seekArcRed.setProgress((int) score);

		if(objServer.GetActiveClient().nType == 7){
			// thresholds are percentages; scale them to the 0..5 range
			double dYellow = ((double)objServer.GetActiveClient().nRedOver / 100d) * 5D;
			double dGreen = ((double)objServer.GetActiveClient().nYellowOver / 100d) * 5D;
			// For example, RedOver 60 and YellowOver 80 give 3.0 and 4.0; a score of 3.5 is
			// yellow, 4.0 is green and 2.9 is red.
			if(score < dYellow){
				seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
			}else{
				if(score >= dGreen){
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
				}else{
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
				}
			}
		}else{
			// Below RedOver is red, at or above YellowOver is green, and anything between is
			// yellow; with thresholds 60 and 80, 59 is red, 75 yellow and 80 green.
			if(score<objServer.GetActiveClient().nRedOver){
				seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
			}else{
				if(score>=objServer.GetActiveClient().nYellowOver){
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
				}else{
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
				}
			}
		}

		TextView tvValue = new TextView(m_activity);
		tvValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tvValue.setGravity(Gravity.CENTER);
		tvValue.setTextSize(Globals.txtSizeDashLabels);
		tvValue.setTypeface(Typeface.create("Calibri", Typeface.BOLD));
		// Shows a percent with two decimals, except for type 7 or calc_score_based_on_scale, which
		// show the raw number.
		if(objServer.GetActiveClient().nType != 7 && !objServer.GetActiveClient().mapClientConfig.containsKey("calc_score_based_on_scale")){
			tvValue.setText(String.format("%.2f", score) + " %");
		}else{
			tvValue.setText(score + "");
		}

		TextView tvDashType = new TextView(m_activity);
		tvDashType.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tvDashType.setGravity(Gravity.CENTER|Gravity.BOTTOM);
		tvDashType.setTextSize(Globals.txtSizeDashLabels);
		tvDashType.setText(strDashboardType);

		frameLayout.addView(tvDashType);
		frameLayout.addView(tvValue);

		// The arc is added last, so it draws above both texts.
		frameLayout.addView(seekArcRed);

		innerMainLayout.addView(frameLayout);
		return innerMainLayout;
	}
	
	/**
	 * Maps the server's answer type number (1 to 26) to the enum; unknown numbers fall back to
	 * COLOR_BOX.
	 */
	public static ObjectInfo.AnswerTypes GetAnswerTypeByNumber(int nType){
		switch(nType){
		case 1:
			return ObjectInfo.AnswerTypes.COLOR_BOX;
		case 2:
			return ObjectInfo.AnswerTypes.SCALE_5;
		case 3:
			return ObjectInfo.AnswerTypes.SCALE_10;
		case 4:
			return ObjectInfo.AnswerTypes.SCALE_3;
		case 5:
			return ObjectInfo.AnswerTypes.SCALE_4;
		case 6:
			return ObjectInfo.AnswerTypes.SCALE_5_v2;
		case 7:
			return ObjectInfo.AnswerTypes.SCALE_0_4;
		case 8:
			return ObjectInfo.AnswerTypes.COLOR_BOX_CLASSIC;
		case 9:
			return ObjectInfo.AnswerTypes.SCALE_6;
		case 10:
			return ObjectInfo.AnswerTypes.COLOR_BOX_CLASSIC_REVERSED;
		case 11:
			return ObjectInfo.AnswerTypes.TEXT_ANSWER;
		case 12:
			return ObjectInfo.AnswerTypes.SCALE_15;
		case 13:
			return ObjectInfo.AnswerTypes.SCALE_20;
		case 14:
			return ObjectInfo.AnswerTypes.SCALE_1_3_5;
		case 15:
			return ObjectInfo.AnswerTypes.SCALE_0_2;
		case 16:
			return ObjectInfo.AnswerTypes.SCALE_0124;
		case 17:
			return ObjectInfo.AnswerTypes.SCALE_YESNO;
		case 18:
			return ObjectInfo.AnswerTypes.SCALE_FULLEMPTY;
		case 19:
			return ObjectInfo.AnswerTypes.SCALE_0_10_noNA;
		case 20:
			return ObjectInfo.AnswerTypes.SCALE_ABC;
		case 21:
			return ObjectInfo.AnswerTypes.SCALE_YESNO_INVERTED;
		case 22:
			return ObjectInfo.AnswerTypes.SCALE_10_6Red;
		case 23:
			return ObjectInfo.AnswerTypes.SCALE_BELOW_EXPECTED;
		case 24:
			return ObjectInfo.AnswerTypes.SCALE_4_v2;
		case 25:
			return ObjectInfo.AnswerTypes.SCALE_CUSTOM;
		case 26:
			return ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2;
		default:
			return ObjectInfo.AnswerTypes.COLOR_BOX; //fallback
		}
	}

    /**
     * Applies one object's audit config records to arObjects[index] of the active client. Every
     * record is stored in mapAuditConfig, and known keys also fill structured fields. Each record
     * has its own try, so a malformed record is skipped and the rest still apply.
     */
    private void LoadAuditConfig(JSONArray jAudit, int index) {
        long systemTimeMillisStart = System.currentTimeMillis();

        // Log the audit config JSON in chunks for debugging
        if (Debug.isDebuggerConnected()) {
            String maxLogSizeString = "Audit Config: (" + objServer.GetActiveClient().arObjects[index].strName + ") " + jAudit;
            int maxLogSize = 2000;
            // The log is written in 2000-character chunks; a 4500-character string gives chunks
            // 0-2000, 2000-4000 and 4000-4500, and an exact multiple also logs one empty chunk.
            for(int i = 0; i <= maxLogSizeString.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i+1) * maxLogSize;
                end = end > maxLogSizeString.length() ? maxLogSizeString.length() : end;
                Log.d("COMMUNICATION", maxLogSizeString.substring(start, end));
            }
        }

        // For each JSON record
        for (int r = 0; r < jAudit.length(); r++) {
            try {
                // Missing data, JSON null or the text "true" are stored as "1"; any other data is
                // stored as text.
                JSONObject objKey = jAudit.getJSONObject(r);

                // insert the data into the config hashmap
                if(objKey.has("data") && !objKey.isNull("data") && objKey.getString("data").compareTo("true") != 0)
                    objServer.GetActiveClient().arObjects[index].mapAuditConfig.put(objKey.getString("key"), objKey.getString("data"));
                else
                    objServer.GetActiveClient().arObjects[index].mapAuditConfig.put(objKey.getString("key"), "1");

                if (objKey.getString("key").compareTo("cafs") == 0) {
                    JSONArray arCafs3 = jAudit.getJSONObject(r).getJSONArray("data");
                    objServer.GetActiveClient().arObjects[index].FillCafs(arCafs3);
                } else if (objKey.getString("key").compareTo("hide_areas_for_auditing") == 0){
                    JSONArray arHideAreas = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int h = 0; h < arHideAreas.length(); h++)
                        objServer.GetActiveClient().arObjects[index].RemoveRiskAreaByID(arHideAreas.getInt(h));
                } else if (objKey.getString("key").compareTo("custom_performed_by_multi") == 0){
                    // Start from a copy of the client's custom audit types
                    if(objServer.GetActiveClient().mapCustomAuditTypes != null)
                        objServer.GetActiveClient().arObjects[index].mapCustomAuditTypes = TwoWayHashmap.deepCopyOriginal(objServer.GetActiveClient().mapCustomAuditTypes);
                    else
                        objServer.GetActiveClient().arObjects[index].mapCustomAuditTypes = new TwoWayHashmap<Integer, String>();

                    JSONArray jAdditionalAuditTypes = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int s = 0; s < jAdditionalAuditTypes.length(); s++)
                    {
                        JSONObject jAdditionalAuditType = jAdditionalAuditTypes.getJSONObject(s);

                        objServer.GetActiveClient().arObjects[index].mapCustomAuditTypes.put(jAdditionalAuditType.getInt("Value"), jAdditionalAuditType.getString("Name"));
                    }
                } else if (objKey.getString("key").compareTo("custom_performed_by") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAdditionalAuditTypes = new LinkedHashMap<Integer,String>();
                    JSONArray jAdditionalAuditTypes = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int s = 0; s < jAdditionalAuditTypes.length(); s++)
                    {
                        JSONObject jAdditionalAuditType = jAdditionalAuditTypes.getJSONObject(s);
                        objServer.GetActiveClient().arObjects[index].mapAdditionalAuditTypes.put(jAdditionalAuditType.getInt("Value"), jAdditionalAuditType.getString("Name"));
                    }
                } else if (objKey.getString("key").compareTo("performed_by_self_label") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(1, objKey.getString("data"));
                } else if (objKey.getString("key").compareTo("performed_by_joint_label") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(2, objKey.getString("data"));
                } else if (objKey.getString("key").compareTo("performed_by_client_label") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(4, objKey.getString("data"));
                } else if (objKey.getString("key").compareTo("rename_audit_types") == 0){
                    // Audit type numbers map to name keys: 0 to 1, 1 to 2 and 2 to 4, the same
                    // keys used by the self, joint and client label settings.
                    for(int s = 0; s < objKey.getJSONArray("data").length(); s++){

                        if(objKey.getJSONArray("data").getJSONObject(s).getInt("AuditType") == 2)
                            objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(4, objKey.getJSONArray("data").getJSONObject(s).getString("Name"));
                        else
                            objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(objKey.getJSONArray("data").getJSONObject(s).getInt("AuditType")+1, objKey.getJSONArray("data").getJSONObject(s).getString("Name"));
                    }
                } else if (objKey.getString("key").compareTo("pest_scheme_full_v2") == 0){
                    JSONArray jarray =  jAudit.getJSONObject(r).getJSONArray("data");
                    objServer.GetActiveClient().arObjects[index].mapLocationPests = new TwoWayHashmap<String, String>();
                    for(int i = 0; i < jarray.length();i++){
                        JSONObject objPestSchemeFull = jarray.getJSONObject(i);
                        objServer.GetActiveClient().arObjects[index].mapLocationPests.put(objPestSchemeFull.getString("LocationName"), objPestSchemeFull.getString("SchemeUrl"));
                    }
                } else if (objKey.getString("key").compareTo("performed_by_cafs") == 0 || objKey.getString("key").compareTo("performed_by_caf_ids") == 0){
                    boolean bNewFieldName_performed_by_caf_ids = objKey.getString("key").compareTo("performed_by_caf_ids") == 0;

                    JSONObject jPerfomedByCafs = jAudit.getJSONObject(r).getJSONObject("data");
                    objServer.GetActiveClient().arObjects[index].mapPerfomedByCafs = new TwoWayHashmap<>();

                    Iterator<String> iter = jPerfomedByCafs.keys();
                    while (iter.hasNext()) {
                        String strCafId =  iter.next();
                        JSONArray jCustomAuditFields = jPerfomedByCafs.getJSONArray(strCafId);
                        ArrayList<CustomAuditField> customAuditFieldList = new ArrayList<>();
                        for (int i = 0; i < jCustomAuditFields.length(); i++) {
                            CustomAuditField customAuditField = CustomAuditField.CustomAuditFieldFromJson(jCustomAuditFields.getJSONObject(i));
                            customAuditField.bNewFieldName_performed_by_caf_ids = bNewFieldName_performed_by_caf_ids;
                            customAuditFieldList.add(customAuditField);
                        }
                        objServer.GetActiveClient().arObjects[index].mapPerfomedByCafs.put(Integer.parseInt(strCafId), customAuditFieldList);
                    }
                } else if (objKey.getString("key").compareTo("change_audit_score_by_red_question_count") == 0){
                    JSONObject objScoreRule = jAudit.getJSONObject(r).getJSONObject("data");
                    objServer.GetActiveClient().arObjects[index].objQuestionScoreRule = new QuestionScoreRule(objScoreRule);
                } else if (objKey.getString("key").compareTo("round_total_score") == 0){
                    objServer.GetActiveClient().arObjects[index].round_total_score = jAudit.getJSONObject(r).getInt("data");
                } else if (objKey.getString("key").compareTo("required_comments_answer_types") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredComments = new TwoWayHashmap<Integer,Integer>();
                    JSONArray jarray = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int i = 0; i < jarray.length(); i++){
                        objServer.GetActiveClient().arObjects[index].mapRequiredComments.put(jarray.getJSONObject(i).getInt("type"), jarray.getJSONObject(i).getInt("answer"));
                    }
                } else if (objKey.getString("key").compareTo("required_remedials_answer_types") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredRemedial = new TwoWayHashmap<Integer,Integer>();
                    JSONArray jarray = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int i = 0; i < jarray.length(); i++){
                        objServer.GetActiveClient().arObjects[index].mapRequiredRemedial.put(jarray.getJSONObject(i).getInt("type"), jarray.getJSONObject(i).getInt("answer"));
                    }
                } else if (objKey.getString("key").compareTo("required_images_answer_types") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredPictures = new TwoWayHashmap<Integer,IntIntPair>();
                    JSONArray jarray = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int i = 0; i < jarray.length(); i++){
                        IntIntPair p = new IntIntPair();
                        p.nValue = jarray.getJSONObject(i).getInt("answer");
                        // The compare text picks the rule: "=" gives 0, "<" gives -1, and anything
                        // else gives 1.
                        if(jarray.getJSONObject(i).getString("compare").compareTo("=") == 0) {
                            p.nValueOption = 0;
                        }else if(jarray.getJSONObject(i).getString("compare").compareTo("<") == 0){
                            p.nValueOption = -1;
                        }else {
                            p.nValueOption = 1;
                        }
                        objServer.GetActiveClient().arObjects[index].mapRequiredPictures.put(jarray.getJSONObject(i).getInt("type"), p);
                    }
                }
                else if (objKey.getString("key").compareTo("group_scores") == 0){
                    objServer.GetActiveClient().arObjects[index].mapGroupScoresConfig = new TwoWayHashmap<>();
                    objServer.GetActiveClient().arObjects[index].mapGroupScores = new TwoWayHashmap<String, Double>();
                    objServer.GetActiveClient().arObjects[index].mapGroupScoresViews =  new TwoWayHashmap<>();

                    JSONArray jArrGroupScoresSettings = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int s = 0; s < jArrGroupScoresSettings.length(); s++){
                        String groupScoreName =  jArrGroupScoresSettings.getJSONObject(s).getString("name");

                        objServer.GetActiveClient().arObjects[index].mapGroupScoresConfig.put(groupScoreName,
                                Globals.convertJsonToList(jArrGroupScoresSettings.getJSONObject(s).getJSONArray("groups")));

                        // Every group score starts at 0.0.
                        objServer.GetActiveClient().arObjects[index].mapGroupScores.put(groupScoreName, 0.0d);
                    }
                }
                else if (objKey.getString("key").compareTo("custom_question_scores") == 0){
                    objServer.GetActiveClient().arObjects[index].arQuestionScoresInfo = new ArrayList<QuestionScoreInfo>();

                    JSONArray jArrQuestionScoresInfo = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrQuestionScoresInfo.length(); q++){
                        QuestionScoreInfo objQSS = new QuestionScoreInfo();
                        objQSS.strName = jArrQuestionScoresInfo.getJSONObject(q).getString("name");
                        objQSS.arQuestions = Globals.convertJsonToList(jArrQuestionScoresInfo.getJSONObject(q).getJSONArray("questions"));
                        objServer.GetActiveClient().arObjects[index].arQuestionScoresInfo.add(objQSS);

                    }
                } else if (objKey.getString("key").compareTo("static_info") == 0){
                    objServer.GetActiveClient().arObjects[index].arAuditStaticText = new ArrayList<String>();

                    JSONArray jArrStaticInfo = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrStaticInfo.length(); q++){
                        objServer.GetActiveClient().arObjects[index].arAuditStaticText.add(jArrStaticInfo.getJSONObject(q).getString("Key") + " - " + jArrStaticInfo.getJSONObject(q).getString("Value"));
                    }
                } else if (objKey.getString("key").compareTo("continue-auditing-options") == 0){
                    objServer.GetActiveClient().arObjects[index].mapContinueAuditingOptions = new TwoWayHashmap<Integer, String>();

                    JSONArray jArrCAO = jAudit.getJSONObject(r).getJSONArray("data");
                    // Option 0, "Finish", always comes first, followed by the object choices.
                    objServer.GetActiveClient().arObjects[index].mapContinueAuditingOptions.put(0, "Finish");
                    for(int q = 0; q < jArrCAO.length(); q++){
                        objServer.GetActiveClient().arObjects[index].mapContinueAuditingOptions.put(jArrCAO.getJSONObject(q).getInt("ObjectID"),jArrCAO.getJSONObject(q).getString("Text"));
                    }
                } else if (objKey.getString("key").compareTo("epsom_red_select") == 0){
                    objServer.GetActiveClient().arObjects[index].arRedSelect = new ArrayList<String>();

                    JSONArray jArrCAO = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrCAO.length(); q++){
                        objServer.GetActiveClient().arObjects[index].arRedSelect.add(jArrCAO.getString(q));
                    }
                    if(jAudit.getJSONObject(r).has("border"))
                        objServer.GetActiveClient().arObjects[index].nRedSelectRule = jAudit.getJSONObject(r).getInt("border");
                } else if (objKey.getString("key").compareTo("custom_sign_labels") == 0){
                    objServer.GetActiveClient().arObjects[index].arSignsLabels.clear();

                    JSONArray jArrCSL = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrCSL.length(); q++){
                        objServer.GetActiveClient().arObjects[index].arSignsLabels.add(jArrCSL.getString(q));
                    }
                }
                else if (objKey.getString("key").compareTo("default_performed_by_option") == 0){
                    objServer.GetActiveClient().arObjects[index].default_performed_by_option = jAudit.getJSONObject(r).getInt("data");
                }
                else if (objKey.getString("key").compareTo("arriva_audit_type_options") == 0){
                    objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jOptionQuestionsNA = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jOptionQuestionsNA.length(); g++) {
                        try {
                            int nOptionValue = jOptionQuestionsNA.getJSONObject(g).getInt("OptionValue");
                            JSONArray jQuestionsID = jOptionQuestionsNA.getJSONObject(g).getJSONArray("QuestionsID");
                            Integer [] arQuestions = new Integer[jQuestionsID.length()];
                            for(int i = 0; i < jQuestionsID.length(); i++)
                                arQuestions[i] = jQuestionsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA.put(nOptionValue, arQuestions);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("groups_kpi") == 0){
                    objServer.GetActiveClient().arObjects[index].mapGroupsKPI =  new LinkedHashMap<Integer, Integer>();

                    JSONObject jGroupKPI = jAudit.getJSONObject(r).getJSONObject("data");
                    Iterator<String> iter = jGroupKPI.keys();
                    while (iter.hasNext()) {
                        String strGroupId = iter.next();
                        objServer.GetActiveClient().arObjects[index].mapGroupsKPI.put(Integer.parseInt(strGroupId), jGroupKPI.getInt(""+strGroupId));
                    }
                }
                else if (objKey.getString("key").compareTo("required_areas") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredAreas =  new LinkedHashMap<Integer, Boolean>();

                    JSONArray jRequiredAreas = jAudit.getJSONObject(r).getJSONArray("data");
                    for (int i = 0; i < jRequiredAreas.length(); i++) {
                        objServer.GetActiveClient().arObjects[index].mapRequiredAreas.put(jRequiredAreas.getInt(i), true);
                    }
                }
                else if (objKey.getString("key").compareTo("hide_questions_scale") == 0){
                    objServer.GetActiveClient().arObjects[index].mapQuestionsHideScale =  new LinkedHashMap<Integer, Boolean>();

                    JSONArray jMapQuestionsHideScale = jAudit.getJSONObject(r).getJSONArray("data");
                    for (int i = 0; i < jMapQuestionsHideScale.length(); i++) {
                        objServer.GetActiveClient().arObjects[index].mapQuestionsHideScale.put(jMapQuestionsHideScale.getInt(i), true);
                    }
                }
                else if (objKey.getString("key").compareTo("child_groups_hide") == 0){
                    objServer.GetActiveClient().arObjects[index].mapGroupsEnableRemove =  new LinkedHashMap<Integer, Integer[]>();

                    JSONObject jGroupRemove = jAudit.getJSONObject(r).getJSONObject("data");
                    Iterator<String> iter = jGroupRemove.keys();
                    while (iter.hasNext()) {
                        String strGroupId = iter.next();
                        JSONArray jGroups = jGroupRemove.getJSONArray(""+strGroupId);
                        Integer [] arGroups = new Integer[jGroups.length()];
                        for(int i = 0; i < jGroups.length(); i++)
                            arGroups[i] = jGroups.getInt(i);
                        objServer.GetActiveClient().arObjects[index].mapGroupsEnableRemove.put(Integer.parseInt(strGroupId), arGroups);
                    }
                }
                else if (objKey.getString("key").compareTo("bmw_audit_type_options") == 0){
                    objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jOptionQuestionsNA = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jOptionQuestionsNA.length(); g++) {
                        try {
                            int nOptionValue = jOptionQuestionsNA.getJSONObject(g).getInt("OptionValue");
                            JSONArray jQuestionsID = jOptionQuestionsNA.getJSONObject(g).getJSONArray("QuestionsID");
                            Integer [] arQuestions = new Integer[jQuestionsID.length()];
                            for(int i = 0; i < jQuestionsID.length(); i++)
                                arQuestions[i] = jQuestionsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA.put(nOptionValue, arQuestions);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("questions_multi_level") == 0){
                    objServer.GetActiveClient().arObjects[index].bQuestionsMultiLevel = jAudit.getJSONObject(r).getBoolean("data");
                }
                else if (objKey.getString("key").compareTo("custom_active_groups") == 0){
                    objServer.GetActiveClient().arObjects[index].map_custom_active_groups =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jCustomActiveGroups = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jCustomActiveGroups.length(); g++) {
                        try {
                            int nOptionValue = jCustomActiveGroups.getJSONObject(g).getInt("OptionValue");
                            JSONArray jGroupsID = jCustomActiveGroups.getJSONObject(g).getJSONArray("GroupsID");
                            Integer [] arGroups = new Integer[jGroupsID.length()];
                            for(int i = 0; i < jGroupsID.length(); i++)
                                arGroups[i] = jGroupsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].map_custom_active_groups.put(nOptionValue, arGroups);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("custom_active_groups_floors") == 0){
                    objServer.GetActiveClient().arObjects[index].map_custom_active_groups_floors =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jCustomActiveGroups = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jCustomActiveGroups.length(); g++) {
                        try {
                            int nOptionValue = jCustomActiveGroups.getJSONObject(g).getInt("OptionValue");
                            JSONArray jGroupsID = jCustomActiveGroups.getJSONObject(g).getJSONArray("GroupsID");
                            Integer [] arGroups = new Integer[jGroupsID.length()];
                            for(int i = 0; i < jGroupsID.length(); i++)
                                arGroups[i] = jGroupsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].map_custom_active_groups_floors.put(nOptionValue, arGroups);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("bmw_multi_target_exlcudes") == 0 || objKey.getString("key").compareTo("multi_target_exlcudes") == 0){
                    // Copy the client's multi targets, leaving out the excluded ids
                    JSONArray jMultiTargetExlcudes = jAudit.getJSONObject(r).getJSONArray("data");
                    objServer.GetActiveClient().arObjects[index].mapMultiTargets = new TwoWayHashmap<>();
                    for(Integer key : objServer.GetActiveClient().mapMultiTargets.keySet())
                    {
                        boolean bFound = false;
                        for (int i = 0; i < jMultiTargetExlcudes.length(); i++) {
                            // For example, client targets 1, 2 and 3 with [2] excluded leave 1 and
                            // 3.
                            if (jMultiTargetExlcudes.getInt(i) == key)
                                bFound = true;
                        }
                        if(bFound == false)
                            objServer.GetActiveClient().arObjects[index].mapMultiTargets.put(key, objServer.GetActiveClient().mapMultiTargets.get(key));
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        long systemTimeMillisTotal = System.currentTimeMillis() - systemTimeMillisStart;
        Log.d("LoadAuditConfig TIME - ", objServer.GetActiveClient().arObjects[index].strName + " (id " + objServer.GetActiveClient().arObjects[index].nId + ") : " + systemTimeMillisTotal);
    }
	
	/**
	 * Replaces one client's mapClientConfig from its Config records, and sets the client flags and
	 * maps tied to known keys. Unlike LoadAuditConfig, the whole loop shares one try, so a
	 * malformed record stops the records after it.
	 */
	private void LoadClientConfig(JSONArray jaConfig,int index)
	{
		try 
		{
			if(Debug.isDebuggerConnected()){
				// Debug sessions log the config in 2000-character chunks, using the same split as
				// LoadAuditConfig.
				String tmp = "Customer Config (" + objServer.arClients[index].strName + "):" + jaConfig;
				for(int i=0;i<=tmp.length()/2000;i++)
					Log.d("COMMUNICATION", tmp.substring(i*2000, (i+1)*2000>tmp.length() ? tmp.length() : (i+1)*2000));
			}
			objServer.arClients[index].mapClientConfig = new TwoWayHashmap<String,String>();
			
			for(int i=0;i<jaConfig.length();i++)
			{
				JSONObject joConfig = jaConfig.getJSONObject(i);
				if ( joConfig.has("data") && joConfig.isNull("data")==false && joConfig.getString("data").compareTo("true")!=0)
				{
					objServer.arClients[index].mapClientConfig.put(joConfig.getString("key"), joConfig.getString("data"));
				}
				else
				{
					objServer.arClients[index].mapClientConfig.put(joConfig.getString("key"), "1");					
				}
				// Same numbering as the object config: audit type 2 goes to key 4, and other types
				// go to type + 1.
				if(joConfig.getString("key").compareTo("rename_audit_types")==0)
				{
					for(int j=0;j<joConfig.getJSONArray("data").length();j++)
					{
						if(joConfig.getJSONArray("data").getJSONObject(j).getInt("AuditType")==2)
							objServer.arClients[index].mapAuditTypesNames.put(4,joConfig.getJSONArray("data").getJSONObject(j).getString("Name"));
						else
							objServer.arClients[index].mapAuditTypesNames.put(joConfig.getJSONArray("data").getJSONObject(j).getInt("AuditType")+1,joConfig.getJSONArray("data").getJSONObject(j).getString("Name"));
					}
				}else if(joConfig.getString("key").compareTo("signs_by_target")==0)
				{
					objServer.arClients[index].signs_by_target = new TwoWayHashmap<Integer, ArrayList<String>>();
					ArrayList<String> arSigns;
					JSONArray jaSignsByTarget = joConfig.getJSONArray("data");
					for(int j = 0; j<jaSignsByTarget.length(); j++)
					{
						int key = jaSignsByTarget.getJSONObject(j).getInt("MultiTargetID");
						arSigns = new ArrayList<String>();
						JSONArray arSignsJobj = jaSignsByTarget.getJSONObject(j).getJSONArray("Signs");
						for(int k = 0; k<arSignsJobj.length(); k++)
						{
							arSigns.add(arSignsJobj.getJSONObject(k).getString("Label"));
						}
						objServer.arClients[index].signs_by_target.put(key,arSigns);
					}
				}

			 	// This flag needs data that is exactly "true", while the config map stores "1" for
			 	// it.
			 	if(joConfig.getString("key").compareTo("show_audits_on_create")==0 && joConfig.getString("data").compareTo("true")==0)
			 		objServer.arClients[index].bHaveSantanderFunctionallity = true;

			 	// The Subdash key alone turns on the subdash dashboard flag, whatever its data.
			 	if(joConfig.getString("key").compareTo("Subdash")==0)
			 		objServer.arClients[index].bSantanderDashboard = true;

			 	if(joConfig.getString("key").compareTo("same_tag_scan_sublocations")==0)
			 	{
			 		JSONArray jaSubLocations = joConfig.getJSONArray("data");
				 	for (int k = 0; k < jaSubLocations.length(); k++)
				 		objServer.arClients[index].mapSame_tag_scan_sublocations.put(jaSubLocations.getString(k),"");
			 	}
			 	if(joConfig.getString("key").compareTo("create_daily_audit_custom_date")==0)
			 	{
			 		objServer.arClients[index].mapDailyAuditDate = new TwoWayHashmap<Integer, String>();
			 		JSONArray jaSubLocations = joConfig.getJSONArray("data");
			 		for (int k = 0; k < jaSubLocations.length(); k++)
			 			objServer.arClients[index].mapDailyAuditDate.put(jaSubLocations.getInt(k),"" + jaSubLocations.getInt(k));
			 	}
			 	if(joConfig.getString("key").compareTo("dashboard-manager-filter")==0)
			 		objServer.arClients[index].bLoydsDashboard = true;
			 	if(joConfig.getString("key").compareTo("comments_dash")==0)
			 	{
			 		objServer.arClients[index].bParliamentDashboard = true;
			 	}
			 	
			 	
			 	if(joConfig.getString("key").compareTo("performed_by_self_label")==0)
			 		objServer.arClients[index].mapAuditTypesNames.put(1,joConfig.getString("data"));
			 	else if(joConfig.getString("key").compareTo("performed_by_joint_label")==0)
			 		objServer.arClients[index].mapAuditTypesNames.put(2,joConfig.getString("data"));
			 	else if(joConfig.getString("key").compareTo("performed_by_client_label")==0)
			 		objServer.arClients[index].mapAuditTypesNames.put(4,joConfig.getString("data"));
			 	// Both this key and custom_performed_by_options replace mapAdditionalAuditTypes,
			 	// so the later record wins.
			 	if(joConfig.getString("key").compareTo("performed_by_machester_type")==0)
			 	{
			 		objServer.arClients[index].mapAdditionalAuditTypes = new LinkedHashMap<Integer,String>();
			 		JSONObject joAuditTypes = joConfig.getJSONObject("data");
			 		
			 		Iterator<String> keyIterator = joAuditTypes.keys();
			 		while(keyIterator.hasNext())
			 		{
			 			String strCode = keyIterator.next();
			 			objServer.arClients[index].mapAdditionalAuditTypes.put(Integer.parseInt(strCode), joConfig.getJSONObject("data").getString(strCode));
			 		}			 		
			 	}
			 	if(joConfig.getString("key").compareTo("custom_performed_by_options")==0)
			 	{
			 		objServer.arClients[index].mapAdditionalAuditTypes = new LinkedHashMap<Integer,String>();
			 		JSONArray jaAuditTypes = joConfig.getJSONArray("data"); 
			 		for(int j =0;j<jaAuditTypes.length();j++)
			 		{			 			
				 		JSONObject joAuditTypes = jaAuditTypes.getJSONObject(j);
				 		objServer.arClients[index].mapAdditionalAuditTypes.put(joAuditTypes.getInt("code") , joAuditTypes.getString("name"));
			 		}
			 		
			 	}
			 	if(joConfig.getString("key").compareTo("custom_performed_by_multi")==0)
			 	{
			 		objServer.arClients[index].mapCustomAuditTypes = new TwoWayHashmap<Integer,String>();
			 		JSONArray jaAuditTypes = joConfig.getJSONArray("data"); 
			 		for(int j =0;j<jaAuditTypes.length();j++)
			 		{
				 		JSONObject joAuditTypes = jaAuditTypes.getJSONObject(j);
				 		objServer.arClients[index].mapCustomAuditTypes.put(joAuditTypes.getInt("Value") , joAuditTypes.getString("Name"));
			 		}
			 		
			 	}			 	
			 	
			 	if(joConfig.getString("key").compareTo("custom-average-per-location-location-dash")==0)
			 	{
			 		objServer.arClients[index].mapCleaningLevelFilter = new TwoWayHashmap<Integer,String>();
			 		JSONArray jaOptions = joConfig.getJSONObject("data").getJSONArray("Options");
			 		for(int j =0;j<jaOptions.length();j++)
					{
					 	// Cleaning-level options are keyed by position, so the filter value is the
					 	// option index.
					 	objServer.arClients[index].mapCleaningLevelFilter.put(j, jaOptions.getJSONObject(j).getString("Label"));
					}
			 	}
			 	
			 	
			 	if(joConfig.getString("key").compareTo("questions_dash")==0)
		 		{
		 			objServer.arClients[index].bNetworkRailDashboard = true;
		 			JSONArray jaQuestionGroups = joConfig.getJSONArray("data");
		 			objServer.arClients[index].arGroupIdsDashFilter = new int[jaQuestionGroups.length()];
		 			for(int m = 0; m<jaQuestionGroups.length(); m++)
		 			{
		 				objServer.arClients[index].arGroupIdsDashFilter[m] = jaQuestionGroups.getInt(m);
		 			}
		 		}
			 	
			 	
			 	// Custom tag types: each type name maps to its list of NFC field definitions.
			 	if(joConfig.getString("key").compareTo("tag_types")==0)
			 	{
			 		objServer.arClients[index].bCustomTags = true;
		 			objServer.arClients[index].mapTagTypes = new TwoWayHashmap<String, ArrayList<CustomAuditField>>();
			 		JSONArray jaTypes = joConfig.getJSONArray("data");
			 		for(int j = 0; j<jaTypes.length(); j++)
			 		{
			 			JSONObject joTag = jaTypes.getJSONObject(j);
			 			ArrayList<CustomAuditField> arCustomAuditFields = new ArrayList<CustomAuditField>();
			 			JSONArray jaCustomFields = joTag.getJSONArray("nfcFields");
			 			for(int k =0; k<jaCustomFields.length();k++)
			 			{
			 				JSONObject joCustomField = jaCustomFields.getJSONObject(k);
			 				arCustomAuditFields.add(CustomAuditField.CustomAuditFieldFromJson(joCustomField));
			 			}	
			 			objServer.arClients[index].mapTagTypes.put(joTag.getString("Name"), arCustomAuditFields);
			 		}
		 		}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Builds the sub-system list from the login reply. Web-view entries get every Set-Cookie
	 * header of that reply. On any error the entries added so far are kept.
	 */
	private void LoadSubSystems(JSONArray jaSubSystems)
	{
		try
		{
			Globals.arSubSystems = new ArrayList<SubSystem>();
			for(int i =0;i<jaSubSystems.length();i++)
			{
				JSONObject joSubSystem= jaSubSystems.getJSONObject(i);
				SubSystem sub = new SubSystem();
				sub.bIsWebView = joSubSystem.getBoolean("webview");
				sub.strName = joSubSystem.getString("name");
				sub.strTitle = joSubSystem.getString("title");
				sub.strURL = joSubSystem.getString("url");
				if(sub.bIsWebView)
				{	
					Header[] arCookieHeaders = lastHttpResponse.getHeaders("Set-Cookie");
					for(int k =0;k<arCookieHeaders.length;k++)
					{
						sub.arCookies.add(arCookieHeaders[k].getValue());
					}
				}
				Globals.arSubSystems.add(sub);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the system config map. Keys come from K, and missing, null or "true" data is stored
	 * as "1".
	 */
	private void LoadSystemConfig(JSONArray jaConfig)
	{
		try 
		{
			objServer.mapSystemConfig = new TwoWayHashmap<String, String>();
			for(int i=0;i<jaConfig.length();i++)
			{
				JSONObject joConfig = jaConfig.getJSONObject(i);
				if ( joConfig.has("data") && joConfig.isNull("data")==false && joConfig.getString("data").compareTo("true")!=0)
				{				
					objServer.mapSystemConfig.put(joConfig.getString("K"), joConfig.getString("data"));
				}
				else
				{
					objServer.mapSystemConfig.put(joConfig.getString("K"), "1");	//'1' value always used for check if configuration setting is on/available			
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Adds user config pairs from K and V to the existing map without clearing it, so keys from an
	 * earlier login stay.
	 */
	private void LoadUserConfig(JSONArray jaConfig)
	{
		try 
		{
			for(int i=0;i<jaConfig.length();i++)
			{
				JSONObject joConfig = jaConfig.getJSONObject(i);
				if ( joConfig.has("V") && joConfig.isNull("V")==false && joConfig.getString("V").compareTo("true")!=0)
				{
					objServer.mapUserConfig.put(joConfig.getString("K"), joConfig.getString("V"));
				}
				else
				{
					objServer.mapUserConfig.put(joConfig.getString("K"), "1");					
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the body line by line as UTF-8 and rejoins it with \n after every line. An empty body
	 * gives "null\n", which is not JSON, and a read error returns null.
	 */
	private String ConvertResponseToString( InputStream ObjAnswer)
	{
		String strResponse = null;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(ObjAnswer, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            line = reader.readLine();
            sb.append(line + "\n");
            while ((line = reader.readLine()) != null)
            {
            	sb.append(line + "\n");
            }
    		
            ObjAnswer.close();
            strResponse = sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		  // In debug sessions the whole reply is logged in 2000-character chunks.
		  if(Debug.isDebuggerConnected() && strResponse != null){
			for(int i=0;i<=strResponse.length()/2000;i++)
				Log.d("COMMUNICATION", strResponse.substring(i*2000, (i+1)*2000>strResponse.length() ? strResponse.length() : (i+1)*2000));
		  }
		return strResponse;
	}

	// Lays out gauges three per row; each full row becomes its own report and the rest continues recursively.
	private void AddGaugeReportGroup(int iStartKey)
	{
		// Three gauges per row: after a full row, the group becomes a report and the rest
		// continues recursively with new layouts. With an even number of count charts every group
		// is inserted at index arRepData1.size(), so later groups end up before earlier ones;
		// otherwise the groups are appended in order. An empty RepData6 still adds one report that
		// holds only the header.
		LinearLayout llOuter = new LinearLayout(m_activity);
		llOuter.setOrientation(LinearLayout.VERTICAL);
		llOuter.setTag("6");
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams paramsSeek = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		llOuter.setLayoutParams(params);
		LinearLayout llInner = new LinearLayout(m_activity);
		llInner.setOrientation(LinearLayout.VERTICAL);
		llInner.setTag("60");
		llInner.setLayoutParams(paramsSeek);
		
		LinearLayout llInnerHorizontal = new LinearLayout(m_activity);
		llInnerHorizontal.setOrientation(LinearLayout.HORIZONTAL);
		llInnerHorizontal.setLayoutParams(paramsSeek);
		llInnerHorizontal.setGravity(Gravity.CENTER);
		int j = 0;
		int i = iStartKey;
		for(;i<RepData6.arYValues.size();i++)
		{
			llInnerHorizontal.addView(GetSeekArt((RepData6.arYValues.get(i))[0],RepData6.arXLabels.get(i)));
			j++;
			if(j==3)
			{
				llInnerHorizontal.setWeightSum(j);
				llInner.addView(llInnerHorizontal);
				llOuter.addView(GetChartHeader(RepData6.strTitle,false,0));
				llOuter.addView(llInner);
					
				if((arRepData1.size() % 2)==0)//Even
					objServer.arReports.add(arRepData1.size(), new CReport(llOuter,6000));
				else
					objServer.arReports.add(new CReport(llOuter,6000));
				// Each recursive call builds new layouts, because a full row's views now belong to
				// the report just added; for example 7 gauges give reports of 3, 3 and 1, and 6
				// gauges give two reports.
				if(i + 1 < RepData6.arYValues.size())
					AddGaugeReportGroup(i+1);
				return;
			}
				
		}
		
		llInnerHorizontal.setWeightSum(j);
		llInner.addView(llInnerHorizontal);
		llOuter.addView(GetChartHeader(RepData6.strTitle,false,0));
		llOuter.addView(llInner);
			
		if((arRepData1.size() % 2)==0)//Even
			objServer.arReports.add(arRepData1.size(), new CReport(llOuter,6000));
		else
			objServer.arReports.add(new CReport(llOuter,6000));
	}
	
	public void ParseReport3(JSONArray jaResults)throws JSONException
	{
	}
}
