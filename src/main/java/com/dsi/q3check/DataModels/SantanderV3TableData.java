/*
 * Parses the table reply row by row into parallel per-label arrays; index i of every array and
 * list belongs to arLabels.get(i). Each row's JointAuditCompletion becomes two arrays of equal
 * length, added at the same list index. Every key is required, so one missing key throws out of
 * the constructor and no table is built.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Subdash average table (report 170000): one entry per label (region) in every array, and per
 * label the joint audit completion of each month in arMonths.
 */
public class SantanderV3TableData implements Serializable {

	private static final long serialVersionUID = 1L;

	public ArrayList<String> arLabels = new ArrayList<String>();
	public double[] arAuditScores, arManagement, arInternal, arExternal;
	public double[] FailedSitesWeekly, FailedSitesWeekly48, FailedSitesWeeklySignage;
	public double[] ConsFailes;
	public ArrayList<int[]> arMonths = new ArrayList<int[]>();
	public ArrayList<double[]> arJointAuditComp = new ArrayList<double[]>();

	/**
	 * avarageTable = [{Name, AuditScore, Management, Internal, External, FailedSitesWeekly,
	 * FailedSitesWeekly48, FailedSitesWeeklySignage, ConsecutiveFails,
	 * JointAuditCompletion: [{Month, Value}]}].
	 */
	public SantanderV3TableData(JSONArray avarageTable) throws JSONException {
		// n fixes every array's length up front, so an empty table gives zero-length arrays.
		int n = avarageTable.length();
		arAuditScores = new double[n];
		arManagement = new double[n];
		arInternal = new double[n];
		arExternal = new double[n];
		FailedSitesWeekly = new double[n];
		FailedSitesWeekly48 = new double[n];
		FailedSitesWeeklySignage = new double[n];
		ConsFailes = new double[n];
		for (int i = 0; i < n; i++) {
			JSONObject jsonRow = avarageTable.getJSONObject(i);
			arLabels.add(jsonRow.getString("Name"));
			arAuditScores[i] = jsonRow.getDouble("AuditScore");
			arManagement[i] = jsonRow.getDouble("Management");
			arInternal[i] = jsonRow.getDouble("Internal");
			arExternal[i] = jsonRow.getDouble("External");
			FailedSitesWeekly[i] = jsonRow.getDouble("FailedSitesWeekly");
			FailedSitesWeekly48[i] = jsonRow.getDouble("FailedSitesWeekly48");
			FailedSitesWeeklySignage[i] = jsonRow.getDouble("FailedSitesWeeklySignage");
			ConsFailes[i] = jsonRow.getDouble("ConsecutiveFails");
			JSONArray jsonMonths = jsonRow.getJSONArray("JointAuditCompletion");
			// The month and value arrays share length and order: arMonths.get(i)[j] is the month
			// of arJointAuditComp.get(i)[j]. Rows may carry different numbers of months.
			int[] arMonth = new int[jsonMonths.length()];
			double[] arValues = new double[jsonMonths.length()];
			for (int j = 0; j < jsonMonths.length(); j++) {
				arMonth[j] = jsonMonths.getJSONObject(j).getInt("Month");
				arValues[j] = jsonMonths.getJSONObject(j).getDouble("Value");
			}
			arMonths.add(arMonth);
			arJointAuditComp.add(arValues);
		}
	}
}
