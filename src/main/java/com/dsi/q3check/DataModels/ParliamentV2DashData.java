/*
 * Parses the comments dashboard reply: the non-conformance rows go into five arrays indexed the
 * same way, and there are two charts. Every key is required, so a missing one throws from the
 * constructor.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments dashboard (report 180000): the table of non-conformances, one row per arLabels
 * entry with the parallel columns arAuditNumber..arComment, and its two charts.
 */
public class ParliamentV2DashData implements Serializable {

	private static final long serialVersionUID = 1L;

	public ArrayList<String> arLabels = new ArrayList<String>();
	public String[] arAuditNumber, arAuditDate, arSite, arQuestion, arComment;
	public UniversalBarChartData nonConfirmancesData;
	public UniversalBarChartData AverageScoresData;

	/**
	 * data = {NonConformances: [{AuditNumber, AuditDate, Site, Question, Comment}],
	 * NonConformancesChart: chart, AverageScoresChart: chart}, each chart as UniversalBarChartData
	 * reads it.
	 */
	public ParliamentV2DashData(JSONObject data) throws JSONException {
		JSONArray jsonRows = data.getJSONArray("NonConformances");
		// The arrays are sized before the loop. An empty list gives zero-length arrays, and every
		// index below nRows is filled unless the constructor throws.
		int nRows = jsonRows.length();
		arAuditNumber = new String[nRows];
		arAuditDate = new String[nRows];
		arSite = new String[nRows];
		arQuestion = new String[nRows];
		arComment = new String[nRows];
		for (int i = 0; i < nRows; i++) {
			JSONObject jsonRow = jsonRows.getJSONObject(i);
			arAuditNumber[i] = jsonRow.getString("AuditNumber");
			arAuditDate[i] = jsonRow.getString("AuditDate");
			arSite[i] = jsonRow.getString("Site");
			arQuestion[i] = jsonRow.getString("Question");
			arComment[i] = jsonRow.getString("Comment");
			// Each row's label is its audit number, so arLabels.get(i) belongs to index i of every
			// array.
			arLabels.add(arAuditNumber[i]);
		}
		// The two charts are read under their own report codes, 182000 and 183000, which keeps
		// them apart from each other and from the table.
		nonConfirmancesData = new UniversalBarChartData(182000, data.getJSONObject("NonConformancesChart"));
		AverageScoresData = new UniversalBarChartData(183000, data.getJSONObject("AverageScoresChart"));
	}
}
