package com.dsi.q3check;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.CustomTaskField;
import com.dsi.q3check.custom.CustomTaskGroupView;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.nio.charset.Charset;
import java.util.ArrayList;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background server requests. Each method reports its outcome through m_bResult, m_strResult and
 * m_exLastException instead of throwing.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>{
	public boolean m_bResult = false;
	private String m_strResult = "";
	private Exception m_exLastException = null;  
	private String m_strResultDebug = "";
	private Activity m_activity;
	ServerManager objServer;
	
	//Get NFC object tags
	private void GetAllNFCtags()
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("UserID", objServer.nUserId+"");			

			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_ALL_TAGS, builder);
			if(response == null) return;
			
			JSONArray arData = response.getJSONArray("Data");
			
	        // The map is replaced only when tags arrive, so an empty Data array keeps the previous
	        // map.
	        if(arData.length() > 0){
	        	objServer.mapNFCTags = new TwoWayHashmap<String, NfcTagInfo>();	        	
	        }
	        
	        // Any exception inside this loop ends the whole method, leaving the map holding only
	        // the tags before the failing one.
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	JSONObject objNFCTag = arData.getJSONObject(i);
	        	
	        	NfcTagInfo tagInfo = new NfcTagInfo();
	        	tagInfo.LoadTagInfo(objNFCTag);
	        	
	        	
	        	String strAction = objNFCTag.getString("Action");
	        	
	        	// A missing or null message becomes "", so the length checks below can fill in
	        	// default text.
	        	if(objNFCTag.has("message") && !objNFCTag.isNull("message")){
	        		tagInfo.strToShow = objNFCTag.getString("message");
	        	}
	        	else{
	        		tagInfo.strToShow = "";
	        	}
	        	
	        	if(strAction.compareTo("create_audit") == 0){
	        		tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        		// customer_id and object_id are required and getInt throws without them;
	        		// location_id below is optional.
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
	        				ParseChilds(arInternalChilds);
	        			}
	        			else{
	        				CustomAuditField tempField = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, objJSON.getString("text"), null, false);
	    					tempField.SetID(objJSON.getInt("child_id"));
	    					tempField.SetParentID(objJSON.getInt("parent_id"));
	    					tempField.bBiggerMargins = true;
	    					tagInfo.arTaskControls.add(tempField);
	        			}
	        		}
	        		// A free-text Comment field is always appended after all the task children and
	        		// gets no ID.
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
	        		
	        		// Any status other than "start" is handled as the end of the activity.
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
	        				// Integer.parseInt throws on a non-numeric config value, and the catch
	        				// then stops the remaining tags.
	        				tagInfo.nObjectID = Integer.parseInt(objServer.GetClientByID(tagInfo.nClientID).mapClientConfig.get("nfc_scan_audit_object_id"));
	        				tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        			}
	        			else{
	        				tagInfo.action = ServerManager.TagActions.END_ACTIVITY_START_QUERY;
	        				tagInfo.nResultID = objNFCTag.getInt("action_result_id");
	            			if(tagInfo.strToShow.length() == 0) tagInfo.strToShow = "Activity Finished!";
	        			}        			
	        		}
	        	}
	        		
	        	// Record the action as finally decided, including the START_AUDIT override in the
	        	// start/end-with-questions branch.
	        	tagInfo.action_backup = tagInfo.action;
	        	// Tags are keyed by strTagNumber.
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
		try
		{			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("UserID", objServer.nUserId+"");
							
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_CAFS, builder);
			if(response == null) return;
			
			JSONArray arData = response.getJSONObject("Data").getJSONArray("SublocationCafs");
			
			
	        // As with the tags, an empty SublocationCafs array keeps the previous map.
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
	            	CustomAuditField nextCAF = CustomAuditField.CustomAuditFieldFromJson(objCAF);
	            	arCAFs.add(nextCAF);
	            }
	            
	            // CAF lists are keyed by sublocation ID and keep the server's order.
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
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
			builder.addTextBody("UserID", objServer.nUserId + "");
			builder.addTextBody("LastUpdated", "" + objServer.GetActiveClient().strLastUpdated);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_OBJECTS , builder);
			
			if(response == null)return;

			// A response without Customer counts as success with nothing to load.
			if(!response.getJSONObject("Data").has("Customer")){
				m_bResult = true;
				return;
			}
			
			long lStartTime = System.currentTimeMillis();
			
			// Only the first entry of the Customer array is used.
			JSONObject objCustomer = response.getJSONObject("Data").getJSONArray("Customer").getJSONObject(0);
			JSONObject objCustomerInfo = objCustomer;
			
			if(!objServer.GetActiveClient().LoadData(objCustomerInfo, objServer.nActiveClientIndex))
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
			if(arData.length() > 0){
				objServer.GetActiveClient().arCities = new ArrayList<String>();
				// The first entry is a heading placeholder, so real cities start at index 1.
				objServer.GetActiveClient().arCities.add("--- " + m_activity.getString(R.string.City) + " ---");
				
			    // A same-length array is reused and its ObjectInfo entries are reloaded in place;
			    // a different length means new objects, so the remembered last client and object
			    // indexes are reset to -1.
			    if(objServer.GetActiveClient().arObjects == null || objServer.GetActiveClient().arObjects.length != arData.length()){
			    	objServer.nActiveClientIndexLast = -1;
				    objServer.nActiveObjectIndexLast = -1;
			        objServer.GetActiveClient().arObjects = new ObjectInfo[arData.length()];
			    }
			    
			    for(int i = 0; i < arData.length(); i++)
			    {
			        JSONObject objAuditLocation = arData.getJSONObject(i);
			        if(objServer.GetActiveClient().arObjects[i] == null)
			        {
			        	objServer.GetActiveClient().arObjects[i] = new ObjectInfo();
			        }
			        
			        if(!objServer.GetActiveClient().arObjects[i].LoadData(objAuditLocation, i, objServer.GetActiveClient())){
			            m_bResult = false;
		    			m_strResult = objServer.GetActiveClient().arObjects[i].strError;
		    			m_strResultDebug = "URL=" + CommonURLs.URL_GET_OBJECTS + "| " + m_strResult;
		    			m_exLastException = objServer.GetActiveClient().arObjects[i].lastEx;
		                return;
			        }
			        
			        // arAllCLientsCities collects cities across all clients without duplicates.
			        if(!objServer.arAllCLientsCities.contains(objServer.GetActiveClient().arObjects[i].strCity)){
			        	objServer.arAllCLientsCities.add(objServer.GetActiveClient().arObjects[i].strCity);
			        }
			            
					if (objAuditLocation.has("AuditConfig"))
						LoadAuditConfig(objAuditLocation.getJSONArray("AuditConfig"), i);
					
					// LoadAuditConfig has to run before this check, because the hide_object key it
					// tests comes from the object's audit config.
					if(!objServer.GetActiveClient().arCities.contains(objServer.GetActiveClient().arObjects[i].strCity)){
						if(!objServer.GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object"))
							objServer.GetActiveClient().arCities.add(objServer.GetActiveClient().arObjects[i].strCity);
					}
					
					//Offline mode, load questions for the object
					if(objServer.mapUserConfig.containsKey("offline_mode") && 
							objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode")){
                    	Globals.bOfflineMode = true;
                    	// The object is made active before GetQuestions so that the questions load
                    	// for object i. After the loop the last object stays active.
                    	objServer.SetActiveObject(i);
                    	GetQuestions(true, false);
                    }
                    else{
                    	Globals.bOfflineMode = false;
                    }        	
			    }
			}
			
			// The timestamp is stored only after every object has loaded, so an early return keeps
			// the old LastUpdated and the next request asks for the same data again.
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

		// This is reached only when no step above returned early.
		m_bResult = true;
	}
	
	//Get started (uncompleted) areas of the active object
	private void GetStartedAreas()
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Text parts get an explicit UTF-8 charset; without one, HttpMime text bodies use
			// ISO-8859-1.
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("UserID", objServer.nUserId + "", contentType);
			builder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_STARTED_AREAS, builder);
			// A null response returns before m_bResult is set to true.
			if(response == null) return;
			
			JSONArray arData = response.getJSONArray("Data");
			// The array is replaced even when Data is empty, leaving zero started areas.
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
			builder.addTextBody("LocationID", objServer.QRInfoLocationID + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_LOCATION_INFO, builder);
			if(response == null) return;
			
			JSONArray arData = response.getJSONObject("Data").getJSONArray("ViewData");
			objServer.arInfoCafs = new ArrayList<CustomAuditField>();
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	JSONObject jsonCAF = arData.getJSONObject(i);
	        	
	        	// Each key/value pair becomes a read-only-style text field titled by the key.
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
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("TaskID", objServer.arTasks.get(objServer.nSelectedTask).nId + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_TASK_BY_ID, builder);
			if(response == null) return;
			
			TaskInfo objTaskInfo = objServer.arTasks.get(objServer.nSelectedTask);
			// Groups is read before LoadData and is not changed by it.
			JSONArray arData = response.getJSONObject("Data").getJSONArray("Groups");
			objTaskInfo.LoadData(response.getJSONObject("Data"));
			
			objTaskInfo.arTaskCafs = new ArrayList<CustomTaskField>();
			objTaskInfo.arGroupViews = new ArrayList<CustomTaskGroupView>();
	        for(int i = 0; i < arData.length(); i++)
	        {
	        	JSONObject jsonGroup = arData.getJSONObject(i);
	        	CustomTaskGroupView newGroup = new CustomTaskGroupView(jsonGroup, i);
	        	objTaskInfo.arGroupViews.add(newGroup);
	        	JSONArray arFields = jsonGroup.getJSONArray("Fields");
	        	for(int j = 0; j < arFields.length(); j++){
	        		CustomTaskField nextField = CustomTaskField.CustomTaskFieldFromJson(arFields.getJSONObject(j));
	        		// Fields the factory returns as null are skipped.
	        		if(nextField != null){
	        			// nGroupID is the group's position in the Groups array, the same index
	        			// given to CustomTaskGroupView, not a server id.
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
	        
	        // This request must follow LoadData, which fills nClientID and nObjectID for the task.
	        JSONObject response2 = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_USERS, builder2);
			// On a null second response the task fields are already loaded, but m_bResult is not
			// set to true.
			if(response2 == null) return;
	        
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
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("UserID", objServer.nUserId + "", contentType);
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_TASKS, builder);
			if(response == null) return;
			
			// The list is replaced before parsing, so a parse error leaves a partial list.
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
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
			
			builder.addTextBody("CreatedBy", objServer.nUserId + "", contentType);
			builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
			builder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");

			// Each field is sent as its own part named by strValueName; a double dropdown adds a
			// second part for its second value.
			for(int i = 0; i < objServer.arCTFsToSend.size(); i++){			            	
				builder.addTextBody(objServer.arCTFsToSend.get(i).strValueName, objServer.arCTFsToSend.get(i).GetValue());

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
        	
        	// CustomFields is sent only when there are custom fields, as a JSON array of {"K":
        	// name, "V": value} objects.
        	if(newTaskInfo.arTaskCafs.size() > 0){
        		builder.addTextBody("CustomFields", arCustomFields.toString());
        	}
			
			JSONObject response = DoHttpPostEx(CommonURLs.URL_ADD_NEW_TASK, builder);
			if(response == null) return;
			
			// The server-assigned TaskID is written to the active task.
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
		// Images are cleared only after SendImages returns.
		objServer.GetActiveTask().ClearImages();
		
		m_bResult = true;
	}
	
}
