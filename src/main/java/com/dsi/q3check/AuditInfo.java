/*
 * Holds one audit's ids, the form inputs, the image lists and the values shown in lists. LoadData
 * fills the list fields from one JSON entry. It reports a parse failure through strError, lastEx
 * and a false return instead of throwing. The audit form writes the note, signer and performed-by
 * values before sending.
 */
package com.dsi.q3check;

import com.dsi.q3check.DataModels.NfcTagInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audit: one of a list loaded from the server, or the one being made. Ids of the target,
 * area, location and floor are -1 while unset.
 */
public class AuditInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String strError = "";
	public Exception lastEx;

	public int nId;
	public int nObjectId;
	public int nMultitargetID = -1;
	public int nRiskAreaId = -1;
	public int nLocationsId = -1;
	public int nLocationsFloorId = -1;
	public int nActiveGroups;
	public int nPerformedWith;
	public String strNote = "";
	public String strSignedBy = "";
	public String strSelfSignedComment = "";
	public String strAccompaniedBy = "";
	/**
	 * This is null until a tag is added to the open audit form. MainActivity.AddTagToAudit creates
	 * it on first use and appends every later tag.
	 */
	public ArrayList<NfcTagInfo> arTagEquipment;
	/** A training audit (a tag's choice): its form starts with the training mark set. */
	public boolean bTraining;
	public ArrayList<String> arGroupScores;
	public ArrayList<String> arImageUrls = new ArrayList<String>();
	public ArrayList<String> arImageTypes = new ArrayList<String>();
	public ArrayList<Integer> arImageIndex = new ArrayList<Integer>();

	// shown in the audit lists
	public String strDate = "";
	/**
	 * A percentage, which MainActivity.FormatScore shows with a % sign.
	 */
	public double dbScore;

	/**
	 * Reads one audit of an audit list: {ID, ObjectID, RiskAreaID?, LocationID?, ActiveGroups?,
	 * Date?, Score?}.
	 * The list may be that of an object, of the failed audits (bFailed) or of a dashboard bar
	 * (bByBar); each entry has the same form.
	 */
	public boolean LoadData(JSONObject jsonAudit, int index, boolean bFailed, boolean bByBar) {
		try {
			// ID and ObjectID are required. getInt throws on a missing or non-numeric value, which
			// ends the read with false and keeps the fields already set.
			nId = jsonAudit.getInt("ID");
			nObjectId = jsonAudit.getInt("ObjectID");
			// Both has and isNull are checked, so a JSON null keeps the -1 default instead of
			// failing getInt.
			if (jsonAudit.has("RiskAreaID") && !jsonAudit.isNull("RiskAreaID"))
				nRiskAreaId = jsonAudit.getInt("RiskAreaID");
			if (jsonAudit.has("LocationID") && !jsonAudit.isNull("LocationID"))
				nLocationsId = jsonAudit.getInt("LocationID");
			// Only has is checked for the keys below. A present JSON null therefore fails the
			// read, and an absent key leaves the field as it was.
			if (jsonAudit.has("ActiveGroups"))
				nActiveGroups = jsonAudit.getInt("ActiveGroups");
			if (jsonAudit.has("Date"))
				strDate = jsonAudit.getString("Date");
			if (jsonAudit.has("Score"))
				dbScore = jsonAudit.getDouble("Score");
		} catch (JSONException e) {
			// The message and exception are kept so the caller can show or log them after a false
			// return.
			strError = e.getMessage();
			lastEx = e;
			return false;
		}
		return true;
	}
}
