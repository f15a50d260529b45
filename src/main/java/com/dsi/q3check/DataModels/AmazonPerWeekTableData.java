/*
 * Parses one table report into three lists. arRowLabels.get(i) heads arValues.get(i), and each
 * row's values line up with arColumnLabels by position. A missing key throws JSONException out of
 * the constructor, so no partly built table is ever returned.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "average scores per week" table (report 21000): a header of column labels and one row of
 * values per row label.
 */
public class AmazonPerWeekTableData implements Serializable {

	private static final long serialVersionUID = 1L;

	public ArrayList<String> arColumnLabels = new ArrayList<String>();
	public ArrayList<String> arRowLabels = new ArrayList<String>();
	public ArrayList<ArrayList<String>> arValues = new ArrayList<ArrayList<String>>();

	/** data = {Columns: [label], Rows: [{Name, Values: [value]}]}. */
	public AmazonPerWeekTableData(JSONObject data) throws JSONException {
		JSONArray jsonColumns = data.getJSONArray("Columns");
		for (int i = 0; i < jsonColumns.length(); i++)
			arColumnLabels.add(jsonColumns.getString(i));
		JSONArray jsonRows = data.getJSONArray("Rows");
		for (int i = 0; i < jsonRows.length(); i++) {
			// The label and its values are added in the same pass, so arRowLabels and arValues
			// keep equal length and order.
			arRowLabels.add(jsonRows.getJSONObject(i).getString("Name"));
			JSONArray jsonValues = jsonRows.getJSONObject(i).getJSONArray("Values");
			ArrayList<String> arRow = new ArrayList<String>();
			// Each row is as long as its own Values array, which may differ from the number of
			// column labels.
			for (int j = 0; j < jsonValues.length(); j++)
				arRow.add(jsonValues.getString(j));
			arValues.add(arRow);
		}
	}
}
