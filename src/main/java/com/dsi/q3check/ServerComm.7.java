package com.dsi.q3check;

import URLS.URLS_2;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import com.dsi.q3check.DataModels.ParliamentV2DashData;
import com.dsi.q3check.DataModels.SantanderV3TableData;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.communication.Misc.MySSLSocketFactory;
import com.dsi.q3check.custom.DashboardFilter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void>
{
	HttpResponse lastHttpResponse;
	
	public boolean m_bResult = false;
	private String m_strResult = "";
	private Exception m_exLastException = null;
	private int m_nLastError = 0;
	private ReporData2 repQuestionAuditScore;
	private UniversalBarChartData surveyReport;
	private UniversalBarChartData SurveysReportCount;
	private UniversalBarChartData SurveysReportAvg;
	private BinsReportData RepBinsData;

	private String m_strResultDebug = "";
	
	ServerManager objServer;
	private Activity m_activity;

	class ReporData2
	{
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<String>();
		ArrayList<double[]> arYValues = new ArrayList<double[]>();
		ArrayList<String> arSeriesLabels = new ArrayList<String>();
	}

	class BinsReportData
	{
		ArrayList<String> arXLabels;
		double[] arXVaules;
		String strTitle;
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
		JSONArray j_data_count;
		JSONArray j_data_avg;
		SurveysReportCount = new UniversalBarChartData(18000);
		j_data_count = jo.getJSONArray("Count");
		SurveysReportCount.strTitle = "Customer Survey";
		SurveysReportCount.seriesTitle.add("Count");
		double[] DoubleArrayCount = new double[j_data_count.length()];
		for (int i = 0; i < j_data_count.length(); i++) {
			SurveysReportCount.arXLabels.add(Globals.GetMonthByNumber(((JSONObject)j_data_count.getJSONObject(i)).getInt("Month")));
			DoubleArrayCount[i]=((JSONObject)j_data_count.getJSONObject(i)).getInt("Count");
		}
		SurveysReportCount.arYValues.add(DoubleArrayCount);
		SurveysReportAvg = new UniversalBarChartData(18001);

		j_data_avg = jo.getJSONArray("Avg");

		SurveysReportAvg.strTitle = "Customer Survey - "+ "Average Results";
		SurveysReportAvg.seriesTitle.add("Average");
		double[] DoubleArrayAvg = new double[j_data_avg.length()];
		for (int i = 0; i < j_data_avg.length(); i++) {
			SurveysReportAvg.arXLabels.add(Globals.GetMonthByNumber(((JSONObject)j_data_avg.getJSONObject(i)).getInt("Month")));
			DoubleArrayAvg[i]=((JSONObject)j_data_avg.getJSONObject(i)).getInt("Avg");
		}
		SurveysReportAvg.arYValues.add(DoubleArrayAvg);	

	}






	private void ParseSurveysReport(JSONObject jo) throws JSONException  {
		JSONArray j_data_count;
		JSONArray j_data_avg;
		SurveysReportCount = new UniversalBarChartData(18000);
		j_data_count = jo.getJSONArray("Count");
		SurveysReportCount.strTitle = "Customer Survey";
		SurveysReportCount.seriesTitle.add("Count");
		double[] DoubleArrayCount = new double[j_data_count.length()];
		for (int i = 0; i < j_data_count.length(); i++) {
			SurveysReportCount.arXLabels.add(Globals.GetMonthByNumber(((JSONObject)j_data_count.getJSONObject(i)).getInt("Month")));
			DoubleArrayCount[i]=((JSONObject)j_data_count.getJSONObject(i)).getInt("Count");
		}
		SurveysReportCount.arYValues.add(DoubleArrayCount);
		SurveysReportAvg = new UniversalBarChartData(18001);

		j_data_avg = jo.getJSONArray("Avg");

		SurveysReportAvg.strTitle = "Customer Survey - "+ "Average Results";
		SurveysReportAvg.seriesTitle.add("Average");
		double[] DoubleArrayAvg = new double[j_data_avg.length()];
		for (int i = 0; i < j_data_avg.length(); i++) {
			SurveysReportAvg.arXLabels.add(Globals.GetMonthByNumber(((JSONObject)j_data_avg.getJSONObject(i)).getInt("Month")));
			DoubleArrayAvg[i]=((JSONObject)j_data_avg.getJSONObject(i)).getInt("Avg");
		}
		SurveysReportAvg.arYValues.add(DoubleArrayAvg);	

	}	

	private void ParseCleaningLevelAvarageReport(JSONObject jo) throws JSONException 
	{
		objServer.dbCleaningLevelScore = jo.getDouble("Data");
	}

	private void ParseParliamentV2Reports(JSONObject jo) throws JSONException 
	{
		objServer.objParliamentV2DashData = new ParliamentV2DashData(jo);
	}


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

	private void ParseSantanderV3Reports(JSONObject jo) throws JSONException
	{
		//init dashboard tables
		objServer.objSantanderV3TableData = new SantanderV3TableData( (JSONArray)jo.getJSONArray("AvarageTable") );
		JSONArray arChartData;
		//create charts
		objServer.arSantanderV3ReportsData = new ArrayList<UniversalBarChartData>();


		//-----------	AVERAGE -----------//
		//Chart 1 
		UniversalBarChartData objChart2 = new UniversalBarChartData(172000);
		objChart2.strTitle = "Average Scores per question group";
		@SuppressWarnings("unchecked")
		ArrayList<String> arEs = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart2.arXLabels = arEs;
		objChart2.arYValues.add( objServer.objSantanderV3TableData.arManagement );
		objChart2.arYValues.add( objServer.objSantanderV3TableData.arInternal );
		objChart2.arYValues.add( objServer.objSantanderV3TableData.arExternal );
		objChart2.seriesTitle.add("External Average");
		objChart2.seriesTitle.add("Internal Average");
		objChart2.seriesTitle.add("Management Average");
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
			for(int i = 0; i < arReportsData.length(); i++)
			{
				//create new chart data for every location
				UniversalBarChartData obj = new UniversalBarChartData(174000);
				obj.strTitle = "Regional Individual Questions";
				@SuppressWarnings("unchecked")
				ArrayList<String> arEss = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
				obj.arXLabels = arEss;

				//add series - each region
				arRegionData = ((JSONObject)arReportsData.getJSONObject(i)).getJSONArray("Data");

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
		ArrayList<String> arE = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart4.arXLabels = arE;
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
		ArrayList<String> arEz = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart5.arXLabels = arEz;
		double DoubleArrayMonth[];
		
		//create a series per month - each series has a value for each label
		for(int nMonth = 0; nMonth < objServer.objSantanderV3TableData.arMonths.get(0).length; nMonth++)
		{
			DoubleArrayMonth = new double[objServer.objSantanderV3TableData.arJointAuditComp.size()];
			
			for(int i = 0; i < objServer.objSantanderV3TableData.arJointAuditComp.size(); i++)
			{ 
				DoubleArrayMonth[i] = objServer.objSantanderV3TableData.arJointAuditComp.get(i)[nMonth];  
			}
			objChart5.arYValues.add(DoubleArrayMonth);  
			objChart5.seriesTitle.add(Globals.GetMonthByNumber(objServer.objSantanderV3TableData.arMonths.get(0)[nMonth]) + " Joint Audit Completion %");
		}
		objServer.arSantanderV3ReportsData.add(objChart5);



		UniversalBarChartData objChart6 = new UniversalBarChartData(177000);
		objChart6.strTitle = "Number of sites consecutive fails";
		@SuppressWarnings("unchecked")
		ArrayList<String> arEb = (ArrayList<String>)objServer.objSantanderV3TableData.arLabels.clone();
		objChart6.arXLabels = arEb;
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


	private void ParseBinsReport(JSONArray jaBinsReport) throws JSONException
	{
		RepBinsData = new BinsReportData ();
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
		long l_start = System.currentTimeMillis();

		//clear error
		m_nLastError = 0;
		try
		{
			//create post
			int nTimeOut = 360; //6 MINUTES TIMEOUT

			HttpClient httpclient = MySSLSocketFactory.getHttpClient(nTimeOut);

			HttpPost httppost = new HttpPost(URLS_2.SERVER_URL + str_url);

			//Q3Check Cordant: forgotten password requests go to the backup server
			if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant
					&& (str_url.compareTo(CommonURLs.URL_FORGOTTEN_PASS_1) == 0
					|| str_url.compareTo(CommonURLs.URL_FORGOTTEN_PASS_2) == 0))
			{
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
				strPrint = "{" + strPrint.substring(0, strPrint.length() - 1) + "}";

				Log.d("COMMUNICATION SEND", httppost.getURI().toString() + " ---- " + strPrint);
			}


			//execute post
			HttpResponse response = httpclient.execute(httppost);
			lastHttpResponse = response;

			//get and parse response
			InputStream is = response.getEntity().getContent();
			String str_response = ConvertResponseToString(is);



			//check if valid JSON
			if(isJSONValid(str_response) == false)
			{
				//server error
				m_bResult = false;
				
				//create error msg for Error Report
				m_strResultDebug = "URL=" + str_url+ "|SRV ERROR| " + m_strResult;
				try
				{
					//get error message
					int nStartOfDex = str_response.indexOf("id=\"plain-exception");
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

}
