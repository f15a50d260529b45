/*
 * Holds one audited object's record and its audit configuration, and is serialised with the
 * session. LoadData parses the object JSON into the identity fields, the location and floor maps
 * and the risk-area map. It rebuilds the optional maps on every call, so a reload never keeps
 * stale locations or areas. FillCafs replaces the audit-level custom field list one entry at a
 * time. RemoveRiskAreaByID prunes an area from every target once the risk areas are loaded.
 * LoadData reports failure by returning false with strError and lastEx set, while FillCafs only
 * records lastEx and carries on.
 */
package com.dsi.q3check;

import android.view.View;

import com.dsi.q3check.DataModels.IntIntPair;
import com.dsi.q3check.DataModels.QuestionScoreInfo;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.QuestionScoreRule;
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
 * An audited object (site) of a customer with its locations, areas and question groups. LoadData
 * fills the plain fields from the object record; ServerComm.LoadAuditConfig fills mapAuditConfig
 * and what derives from it.
 */
public class ObjectInfo implements Serializable {

	/**
	 * Fixed version marker for serialisation; changing it makes previously stored instances fail
	 * to deserialise.
	 */
	private static final long serialVersionUID = 1L;

	/** Answer scales; ordinal() + 1 is the server's AnswerTypeID. */
	public static enum AnswerTypes {
		/**
		 * Order is part of the server contract: with ordinal() + 1 as the id, COLOR_BOX is 1 and
		 * SCALE_10 is 3, so inserting or reordering constants shifts every later id and new scales
		 * must go at the end.
		 */
		COLOR_BOX, SCALE_5, SCALE_10, SCALE_3, SCALE_4, SCALE_5_v2, SCALE_0_4, COLOR_BOX_CLASSIC, SCALE_6,
		COLOR_BOX_CLASSIC_REVERSED, TEXT_ANSWER, SCALE_15, SCALE_20, SCALE_1_3_5, SCALE_0_2, SCALE_0124,
		SCALE_YESNO, SCALE_FULLEMPTY, SCALE_0_10_noNA, SCALE_ABC, SCALE_YESNO_INVERTED, SCALE_10_6Red,
		SCALE_BELOW_EXPECTED, SCALE_4_v2, SCALE_CUSTOM, SCALE_CUSTOM_V2
	}

	/**
	 * Set only when LoadData fails; it keeps the message of the last failure until the next one.
	 */
	public String strError = "";
	/**
	 * Also set by FillCafs for each skipped entry, so it can hold an exception even after LoadData
	 * returned true.
	 */
	public Exception lastEx;

	// from the object record
	public int nId;
	public String strName = "";
	public String strCity = "";
	public int nType;
	public int nObjType;
	/**
	 * Stays at its previous value, COLOR_BOX for a new instance, when a record has no
	 * AnswerTypeID.
	 */
	public AnswerTypes eAnswerType = AnswerTypes.COLOR_BOX;
	/**
	 * Like eAnswerType, not reset when the key is absent, so a reload without it keeps the old
	 * value (0 for a new instance).
	 */
	public int nTypeNewCafs;
	/**
	 * Null when the record has no Locations or has it as JSON null; otherwise location id to name
	 * in the server's order.
	 */
	public LinkedHashMap<Integer, String> mapCustomLocation;
	/**
	 * Never null after LoadData: every loaded location gets an entry, an empty map when it has no
	 * Floors, and the whole map is empty without Locations.
	 */
	public Map<Integer, Map<Integer, String>> mapLocationFloors = new LinkedHashMap<Integer, Map<Integer, String>>();
	/**
	 * Keyed by TargetID, each inner map holding area id to name; null when the record has no
	 * RiskAreas.
	 */
	public TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas;

	// the questions, and the form of a new task
	public QuestionGroup[] arqGroups;
	/** The area fields that came with the questions loaded at log-in for offline use. */
	public ArrayList<CustomAuditField> arAreaCafs;
	public int nActiveGroups;
	public TaskInfo newTaskInfo;

