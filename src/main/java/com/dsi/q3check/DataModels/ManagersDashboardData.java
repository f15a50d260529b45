/*
 * Parses the managers dashboard reply in one constructor. Every key except Performance is
 * required, and a missing or mistyped one throws before the object exists. Customers and
 * CustomersScore are parallel lists: index i of both comes from the same entry. The optional chart
 * is parsed by UniversalBarChartData under report code 16000.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The managers dashboard (GET_MANAGERS_REPORTS): the red/yellow/green counts and shares, the
 * totals, the customers with their scores, the main issues and the optional performance chart.
 */
public class ManagersDashboardData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int Red, Yellow, Green;
	public double RedPercent, YellowPercent, GreenPercent;
	public int Audits;
	public double Lowest, Highest, Average;
	public ArrayList<String> Customers = new ArrayList<String>();
	public ArrayList<Double> CustomersScore = new ArrayList<Double>();
	public String[] Top5Questions;
	public UniversalBarChartData objPerformance;

	/**
	 * data = {Red, Yellow, Green, RedPercent, YellowPercent, GreenPercent, Audits, Lowest, Highest,
	 * Average, Customers: [{Name, Score}], Top5Questions: [text], Performance?: chart}.
	 */
	public ManagersDashboardData(JSONObject data) throws JSONException {
		Red = data.getInt("Red");
		Yellow = data.getInt("Yellow");
		Green = data.getInt("Green");
		RedPercent = data.getDouble("RedPercent");
		YellowPercent = data.getDouble("YellowPercent");
		GreenPercent = data.getDouble("GreenPercent");
		Audits = data.getInt("Audits");
		Lowest = data.getDouble("Lowest");
		Highest = data.getDouble("Highest");
		Average = data.getDouble("Average");
		JSONArray jsonCustomers = data.getJSONArray("Customers");
		// Name and score are added in one pass, which keeps both lists the same length.
		for (int i = 0; i < jsonCustomers.length(); i++) {
			Customers.add(jsonCustomers.getJSONObject(i).getString("Name"));
			CustomersScore.add(jsonCustomers.getJSONObject(i).getDouble("Score"));
		}
		JSONArray jsonQuestions = data.getJSONArray("Top5Questions");
		// Sized from the array, so an empty Top5Questions gives a zero-length array rather than
		// null.
		Top5Questions = new String[jsonQuestions.length()];
		for (int i = 0; i < jsonQuestions.length(); i++)
			Top5Questions[i] = jsonQuestions.getString(i);
		// An absent or null Performance leaves objPerformance null, so readers must check it
		// before drawing.
		if (data.has("Performance") && !data.isNull("Performance"))
			objPerformance = new UniversalBarChartData(16000, data.getJSONObject("Performance"));
	}
}
