/*
 * Carries one scanned tag through its flow. GET_TAG_INFO or the offline list (LoadTagInfo) fills
 * the tag and placement fields, and MainActivity.OnTagInfo switches on action. The chosen flow
 * then writes the user's input (arTagCafs, arAnswers, calTagScanTime) back before a send.
 * action_backup is the action used when the server did not answer. It is also what marks a
 * training start after action has been changed.
 */
package com.dsi.q3check.DataModels;

import com.dsi.q3check.ServerManager;
import com.dsi.q3check.custom.CustomAuditField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An NFC tag: what the server knows of it, the action its scan leads to, and what the user enters
 * for that action (task list checks, tag fields, answers). Unset location and sublocation ids
 * are -1, other unset ids 0 (as GET_TAG_INFO stores them).
 */
public class NfcTagInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// the tag
	public String strTagNumber = "";
	public int nTagID;
	public String strLabel = "";
	public String strNotes = "";
	public String strFleetNumber = "";
	public String strRegistrationNumber = "";
	public String strVehicleDescription = "";
	public String strAddress = "";
	public boolean bTagExists;
	public boolean bTagHaveAction;
	public boolean bGPSRequired;
	public String strGPS = "";
	public String strServerTime = "";
	public Calendar calTagScanTime;
	public HashMap<String, String> mapTagConfig = new HashMap<String, String>();
	/**
	 * Maps area field id to the code the tag was registered with. A tag-started audit presets
	 * those fields from it.
	 */
	public HashMap<Integer, Integer> mapAreaCafCodes;

	// where it is
	public int nClientID;
	public int nObjectID;
	public int nLocationID = -1;
	public int nSubLocationID = -1;
	public int nMultitargetID;
	public int nRiskAreaID;

	// what its scan does
	public ServerManager.TagActions action;
	/**
	 * OnTagInfo copies it into action for a tag from the offline list. OnTagObjects checks it for
	 * TRAINING_OR_VISIT after action was set to START_AUDIT.
	 */
	public ServerManager.TagActions action_backup;
	public String strToShow = "";
	public int action_result_id;
	public int nResultID;
	public int nAuditTaskID;
	public String strTaskListName = "";
	public int nTaskListID;
	public ArrayList<CustomAuditField> arTaskControls = new ArrayList<CustomAuditField>();
	/**
	 * transient, so it is not serialized. A deserialized copy has it null, because field
	 * initialisers do not run then, and it must be rebuilt before use.
	 */
	public transient JSONArray arAnswers = new JSONArray();

	// registration of a new tag
	public String strCustomerID = "";
	public String strObjectID = "";
	public String strTagType = "";
	public ArrayList<CustomAuditField> arTagCafs = new ArrayList<CustomAuditField>();
	public ArrayList<CustomAuditField> arTagCafsIndividual = new ArrayList<CustomAuditField>();

	/**
	 * Reads a tag of the offline tag list: {TagNumber, NFCTagID, CustomerID, ObjectID?, LocationID?,
	 * SublocationID?} (where it is placed; a sublocation's fields are those a CAF scan fills).
	 */
	public void LoadTagInfo(JSONObject jsonTag) throws JSONException {
		// TagNumber, NFCTagID and CustomerID are required; a missing one throws to the caller.
		strTagNumber = jsonTag.getString("TagNumber");
		nTagID = jsonTag.getInt("NFCTagID");
		nClientID = jsonTag.getInt("CustomerID");
		// optInt turns a missing ObjectID into 0 and missing location ids into -1, which match the
		// fields' unset values.
		nObjectID = jsonTag.optInt("ObjectID");
		nLocationID = jsonTag.optInt("LocationID", -1);
		nSubLocationID = jsonTag.optInt("SublocationID", -1);
	}
}
