package com.dsi.q3check;

import android.app.Activity;
import android.os.AsyncTask;
import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.custom.CustomAuditField;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background request runner. The outcome is reported through m_bResult, m_strResult and
 * m_exLastException, and tag lookups also write their parsed result into objServer.tagInfo.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{
	private Activity	m_activity;
	ServerManager	objServer;
	public boolean	m_bResult				= false;
	private String	m_strResult				= "";
	private Exception	m_exLastException = null;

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
				// tagInfo is created early only when a location is available, so the coordinates
				// can be stored on it; otherwise it is created after the reply arrives.
				objServer.tagInfo = new NfcTagInfo();
				// Coordinates are sent as "latitude:longitude", for example 51.5 and -0.12 give
				// "51.5:-0.12".
				objServer.tagInfo.strGPS = "" + Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude();
				builder.addTextBody("Coordinates", objServer.tagInfo.strGPS);
			}// Location enabled?
			
			JSONObject json = DoHttpPostEx(CommonURLs.URL_GET_TAG_INFO, builder);
			// A null reply counts as failure: tagInfo is cleared and m_bResult stays false.
			if(json == null)
			{
				// an error has occurred!
				objServer.tagInfo = null;
				return;
			}// if(json == null)
			JSONObject dataJson = json.getJSONObject("Data");
			// create new Nfc Info
			if(objServer.tagInfo == null)
				objServer.tagInfo = new NfcTagInfo();
			objServer.tagInfo.strTagNumber = objServer.strTagID;
			// tag_exists is mandatory, so a reply without it throws and ends in the catch with
			// m_bResult false. A missing action_exists counts as true.
			objServer.tagInfo.bTagExists = dataJson.getInt("tag_exists") == 1 ? true : false;
			// tag have action
			if(dataJson.has("action_exists"))
				objServer.tagInfo.bTagHaveAction = dataJson.getInt("action_exists") == 1 ? true : false;
			else objServer.tagInfo.bTagHaveAction = true;
			// These early returns skip all further parsing and the action_backup copy at the end,
			// yet still report success.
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
			// A missing fix when GPS is required is reported as a message to show, not as a failed
			// request.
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
					// Each config entry has its own try, so one malformed entry is skipped without
					// failing the lookup.
					try
					{
						JSONObject jsonObj = jsonAr.getJSONObject(i);
						if(jsonObj.has("data") && !jsonObj.isNull("data"))
						{
							if(jsonObj.getString("data").compareTo("true") == 0 || jsonObj.getString("data").compareTo("true") == 0)
								objServer.tagInfo.mapTagConfig.put(jsonObj.getString("key"), "1");
							else objServer.tagInfo.mapTagConfig.put(jsonObj.getString("key"), jsonObj.getString("data"));
						}// data specified
						else
						{
							// A key with no data or null data is stored as "1", the same as a data
							// value of "true".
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
					// Every NFC field becomes a text field. A missing "K" or "V" throws outside
					// the inner try and fails the whole lookup.
					CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, jsonNFCFields.getJSONObject(nxt).getString("K"), null, false);
					caf.Value = jsonNFCFields.getJSONObject(nxt).getString("V");
					objServer.tagInfo.arTagCafs.add(caf);
				}// for
			}// if NFCFields
			
			// tag info
			if(dataJson.has("tag_info"))
			{
				JSONObject tagInfoJson = dataJson.getJSONObject("tag_info");
				// Absent or null numeric fields default to 0 and strings to "".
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
				// CustomerID, ObjectID and LocationID have no fallback, so when absent tagInfo
				// keeps whatever value it already holds.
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
						Integer cafCode = Integer.parseInt((String) areaCafsAr.getJSONObject(nArea).keys().next());
						// The value is looked up with the key rebuilt from the parsed integer, so
						// {"12":"3"} gives 12 -> 3. A key such as "07" would be looked up as "7"
						// and throw, as would any non-numeric key or value.
						Integer txtValue = Integer.parseInt(areaCafsAr.getJSONObject(nArea).getString("" + cafCode));
						objServer.tagInfo.mapAreaCafCodes.put(cafCode, txtValue);
					}// for
				}// if AreaCafs
			}// tag info
			
			// server time
			if(dataJson.has("Time"))
				objServer.tagInfo.strServerTime = dataJson.getString("Time");
			
			// A missing "action" throws and fails the lookup. An action matching no branch below
			// leaves tagInfo.action unset here.
			String strAction = dataJson.getString("action");
			if(dataJson.has("message") && !dataJson.isNull("message"))
				objServer.tagInfo.strToShow = dataJson.getString("message");
			else objServer.tagInfo.strToShow = "";
			if(strAction.compareTo("create_audit") == 0)
			{
				objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
				// customer_id and object_id are mandatory for this action and override the values
				// taken from tag_info.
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
				// Task controls form a flat list in depth-first order: each group box comes before
				// its nested entries, and the comment field is appended last.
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
						// ParseChilds swallows its own errors, so a bad nested entry silently
						// drops it and its later siblings while this loop continues.
						ParseChilds(childsAr);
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
				// A server message always takes precedence over the default text.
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
				// Any status other than "start", including an empty one, counts as an end. A
				// missing status throws.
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
						// Unlike the optional read above, action_result_id is mandatory on this
						// path.
						objServer.tagInfo.nResultID = dataJson.getInt("action_result_id");
						if(objServer.tagInfo.strToShow.length() == 0)
							objServer.tagInfo.strToShow = "Activity Finished!";
					}// else start query
				}// end
			}// REGISTER ACTION START END WITH QUERY
			// Reached only when the full reply was parsed, so action_backup reflects the final
			// action chosen.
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
	 * Recursive helper for nested task entries. Depth follows the JSON nesting. Nested group boxes
	 * also get bigger paddings, which top-level ones do not. Any exception ends this level without
	 * being reported.
	 */
	private void ParseChilds(JSONArray arChilds)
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
					objServer.tagInfo.arTaskControls.add(groupBox);
					ParseChilds(childsAr);
				}// if childs
				else
				{
					CustomAuditField checkBox = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, currChild.getString("text"), null, false);
					checkBox.SetID(currChild.getInt("child_id"));
					checkBox.SetParentID(currChild.getInt("parent_id"));
					checkBox.bBiggerMargins = true;
					objServer.tagInfo.arTaskControls.add(checkBox);
				}// checkbox
			}// for
		}// try
		catch(Exception e)
		{}// catch
	}// parse childs

	/**
	 * Best-effort error report. All exceptions are swallowed and no result fields change. User,
	 * customer and object ids are sent only when lastError is set.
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
				// A failed version lookup only omits the Version field.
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
	 * A null reply leaves m_bResult unchanged, so it stays false.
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
	 * Uploads one request per photo and stops at the first failure. Photos sent before that
	 * failure stay sent.
	 */
	private void SendBinImages()
	{
		for(int i = 0; i < Globals.activity.barAssist.arFilePhotImg.size(); i++)
		{
			try
			{
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// Every photo is tagged with the same static audit id.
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
}