	// from the audit config
	public Map<String, String> mapAuditConfig = new LinkedHashMap<String, String>();
	public ArrayList<CustomAuditField> arCafs = new ArrayList<CustomAuditField>();
	public boolean bQuestionsMultiLevel;
	public TwoWayHashmap<Integer, String> mapMultiTargets;
	public TwoWayHashmap<Integer, String> mapCustomAuditTypes;
	public LinkedHashMap<Integer, String> mapAdditionalAuditTypes;
	public Map<Integer, String> mapAuditTypesNames = new HashMap<Integer, String>();
	public TwoWayHashmap<String, String> mapLocationPests;
	public TwoWayHashmap<Integer, ArrayList<CustomAuditField>> mapPerfomedByCafs;
	public QuestionScoreRule objQuestionScoreRule;
	public int round_total_score;
	public int default_performed_by_option;
	public TwoWayHashmap<Integer, Integer> mapRequiredComments;
	public TwoWayHashmap<Integer, Integer> mapRequiredRemedial;
	public TwoWayHashmap<Integer, IntIntPair> mapRequiredPictures;
	public TwoWayHashmap<String, ArrayList<Object>> mapGroupScoresConfig;
	public TwoWayHashmap<String, Double> mapGroupScores;
	/**
	 * Transient because views cannot be serialised; after the session is restored this is null
	 * until set again.
	 */
	public transient TwoWayHashmap<String, View> mapGroupScoresViews;
	public ArrayList<QuestionScoreInfo> arQuestionScoresInfo = new ArrayList<QuestionScoreInfo>();
	public ArrayList<String> arAuditStaticText;
	public TwoWayHashmap<Integer, String> mapContinueAuditingOptions;
	public ArrayList<String> arRedSelect;
	public int nRedSelectRule;
	public ArrayList<String> arSignsLabels = new ArrayList<String>();
	public LinkedHashMap<Integer, Integer[]> mapOptionQuestionsNA;
	public LinkedHashMap<Integer, Integer> mapGroupsKPI;
	public LinkedHashMap<Integer, Boolean> mapRequiredAreas;
	public LinkedHashMap<Integer, Boolean> mapQuestionsHideScale;
	public LinkedHashMap<Integer, Integer[]> mapGroupsEnableRemove;
	public LinkedHashMap<Integer, Integer[]> map_custom_active_groups;
	public LinkedHashMap<Integer, Integer[]> map_custom_active_groups_floors;

