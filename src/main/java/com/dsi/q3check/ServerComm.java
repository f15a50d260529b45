package com.dsi.q3check;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.DataModels.UniversalTableData;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void> {
	ServerManager objServer=null;
	int operation;
	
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
	public static final int GET_QUESTIONS_FOR_CURRENT_AUDIT=GET_QUESTIONS+6;
	public static final int GET_OBJECTS_FOR_QR=34;
	public static final int GET_INFO_FOR_LOCATION=35;
	public static final int GET_STARTED_AREAS=36;
	public static final int SEND_NFC_VISIT_OR_AUDIT=37;
	private static final int MAX_REPORTS=8;
	public static final int SEND_AUDIT=5;
	public static final int GET_AUDIT_INFO=6;
	public static final int GET_REPORT=7;
	public static final int GET_PDF=8;
	public static final int SEND_BIN_INFO=9;
	public static final int FORGOTTEN_PASSWORD_STEP1=11;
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
	
	public static final int SYNC_DATA = 29;
	
	// Other data
	public ProgressDialog pdia;
	ArrayList<CommPacket> arPackets;
	HttpResponse lastHttpResponse;
	
	// Reports data
	class ReporData7{
		double[] arXVaules;
		ArrayList<String> arXLabels=new ArrayList<String>();
		String strTitle;
	}
	class ReporData1{
		ArrayList<String> arXLabels=new ArrayList<String>();
		public TwoWayHashmap<Integer, String> mapCustomAuditTypes;
		double[] clientAudits;
		double[] jointAudits;
		double[] selfAudits;
		double[] notCompletedAudits;
		double[] KPIAudits;
		double[] faileddAudits;
		double[] ReWorkAudits;
		String strTitle;
		public TwoWayHashmap<String, double[]> mapCAT;
	}
	public void SetParams(int nOp){
		operation = nOp;
	}
	class BinsReportData{
		double[] arXVaules;
		ArrayList<String> arXLabels;
		String strTitle;
	}
	
	private BinsReportData RepBinsData;
	private ReporData7 RepData7;
	private ReporData7 RepData8;
	private ArrayList<ReporData1> arRepData1;
	private ArrayList<ReporData4> arRepData4;
	class ReporData2{
		ArrayList<String> arXLabels=new ArrayList<String>();
		ArrayList<double[]> arYValues=new ArrayList<double[]>();
		ArrayList<String> arSeriesLabels=new ArrayList<String>();
		String strTitle;
	}
	class ReporData4{
		String[] arTexts;
		double[] arPercents;
		String strTitle;
	}
	public boolean m_bResult=false;
	private ReporData2 RepData2;
	private ReporData2 RepData5_1;
	private ReporData2 RepData5_2;
	private ReporData2 RepData6;
	private ReporData2 repQuestionAuditScore;
	private UniversalBarChartData surveyReport;
	private UniversalBarChartData SurveysReportAvg;
	private UniversalBarChartData SurveysReportCount;
	private UniversalBarChartData AverageScoreAllReport;
	private UniversalBarChartData NumberOfAuditsAllReport;
	private UniversalTableData AmazonConsecutiveQuestions;
	private UniversalTableData AmazonFailedQuestions;
 
	public boolean isResultOK() {
		return m_bResult;
	}

	private SimpleDateFormat binsDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private String m_strResult="";
	public String GetLastError() {
		if(m_strResult!=null && m_strResult.contains("hostname in certificate")) m_strResult="hostname in certificate didn’t match";
		return m_strResult;
	}
	private int m_nLastError=0;
	public int GetLastErrorType() {
		return m_nLastError;
	}
	private Exception m_exLastException=null;
	public Exception GetLastException(){
		return m_exLastException;
	}

	private int nArg1=0;
	private int nFailedAudits=-1;
	int nMonth=0;
	public String strAuditTypes="";
	private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<UniversalTableData>();
	private Activity m_activity;
	private Handler m_hndMain;
	public LinkedHashMap<String, String > mapCAFConfig = new LinkedHashMap<String, String>();

	public ServerComm(Activity m_activity, Handler m_hndMain, ServerManager objServer) {
		this.m_activity = m_activity;
		this.m_hndMain = m_hndMain;
		this.objServer = objServer;
	}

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
			
			for(int i=0;i<jsonData.length(); i++){
				JSONObject jsonClient = jsonData.getJSONObject(i);
				if(!objServer.GetActiveClient().LoadData(jsonClient, i)){
					//error loading the data
					m_bResult=false;
					m_strResult=objServer.GetActiveClient().strError;
					m_strResultDebug="URL=" + strURL + "| "+ m_strResult;
					m_exLastException=objServer.GetActiveClient().lastEx;
					return;
				}
				if(jsonClient.has("Config")) LoadClientConfig(jsonClient.getJSONArray("Config"), i);
			}
			
		   

		} catch (Exception e) {
			m_strResult=e.getMessage();
			m_exLastException=e;
		}
	}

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
	private String m_strResultDebug="";
	public String GetLastErrorDebug() {
		return m_strResultDebug;
	}
	public int nReportType=-1;
	public boolean bFetchFailedAudit=false;
	public boolean bFetchAuditByBar=false;
	public int nAuditsMonth=0;
	public String strObjectType="";
	@Override
	protected Void doInBackground(String... arg0) {
		switch (operation) {
		case LOG_IN:
		    try{	    	
		    	nArg1 = Integer.parseInt(arg0[2]);
		    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		        String strURL = CommonURLs.URL_LOGIN;
		        objServer.strUserName = arg0[0];
		        objServer.strPassword = arg0[1];
		        
		        builder.addTextBody("Username", arg0[0]);
				builder.addTextBody("Password", arg0[1]);
				 try{
				 objServer.AndroidID = Settings.Secure.getString(Globals.activity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
				 }catch (Exception e) {
					objServer.AndroidID = "" + Calendar.getInstance().getTimeInMillis();
				}	    	
		    	
		        String versionName = "N/A";
		    	try{versionName = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName;} catch (Exception e) {e.printStackTrace();}
		    	
		        builder.addTextBody("AndroidID", objServer.AndroidID);
				builder.addTextBody("Version", versionName);
					
				try{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService( Globals.activity.ACTIVITY_SERVICE );
				activityManager.getMemoryInfo(mi);
				double availableMegs = mi.availMem / 1048576L;
				
				Runtime runtime = Runtime.getRuntime();
				long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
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
	        	
			JSONObject jsonRoot = DoHttpPostEx(strURL, builder);
			if(jsonRoot == null)
			{
				// no server answer: fall back to the session saved for offline use
				if(Globals.GetSystemType() == Globals.eSystemTypes.AGSOne) {
		    		
		    		try {
		    			FileInputStream fis = m_activity.openFileInput("offline_data");
			    	    ObjectInputStream is = new ObjectInputStream(fis);
			    	    ServerManager savedobjServer = (ServerManager) is.readObject();
			    	    if(objServer.strUserName.compareTo(savedobjServer.strUserName) == 0 && objServer.strPassword.compareTo(savedobjServer.strPassword) == 0 )
			    	    {
			    	    	Globals.activity.objServer = savedobjServer;
			    	    	objServer = Globals.activity.objServer;
			    	    	objServer.m_hndMain = Globals.hndMain;
			    	    	objServer.m_activity = Globals.activity;
			    	    	is.close();
				    	    fis.close();
				    	    m_bResult = true;
			    	    }
			    	    
		    		} 
		    		catch (Exception e) {}
		    		
		    	}
				return null;
			}

			JSONObject jsonData = jsonRoot.getJSONObject("Data");
			if(jsonData.has("JWT"))
			{
				if(jsonData.isNull("JWT") == false)
				{
					Globals.strWebToken = jsonData.getString("JWT");
				}
			}
			objServer.nUserId=jsonData.getInt("ID");
			if(jsonData.has("Role"))objServer.nUserRights=jsonData.getInt("Role");
			if(jsonData.has("EnableBinScanning"))objServer.bBinsEnabled=(jsonData.getInt("EnableBinScanning")==1);
			if(jsonData.has("AllowedAuditTypes")){ objServer.nAllowedAuditTypes =jsonData.getInt("AllowedAuditTypes");} else {objServer.nAllowedAuditTypes = 0;}
			if(jsonData.has("LastAuditRequestID"))objServer.LastAuditRequestID=jsonData.getInt("LastAuditRequestID");
			if(jsonData.has("LastNFCRequestID"))objServer.LastNFCRequestID=jsonData.getInt("LastNFCRequestID");
			if(jsonData.has("Email"))objServer.UserEmail=jsonData.getString("Email");
			if(jsonData.has("UserConfigs")) LoadUserConfig(jsonData.getJSONArray("UserConfigs"));
			
			if(jsonData.has("WSAddress"))objServer.WSAddress=jsonData.getString("WSAddress");
			
			if(jsonData.has("SystemConfigs")) LoadSystemConfig(jsonData.getJSONArray("SystemConfigs"));
			if(jsonData.has("RefreshToken")) Globals.strRefreshToken = jsonData.getString("RefreshToken");
			
			if(jsonData.has("EnabledSubSystems")) {
				LoadSubSystems(jsonData.getJSONArray("EnabledSubSystems"));
				m_bResult=true; 
				return null;
			}
			
			m_bResult=GetInitialData(); 
			
		    }
		    catch (Exception e) {
		    	m_bResult=false;
		    	m_strResult=e.getMessage();
		    	m_strResultDebug="URL=" + CommonURLs.URL_LOGIN + "| " + m_strResult;
		    	m_exLastException=e;
		    }
		break;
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
			if(bFetchFailedAudit)nArg1=1;else nArg1=0;
			GetAudits();		
		break;
		case GET_AUDIT_INFO:
			GetQuestions(false, false);
			if(m_bResult)GetAuditInfo();
		break;
		case SEND_AUDIT:
			SendAudit();
		break;
		case GET_QUESTIONS_FOR_CURRENT_AUDIT:
			GetQuestions(true, true);
		break;
		case GET_NOT_COMPLETED_LOCATIONS:
			GetNotCompletedLocations();
		break;
		case GET_QUESTIONS:
			GetQuestions(true, false);
		break;
		case GET_REPORT:
			nArg1=nReportType;
			if(nReportType==0){
				GetDashFilters();
				for(int i=1;i<=MAX_REPORTS;i++){
					if((objServer.GetActiveClient().bSantanderDashboard) && (i == 3))continue;
					if((objServer.GetActiveClient().bSantanderDashboard) && (i == 5))continue;
					if(objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_percentage_and_qhse") && ((i == 5)))continue;
					if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") && ((i > 1)))continue;
					GetReport(i);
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
				if(objServer.GetActiveClient().nType == 7){
					GetReport(9000);
				}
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
	
}
