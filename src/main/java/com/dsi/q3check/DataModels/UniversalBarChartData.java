/*
 * Chart data either built empty by report code, for callers that fill the lists, or parsed from a
 * chart object by the package-private constructor. The dashboard models in this package use that
 * constructor. seriesTitle.get(i) names arYValues.get(i), and each value array lines up with
 * arXLabels by position.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data of one dashboard bar or line chart: series i is seriesTitle[i] with the values
 * arYValues[i], one per label of arXLabels. ReportType is the report code the chart is drawn for.
 */
public class UniversalBarChartData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int ReportType;
	public String strTitle = "";
	public ArrayList<String> arXLabels = new ArrayList<String>();
	public ArrayList<double[]> arYValues = new ArrayList<double[]>();
	public ArrayList<String> seriesTitle = new ArrayList<String>();

	/**
	 * The title and lists stay empty for the caller to fill.
	 */
	public UniversalBarChartData(int reportType) {
		ReportType = reportType;
	}

	/** A chart sent as {Title, Labels: [label], Series: [{Name, Values: [number per label]}]}. */
	UniversalBarChartData(int reportType, JSONObject jsonChart) throws JSONException {
		ReportType = reportType;
		strTitle = jsonChart.getString("Title");
		JSONArray jsonLabels = jsonChart.getJSONArray("Labels");
		for (int i = 0; i < jsonLabels.length(); i++)
			arXLabels.add(jsonLabels.getString(i));
		JSONArray jsonSeries = jsonChart.getJSONArray("Series");
		for (int i = 0; i < jsonSeries.length(); i++) {
			seriesTitle.add(jsonSeries.getJSONObject(i).getString("Name"));
			JSONArray jsonValues = jsonSeries.getJSONObject(i).getJSONArray("Values");
			// Each series is as long as its own Values array; nothing makes that length match
			// arXLabels.
			double[] arValues = new double[jsonValues.length()];
			for (int j = 0; j < jsonValues.length(); j++)
				arValues[j] = jsonValues.getDouble(j);
			arYValues.add(arValues);
		}
	}
}