	/**
	 * Reads an object record: {ID, Name, City, Type, ObjType, AnswerTypeID?, TypeNewCafs?,
	 * Locations?: [{ID, Name, Floors?: [{ID, Name}]}], RiskAreas?: [{TargetID, Areas: [{ID, Name}]}]}.
	 * The object's place (index) and its customer are not needed for that.
	 */
	public boolean LoadData(JSONObject jsonObject, int index, ClientInfo client) {
		// One try covers the whole parse, so the first missing required key aborts it with earlier
		// fields already overwritten: with City missing, nId and strName hold the new values while
		// the rest keep the old ones.
		try {
			nId = jsonObject.getInt("ID");
			strName = jsonObject.getString("Name");
			strCity = jsonObject.getString("City");
			nType = jsonObject.getInt("Type");
			nObjType = jsonObject.getInt("ObjType");
			// has() only tests presence, so an AnswerTypeID given as JSON null makes getInt throw
			// and the load returns false.
			if (jsonObject.has("AnswerTypeID"))
				eAnswerType = ServerComm.GetAnswerTypeByNumber(jsonObject.getInt("AnswerTypeID"));
			if (jsonObject.has("TypeNewCafs"))
				nTypeNewCafs = jsonObject.getInt("TypeNewCafs");

			// Cleared first so that a record without Locations does not leave the previous
			// object's locations behind.
			mapCustomLocation = null;
			mapLocationFloors = new LinkedHashMap<Integer, Map<Integer, String>>();
			// An absent key and an explicit null are both treated as no locations.
			if (jsonObject.has("Locations") && !jsonObject.isNull("Locations")) {
				mapCustomLocation = new LinkedHashMap<Integer, String>();
				JSONArray jsonLocations = jsonObject.getJSONArray("Locations");
				for (int i = 0; i < jsonLocations.length(); i++) {
					JSONObject jsonLocation = jsonLocations.getJSONObject(i);
					// Created for every location, so mapLocationFloors gets an entry even for a
					// location without floors.
					LinkedHashMap<Integer, String> mapFloors = new LinkedHashMap<Integer, String>();
					if (jsonLocation.has("Floors")) {
						JSONArray jsonFloors = jsonLocation.getJSONArray("Floors");
						for (int j = 0; j < jsonFloors.length(); j++)
							mapFloors.put(jsonFloors.getJSONObject(j).getInt("ID"), jsonFloors.getJSONObject(j).getString("Name"));
					}
					// A duplicate location id overwrites the earlier name and floors but keeps the
					// first entry's place in the LinkedHashMap order.
					mapCustomLocation.put(jsonLocation.getInt("ID"), jsonLocation.getString("Name"));
					mapLocationFloors.put(jsonLocation.getInt("ID"), mapFloors);
				}
			}

			// Reset for the same reason as the location maps.
			mapRiskAreas = null;
			if (jsonObject.has("RiskAreas") && !jsonObject.isNull("RiskAreas")) {
				mapRiskAreas = new TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>>();
				JSONArray jsonTargets = jsonObject.getJSONArray("RiskAreas");
				for (int i = 0; i < jsonTargets.length(); i++) {
					TwoWayHashmap<Integer, String> mapAreas = new TwoWayHashmap<Integer, String>();
					// Areas is required for every target; a target without it throws and fails the
					// whole load.
					JSONArray jsonAreas = jsonTargets.getJSONObject(i).getJSONArray("Areas");
					for (int j = 0; j < jsonAreas.length(); j++)
						mapAreas.put(jsonAreas.getJSONObject(j).getInt("ID"), jsonAreas.getJSONObject(j).getString("Name"));
					mapRiskAreas.put(jsonTargets.getJSONObject(i).getInt("TargetID"), mapAreas);
				}
			}
		} catch (JSONException e) {
			// The maps and fields set before the failing key keep their new values; only the
			// return value tells the caller the record was incomplete.
			strError = e.getMessage();
			lastEx = e;
			return false;
		}
		return true;
	}

	/** Replaces the audit-level custom fields with those of cafs; entries that fail are skipped. */
	public void FillCafs(JSONArray cafs) {
		// A new list replaces the old one even when every entry fails, and an empty array leaves
		// it empty.
		arCafs = new ArrayList<CustomAuditField>();
		for (int i = 0; i < cafs.length(); i++) {
			try {
				// The try sits inside the loop, so a malformed entry is skipped and the rest still
				// load; a null result is also dropped.
				CustomAuditField caf = CustomAuditField.CustomAuditFieldFromJson(cafs.getJSONObject(i));
				if (caf != null)
					arCafs.add(caf);
			} catch (JSONException e) {
				lastEx = e;
				e.printStackTrace();
			}
		}
	}

	/** Takes the area nAreaID out of every target's areas, so it is not offered for auditing. */
	public void RemoveRiskAreaByID(int nAreaID) {
		// Null when the object record had no RiskAreas, so there is nothing to prune.
		if (mapRiskAreas == null)
			return;
		// Every target is visited, so an area id listed under several targets is removed from
		// each.
		for (TwoWayHashmap<Integer, String> mapAreas : mapRiskAreas.values())
			mapAreas.remove(Integer.valueOf(nAreaID));
	}
}
