/*
 * Describes one customer and the settings that decide what the screens offer for it. MainActivity
 * reads these flags and maps to pick the form's fields: accompanied-by, copied-group notes,
 * targets and areas, the client audit type, signing and the training mark. The same flags and maps
 * choose the dashboard filters. LoadData parses only the customer record. The config-derived
 * fields stay at their defaults until they are filled separately. Parse errors come back as a
 * false return.
 */
package com.dsi.q3check;

import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.TwoWayHashmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer with its objects. LoadData fills the plain fields from the customer record;
 * ServerComm.LoadClientConfig fills mapClientConfig and what derives from it.
 */
public class ClientInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String strError = "";
	public Exception lastEx;

	public int nId;
	public String strName = "";
	public int nType;
	public String strLastUpdated = "";
	/**
	 * This is null until the customer's objects load. MainActivity.LoadTagCustomer checks it to
	 * decide whether to fetch them first.
	 */
	public ObjectInfo[] arObjects;
	/**
	 * MainActivity.ShowObjects skips entry 0 and pairs entry i with GetObjectsByCity(i - 1).
	 */
	public ArrayList<String> arCities = new ArrayList<String>();

	// from the customer record
	public boolean bHaveClientOption;
	public boolean bHaveCopiedGroups;
	public boolean bHaveAccompaniedBy;
	public boolean bHaveMultiTargets;
	/**
	 * Maps target id to name. It is null when the record has no targets, and each LoadData
	 * rebuilds it.
	 */
	public TwoWayHashmap<Integer, String> mapMultiTargets;

	// from the customer config
	public TwoWayHashmap<String, String> mapClientConfig = new TwoWayHashmap<String, String>();
	public boolean bCustomTags;
	public boolean bHaveSantanderFunctionallity;
	public boolean bSantanderDashboard;
	public boolean bLoydsDashboard;
	public boolean bNetworkRailDashboard;
	public boolean bParliamentDashboard;
	public int[] arGroupIdsDashFilter;
	public TwoWayHashmap<Integer, String> mapCustomAuditTypes;
	public LinkedHashMap<Integer, String> mapAdditionalAuditTypes;
	/**
	 * Maps an audit type bit (1, 2 or 4) to a custom name. The dashboard filter and the
	 * performed-by dropdown fall back to built-in strings for absent keys.
	 */
	public Map<Integer, String> mapAuditTypesNames = new HashMap<Integer, String>();
	public TwoWayHashmap<Integer, String> mapCleaningLevelFilter;
	public TwoWayHashmap<Integer, String> mapDailyAuditDate;
	public Map<String, String> mapSame_tag_scan_sublocations = new HashMap<String, String>();
	public TwoWayHashmap<String, ArrayList<CustomAuditField>> mapTagTypes = new TwoWayHashmap<String, ArrayList<CustomAuditField>>();
	public TwoWayHashmap<Integer, ArrayList<String>> signs_by_target;

	// score limits of the gauges (percent), from the average-per-location report
	public int nRedOver;
	public int nYellowOver;

	// the audit end date field of daily audits, set by the audit form
	public CustomAuditField cafDate;

	/**
	 * Reads a customer record: {ID, Name, Type, ClientOption?, CopiedGroups?, AccompaniedBy?
	 * (1 = on), MultiTargets?: [{ID, Name}]}. The customer's place in arClients (index) is not
	 * needed for that.
	 */
	public boolean LoadData(JSONObject jsonClient, int index) {
		try {
			nId = jsonClient.getInt("ID");
			strName = jsonClient.getString("Name");
			nType = jsonClient.getInt("Type");
			// An absent key gives false. A present value other than 1 also gives false, and a
			// non-numeric one throws and fails the whole read.
			bHaveClientOption = jsonClient.has("ClientOption") && jsonClient.getInt("ClientOption") == 1;
			bHaveCopiedGroups = jsonClient.has("CopiedGroups") && jsonClient.getInt("CopiedGroups") == 1;
			bHaveAccompaniedBy = jsonClient.has("AccompaniedBy") && jsonClient.getInt("AccompaniedBy") == 1;
			// MultiTargets: null counts as no targets, so mapMultiTargets stays null.
			bHaveMultiTargets = jsonClient.has("MultiTargets") && !jsonClient.isNull("MultiTargets");
			// Cleared first, so a reload of a record without targets drops the earlier map.
			mapMultiTargets = null;
			if (bHaveMultiTargets) {
				mapMultiTargets = new TwoWayHashmap<Integer, String>();
				JSONArray jsonTargets = jsonClient.getJSONArray("MultiTargets");
				for (int i = 0; i < jsonTargets.length(); i++)
					mapMultiTargets.put(jsonTargets.getJSONObject(i).getInt("ID"), jsonTargets.getJSONObject(i).getString("Name"));
			}
		} catch (JSONException e) {
			strError = e.getMessage();
			lastEx = e;
			return false;
		}
		return true;
	}
}
