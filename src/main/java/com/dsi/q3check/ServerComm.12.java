package com.dsi.q3check;
import android.app.ActivityManager;
import android.graphics.Color;
import android.os.AsyncTask;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * m_bResult stays false until GetQuestions completes every request. Errors are kept in
 * m_strResult, m_nLastError and m_exLastException.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{
	// Public members
	public boolean m_bResult = false;
	
	// Private members
	private String m_strResult = "";
	private Exception m_exLastException = null;
    private int m_nLastError = 0;
    
	ServerManager objServer;
	
	// Get all question groups and their questions for the active object or audit
    private void GetQuestions(boolean bObjectQuestions, boolean bAddArea)
    {	
		try 
		{	
	    	String strUrlGroups = "";
	    	
	    	if(bObjectQuestions)
	    		strUrlGroups = CommonURLs.URL_GET_GROUPS;
	    	else
	    		strUrlGroups = CommonURLs.URL_GET_GROUPS_FOR_AUDIT;
	    	
			MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
			
			// A failure gathering memory stats is only logged, and the request goes out without
			// Android_Meta.
			try
			{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService(Globals.activity.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// This is long division before the widening to double, so 1,572,864 bytes gives
				// 1.0, not 1.5.
				double availableMegs = mi.availMem / 1048576L;
				
				final Runtime runtime = Runtime.getRuntime();
				final long usedMem = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
				// Heap headroom is the max heap minus what is in use. With a 256 MB max and 200 MB
				// used this gives 56, which is under 64, so the metadata is sent.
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
			
			// If both this condition and the location condition below hold, two ChildID parts are
			// sent, the risk area one first.
			if(objServer.GetActiveObject().bQuestionsMultiLevel && bObjectQuestions && objServer.GetActiveClient().bHaveMultiTargets
					&& objServer.GetActiveAudit(bObjectQuestions).nRiskAreaId > -1)
				reqEntity.addTextBody("ChildID", "" + objServer.GetActiveAudit(bObjectQuestions).nRiskAreaId);
			
			if(objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") && bObjectQuestions
					&& objServer.GetActiveAudit(bObjectQuestions).nLocationsId > -1)
				reqEntity.addTextBody("ChildID", "" + objServer.GetActiveAudit(bObjectQuestions).nLocationsId);
			
			reqEntity.addTextBody("UserID", "" + objServer.nUserId);
			
			// Send the post data
			JSONObject jData = DoHttpPostEx(strUrlGroups, reqEntity);
			
			// A null response returns without touching m_bResult or m_strResult.
			if(jData == null)
				return;
		
		    JSONArray jArray = jData.getJSONArray("Data");
		    
		    if(jData.has("LocationsToShow"))
		    {
			    JSONArray jLocationIdArray = jData.getJSONArray("LocationsToShow");
			    
			    objServer.arLocationIDsToShow = new ArrayList<>();
			    
			    // An empty location list is an error (code 2). It returns before any groups are
			    // built, leaving arLocationIDsToShow as an empty list.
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
		    	objServer.arAreaCafs = new ArrayList<>();
		    }
		    
		    int nCurrentGroup;
		    int nFirstQuestionGroup;
		    
		    // When adding an area, append the received groups to the existing ones
		    if(bAddArea && objServer.GetActiveObject().arqGroups != null && (objServer.GetActiveObject().mapCustomLocation == null
		    		|| !objServer.GetActiveObject().bQuestionsMultiLevel))
		    {
		    	// When adding an area, existing groups are kept and the array grows by the number
		    	// received. With 3 existing groups and 2 received, the length becomes 5 and slots
		    	// 3 and 4 are filled from JSON items 0 and 1. nAddedAreaStartGroup and
		    	// nFirstQuestionGroup both become 3.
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

		    // The JSON index runs separately from nCurrentGroup, because in append mode
		    // nCurrentGroup starts at the old array length.
		    int nJsonIndex = 0;
		    
		    for(; nCurrentGroup < objServer.GetActiveObject().arqGroups.length; nCurrentGroup++)
		    {
		    	JSONObject jGroup = jArray.getJSONObject(nJsonIndex);
		    	nJsonIndex++;
		    
		    	objServer.GetActiveObject().arqGroups[nCurrentGroup] = new QuestionGroup();
		    
			    objServer.GetActiveObject().arqGroups[nCurrentGroup].strName = jGroup.getString("Name");
		    	
			    // Audit groups carry their id in QuestionGroupID, object groups in ID.
			    if(!bObjectQuestions)
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].nId = jGroup.getInt("QuestionGroupID");
			    else
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].nId = jGroup.getInt("ID");
			    
			    if(jGroup.has("Weight") && !jGroup.isNull("Weight"))
			    	objServer.GetActiveObject().arqGroups[nCurrentGroup].groupIntensity = (float) jGroup.getDouble("Weight");
			    
			    // Multi-level object groups take their area from the active audit: the risk area
			    // with multiple targets, otherwise the location. Audit groups read ChildID from
			    // the JSON.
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
			    
			    // With copied groups, every group starts inactive except the first, which is set
			    // active after the loop.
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
		    		// Groups from the audit's active count onward lose their old active flag. A
		    		// failure here is only logged and does not abort the load.
		    		for(int nActiveGroups = objServer.GetActiveAudit(false).nActiveGroups; nActiveGroups < objServer.GetActiveObject().arqGroups.length; nActiveGroups++)
		    			objServer.GetActiveObject().arqGroups[nActiveGroups].bIsActiveOld = false;
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }

		    // Questions are fetched only from nFirstQuestionGroup on, so appended groups keep the
		    // questions they already had.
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
		    	
		    	// As above, a multi-level object with location choice sends two ChildID parts.
		    	if(objServer.GetActiveObject().bQuestionsMultiLevel)
		    		reqEntity2.addTextBody("ChildID", "" + objServer.GetActiveObject().arqGroups[nQuestionGroup].nGroupAreaId);

		    	if(objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") && bObjectQuestions)
		        	reqEntity2.addTextBody("ChildID", "" + objServer.GetActiveAudit(bObjectQuestions).nLocationsId);
		    	
		    	// Receive the questions
		    	JSONObject jData2 = DoHttpPostEx(strUrlQuestions, reqEntity2);
		    	
		    	// A missing response here stops the loop. Earlier groups keep their questions,
		    	// later ones keep a null arQuestion, and m_bResult is not set to true.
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
					    		
					// The numeric type is the 1-based enum position, so the first constant gives
					// 1. Reordering AnswerTypes changes every stored number.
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
							
					// Text questions get neither answers nor a max intensity. A non-text question
					// without Intensities must carry MaxIntensity, or the JSON read throws and the
					// load fails.
					if(jQuestion.has("Intensities") == false || objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].IsTextQuestion())
					{					    	
						if(!objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].IsTextQuestion())
				    		objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity = (float) jQuestion.getDouble("MaxIntensity");
					}
					else
					{
						JSONArray jIntenstiesArray = jQuestion.getJSONArray("Intensities");
					    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arAnswers = new ArrayList<>();
					    // maxIntensity starts at 0 and keeps the largest non-N/A value. With
					    // values 0, 2 and 5, plus an N/A code valued 9, it ends as 5.
					    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity = 0.0f;
					    		
					    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities = new float[jIntenstiesArray.length()];
					    		
					    // Cycle all intensities
						for(int j = 0; j < jIntenstiesArray.length(); j++)
						{
							JSONObject jCurrentObject = jIntenstiesArray.getJSONObject(j);
							    					
							int nCode = jCurrentObject.getInt("Code");
							// Intensity codes are 1-based: code 1 fills index 0, so codes 1..5
							// fill indexes 0..4. A code of 0, or one above the array length,
							// throws and the outer catch fails the whole load.
							objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities[nCode - 1] = (float) jCurrentObject.getDouble("Value"); 
									    							    					
    						//NA answer should not affect max intensity
    						if(objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].GetNAAnswerNumber(objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion) != nCode &&
    						    		objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity < objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities[nCode - 1])
    						{
    							objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].maxIntensity = objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arIntensities[nCode - 1];
						    }    		
						    		   	
							// if there is a non-null label for the intesity create an answer
							if(!jCurrentObject.isNull("label"))
							{
								AnswerInfo newAnswer = new AnswerInfo();
								newAnswer.Intensity = (float) jCurrentObject.getDouble("Value");
							    	
								if(!jCurrentObject.isNull("label"))
									newAnswer.strText = jCurrentObject.getString("label");
							     
							    if(!jCurrentObject.isNull("Color"))
							    	if(jCurrentObject.getString("Color").length() > 1)
							    		newAnswer.Color =  Integer.parseInt(jCurrentObject.getString("Color").substring(1), 16);
							    			    	
							    objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].arAnswers.add(newAnswer);
							}
						}    		
						
						//Set visual representation answers if answer type V2
						if(objServer.GetActiveObject().arqGroups[nQuestionGroup].arQuestion[i].eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2)
						{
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
			// Any exception, including a missing JSON key, marks the load failed with its message
			// and skips the follow-up call below.
			e.printStackTrace();
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}
	
		// Reached only when every response was present and parsed.
		m_bResult = true;
		    
		if(bObjectQuestions && objServer.GetActiveClient().bHaveSantanderFunctionallity)
			SantanderLastMonthsAuditInfo();
    }
    
    private void GetROMSFilter()
    {
    	try
		{ 
   	    	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
   	    	reqEntity.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
   	    	
		    JSONObject jData = DoHttpPostEx(CommonURLs.URL_GET_ROMS_FILTER, reqEntity);
		    
		    // A null response returns with mapROMsFilter left as it was.
		    if(jData == null)
		    	return;
		    
		    objServer.mapROMsFilter = new TwoWayHashmap<>();
		    // Key 0 holds the placeholder entry, which is added before the users.
		    objServer.mapROMsFilter.put(0, "--- ROMs ---");
		    
		    JSONArray jArray = jData.getJSONArray("Data");
		    
		    for(int i=0; i<jArray.length(); i++)
		    	objServer.mapROMsFilter.put(Integer.parseInt(jArray.getJSONObject(i).getString("UserID")), jArray.getJSONObject(i).getString("User"));
		    
		    if(objServer.mapROMsFilter != null)
		    {
		    	DashboardFilter auditorFilter = new DashboardFilter(objServer, "auditorFilter", "", false, 0);
		    	auditorFilter.SetValues(objServer.mapROMsFilter);
		    	auditorFilter.isStringValueType = false;
		    	
		    	// Choosing an auditor resets these dependent filters.
		    	auditorFilter.arFiltersToReset.add("ObjectType");
		    	auditorFilter.arFiltersToReset.add("Region");
		    	auditorFilter.arFiltersToReset.add("auditorLocationFilter");
		    	
		    	objServer.filters.add(auditorFilter);
		    }
		}
	    catch(Exception e)
	    {
	    	// On any failure the map is null again, so the first branch in GetDashFilters fetches
	    	// again on its next call.
	    	objServer.mapROMsFilter = null;
	    }
    }
    
    private void GetDashFilters()
    {
		// The report filter map is created only on the first dashboard pass.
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
				GetLocationsByROM();
			}
		}
		else if(objServer.GetActiveClient().bLoydsDashboard)
		{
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
		    	
		    	// put replaces any filter list already stored under this key.
		    	objServer.mapReportFilters.put(17000, alFilters);
		    }
	    }
		
		if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results") && objServer.bInitDashboard)
	    {
	    	GetSurveys();
	    }
		
		if (objServer.bInitDashboard) {GetDatePeriods();};
		
		// Cleared last, so the one-time fetches above run only on the first call after
		// bInitDashboard is set.
		objServer.bInitDashboard = false;
    }

}
