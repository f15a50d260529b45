package com.dsi.q3check;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.dsi.q3check.DataModels.SubSystem;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.TwoWayHashmap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters are strings, progress is reported as integers and no result is returned.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{
	private Activity 		m_activity;
	
	ServerManager 	objServer;
	HttpResponse	lastHttpResponse;
	
	class ReporData1
	{
		String strTitle;
		TwoWayHashmap<String,double[]> mapCAT;
		TwoWayHashmap<Integer,String> mapCustomAuditTypes;
		ArrayList<String> arXLabels = new ArrayList<String>();
		double[] selfAudits,jointAudits,clientAudits,ReWorkAudits,KPIAudits,faileddAudits,notCompletedAudits;
	}
	
	class ReporData2
	{		
		String strTitle; 
		ArrayList<String> arXLabels;
		ArrayList<String> arSeriesLabels;
		ArrayList<double[]> arYValues;
		public ReporData2()
		{
			arXLabels = new ArrayList<String>();		
			arYValues = new ArrayList<double[]>();
			arSeriesLabels = new ArrayList<String>();
		}
	}
	class BinsReportData 
	{
		
		String strTitle;
		ArrayList<String> arXLabels;
		double[] arXVaules;
	}
	
	
	class ReporData4
	{
		String[] arTexts;
		String strTitle;
		double[] arPercents;

	}
	class ReporData7
	{
		String strTitle;
		double[] arXVaules;
		ArrayList<String> arXLabels;
		
		public ReporData7()
		{
			arXLabels = new ArrayList<String>();
		}
	}
	private ReporData2 RepData6;
	private ArrayList<ReporData1> arRepData1;
	
	private void LoadClientConfig(JSONArray jaConfig,int index)
	{
		try 
		{
			if(Debug.isDebuggerConnected()){
				String tmp = "Customer Config (" + objServer.arClients[index].strName + "):" + jaConfig;
				// Splits the log text into 2000-character pieces, for example 4500 characters
				// gives 0-2000, 2000-4000 and 4000-4500; at an exact multiple of 2000 the last
				// piece is empty.
				for(int i=0;i<=tmp.length()/2000;i++)
					Log.d("COMMUNICATION", tmp.substring(i*2000, (i+1)*2000>tmp.length() ? tmp.length() : (i+1)*2000));
			}
			// Only mapClientConfig is reset per load; mapAuditTypesNames and
			// mapSame_tag_scan_sublocations keep entries from earlier loads.
			objServer.arClients[index].mapClientConfig = new TwoWayHashmap<String,String>();
			
			// Everything runs in one try, so one bad entry, such as a missing "key" or a "data" of
			// the wrong JSON type, stops the remaining entries while those already stored stay.
			for(int i=0;i<jaConfig.length();i++)
			{
				JSONObject joConfig = jaConfig.getJSONObject(i);
				// A missing, null or literal "true" data value is stored as "1", so callers can
				// test a flag by presence or by "1"; any other value is stored as its string form.
				if ( joConfig.has("data") && joConfig.isNull("data")==false && joConfig.getString("data").compareTo("true")!=0)
				{
					objServer.arClients[index].mapClientConfig.put(joConfig.getString("key"), joConfig.getString("data"));
				}
				else
				{
					objServer.arClients[index].mapClientConfig.put(joConfig.getString("key"), "1");					
				}
				if(joConfig.getString("key").compareTo("rename_audit_types")==0)
				{
					for(int j=0;j<joConfig.getJSONArray("data").length();j++)
					{
						// Server AuditType 2 goes to slot 4 and every other type goes to type+1 (0
						// to 1, 1 to 2), matching the slots the performed_by_*_label keys use
						// below.
						if(joConfig.getJSONArray("data").getJSONObject(j).getInt("AuditType")==2)
							objServer.arClients[index].mapAuditTypesNames.put(4,joConfig.getJSONArray("data").getJSONObject(j).getString("Name"));
						else
							objServer.arClients[index].mapAuditTypesNames.put(joConfig.getJSONArray("data").getJSONObject(j).getInt("AuditType")+1,joConfig.getJSONArray("data").getJSONObject(j).getString("Name"));
					}
				}else if(joConfig.getString("key").compareTo("signs_by_target")==0)
				{
					objServer.arClients[index].signs_by_target = new TwoWayHashmap<Integer, ArrayList<String>>();
					ArrayList<String> arSigns;
					JSONArray ablks = joConfig.getJSONArray("data");
					for(int j = 0; j<ablks.length(); j++)
					{
						int key = ablks.getJSONObject(j).getInt("MultiTargetID");
						arSigns = new ArrayList<String>();
						JSONArray arSignsJobj = ablks.getJSONObject(j).getJSONArray("Signs");
						for(int k = 0; k<arSignsJobj.length(); k++)
						{
							arSigns.add(arSignsJobj.getJSONObject(k).getString("Label"));
						}
						objServer.arClients[index].signs_by_target.put(key,arSigns);
					}
				}

			 	// Unlike Subdash and the other dashboard keys, which only need to be present, this
			 	// flag needs data to be exactly "true".
			 	if(joConfig.getString("key").compareTo("show_audits_on_create")==0 && joConfig.getString("data").compareTo("true")==0)
			 		objServer.arClients[index].bHaveSantanderFunctionallity = true;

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
			 			objServer.arClients[index].mapDailyAuditDate.put((Integer)jaSubLocations.getInt(k),"" + jaSubLocations.getInt(k));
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
			 	// This key and custom_performed_by_options both replace mapAdditionalAuditTypes,
			 	// so whichever comes later in the array wins; a non-numeric key makes parseInt
			 	// throw and stops the load.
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
			 		// Options are keyed by their position in the array, starting at 0.
			 		objServer.arClients[index].mapCleaningLevelFilter = new TwoWayHashmap<Integer,String>();
			 		JSONArray jaOptions = joConfig.getJSONObject("data").getJSONArray("Options");
			 		for(int j =0;j<jaOptions.length();j++)
					{
					 	objServer.arClients[index].mapCleaningLevelFilter.put(j, jaOptions.getJSONObject(j).getString("Label"));
					}
			 	}
			 	
			 	
			 	if(joConfig.getString("key").compareTo("questions_dash")==0)
		 		{
		 			objServer.arClients[index].bNetworkRailDashboard = true;
		 			JSONArray jaQuestionGroups = joConfig.getJSONArray("data");
		 			// The array is sized from the server list, so an empty list leaves a
		 			// zero-length filter rather than null.
		 			objServer.arClients[index].arGroupIdsDashFilter = new int[jaQuestionGroups.length()];
		 			for(int m = 0; m<jaQuestionGroups.length(); m++)
		 			{
		 				objServer.arClients[index].arGroupIdsDashFilter[m] = jaQuestionGroups.getInt(m);
		 			}
		 		}
			 	
			 	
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
	private void LoadSubSystems(JSONArray jaSubSystems)
	{
		try
		{
			// The list is replaced before parsing, so a failure part way leaves only the
			// subsystems read so far.
			Globals.arSubSystems = new ArrayList<SubSystem>();
			for(int i =0;i<jaSubSystems.length();i++)
			{
				JSONObject joSubSystem= jaSubSystems.getJSONObject(i);
				SubSystem sub = new SubSystem();
				sub.bIsWebView = joSubSystem.getBoolean("webview");
				sub.strName = joSubSystem.getString("name");
				sub.strTitle = joSubSystem.getString("title");
				sub.strURL = joSubSystem.getString("url");
				// Webview subsystems get every Set-Cookie header of lastHttpResponse, so it must
				// hold the response these subsystems came from.
				if(sub.bIsWebView)
				{	
					Header[] cooii = lastHttpResponse.getHeaders("Set-Cookie");
					for(int k =0;k<cooii.length;k++)
					{
						String xx = cooii[k].getValue();
						sub.arCookies.add(cooii[k].getValue());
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
	 * mapUserConfig is never recreated here, so entries merge into and overwrite those already
	 * present; the value is read from "V", not "data".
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
	
	private String ConvertResponseToString( InputStream ObjAnswer)
	{
		String strResponse = null;
		try
		{
			// ISO-8859-1 maps every byte to one character, so decoding never fails, but multi-byte
			// UTF-8 text comes out as separate characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(ObjAnswer, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // The first line is appended without a null check, so an empty stream yields the text
            // "null\n"; every line, including the last, ends with "\n".
            line = reader.readLine();
            sb.append(line + "\n");
            while ((line = reader.readLine()) != null)
            {
            	sb.append(line + "\n");
            }
    		
            // The stream is closed only when reading succeeds; on an exception the method returns
            // null.
            ObjAnswer.close();
            strResponse = sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		  if(Debug.isDebuggerConnected() && strResponse != null){
			for(int i=0;i<=strResponse.length()/2000;i++)
				Log.d("COMMUNICATION", strResponse.substring(i*2000, (i+1)*2000>strResponse.length() ? strResponse.length() : (i+1)*2000));
		  }
		return strResponse;
	}

	// Lays out gauges three per row; each full row becomes its own report and the rest continues recursively.
	private void AddGaugeReportGroup(int iStartKey)
	{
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
			// Only the first value of each series is shown as a gauge.
			llInnerHorizontal.addView(GetSeekArt((RepData6.arYValues.get(i))[0],RepData6.arXLabels.get(i)));
			j++;
			if(j==3)
			{
				// The weight sum equals the number of gauges in this row.
				llInnerHorizontal.setWeightSum(j);
				llInner.addView(llInnerHorizontal);
				llOuter.addView(GetChartHeader(RepData6.strTitle,false,0));
				llOuter.addView(llInner);
					
				// With an even count of bar reports the gauge report is inserted at that index,
				// otherwise appended; arReports must already hold at least arRepData1.size()
				// entries or the insert throws.
				if((arRepData1.size() % 2)==0)//Even
					objServer.arReports.add(arRepData1.size(), new CReport(llOuter,6000));
				else
					objServer.arReports.add(new CReport(llOuter,6000));
				// Each recursive call builds new layouts, because a full row's views now belong to
				// the report just added; for example 7 gauges give reports of 3, 3 and 1.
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
