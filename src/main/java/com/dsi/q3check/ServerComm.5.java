package com.dsi.q3check;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void> {
	private Activity m_activity;
	ServerManager objServer;
	
	private ArrayList<ReporData1> arRepData1;								
	private ReporData2 RepData2;	
	private ReporData2 RepData5_1;	
	private ReporData2 RepData5_2;	
	private ArrayList<ReporData4> arRepData4;						
	
	/**
	 * Per-object monthly audit counts. Optional series stay null when the data has none.
	 */
	class ReporData1 {
		ArrayList<String> arXLabels;
		double[] jointAudits;
		double[] selfAudits;
		double[] clientAudits;
		double[] faileddAudits;
		double[] notCompletedAudits;
		double[] ReWorkAudits;
		double[] KPIAudits;
		String strTitle;
		TwoWayHashmap<String, double[]> mapCAT;
		TwoWayHashmap<Integer, String> mapCustomAuditTypes;
		ReporData1() {
			arXLabels = new ArrayList<String>();
		}
	}	
	
	/**
	 * One chart: x labels, one y array per series, and series labels in the same order as the y
	 * arrays.
	 */
	class ReporData2 {
		ArrayList<String> arXLabels;
		ArrayList<double[]> arYValues;
		ArrayList<String> arSeriesLabels;
		String strTitle;
		ReporData2() {
			arXLabels = new ArrayList<String>();
			arYValues = new ArrayList<double[]>();
			arSeriesLabels = new ArrayList<String>();
		}
	}	

	class ReporData4 {
		double[] arPercents;
		String[] arTexts;
		String strTitle;
	}	
	
	private View GetNoDataView() {
		LinearLayout lloNoData = new LinearLayout(m_activity);
		lloNoData.setOrientation(LinearLayout.VERTICAL);
		TextView txt = new TextView(m_activity);
		txt.setText("No Data!");
		txt.setTextColor(Color.RED);
		lloNoData.addView(txt);
		return lloNoData;
	}
	
	private View GetChartHeader(String strHeader, boolean bWarning, int nColor) {
		LinearLayout llo = new LinearLayout(m_activity);
		llo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llo.setGravity(Gravity.CENTER);
		TextView txtHeader = new TextView(m_activity);
		txtHeader.setText(strHeader);
		txtHeader.setTextSize(Globals.txtSizeDash);
		// A warning forces red. Otherwise nColor 0 keeps the default text color.
		if (bWarning)
			txtHeader.setTextColor(Color.RED);
		else if (nColor != 0) txtHeader.setTextColor(nColor);
		llo.addView(txtHeader);
		return llo;
	}
	
	private void ParseReport1(JSONArray adata) throws JSONException {
		JSONObject jo;
		// The type list is only filled while it starts empty, so types and the type filter are
		// added once, not on every later parse.
		boolean bAddTypesFilter = objServer.arObjectTypes.size() == 0;
		// number of months of the last parsed object, used for the total chart
		int nDates = 0;
		
		int i;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			arRepData1.add(new ReporData1());
			arRepData1.get(i).strTitle = jo.getString("Type");
			
			int nID = jo.getInt("ID");
			TwoWayHashmap<Integer, String> mapCustomAuditTypes = objServer.GetActiveClient().mapCustomAuditTypes;
			
			if (objServer.GetObjectByID(nID) .mapCustomAuditTypes != null) {
				mapCustomAuditTypes = objServer.GetObjectByID(nID) .mapCustomAuditTypes;
			}
			
			arRepData1.get(i).mapCAT = null;
			if (mapCustomAuditTypes != null) {
				arRepData1.get(i).mapCAT = new TwoWayHashmap<String, double[]>();
				arRepData1.get(i).mapCustomAuditTypes = TwoWayHashmap.deepCopyOriginal(mapCustomAuditTypes);
			}
			
			if (bAddTypesFilter)
				objServer.arObjectTypes.add(arRepData1.get(i).strTitle);	
			
			JSONArray rdata = jo.getJSONArray("ObjectData");
			arRepData1.get(i).arXLabels = new ArrayList<String>();
			nDates = rdata.length();
			arRepData1.get(i).jointAudits = new double[rdata.length()];
			// A null series array means that series is not shown. Self counts are skipped when the
			// client config has "audit_no_self", and client counts need bHaveClientOption.
			if (!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self")) arRepData1.get(i).selfAudits = new double[rdata.length()];
			if (objServer.GetActiveClient().bHaveClientOption) arRepData1.get(i).clientAudits = new double[rdata.length()];
			for (int n = 0; n < rdata.length(); n++) {
				jo = rdata.getJSONObject(n);
				arRepData1.get(i).arXLabels.add(Globals.GetMonthByNumber(jo.getInt("Month")));
				
				if (mapCustomAuditTypes != null) {
					for (Integer nCustomID : mapCustomAuditTypes.keySet()) {
						// Custom type IDs 0, 1 and 2 never get their own series here, and they are
						// stripped from the Total entry's map as well.
						if (nCustomID == 0 || nCustomID == 1 || nCustomID == 2)
							continue;
						String strName = mapCustomAuditTypes.get(nCustomID);
						// A custom series array is created the first time its key appears, so
						// months before that, and months without the key, stay 0.
						if (jo.has(nCustomID + "")) {
							if (!arRepData1.get(i).mapCAT.containsKey(strName))
								arRepData1.get(i).mapCAT.put(strName, new double[rdata.length()]);	
							arRepData1.get(i).mapCAT.get(strName)[n] = jo.getInt(nCustomID + "");
						}
					}
				}
				
				if (jo.has("JointCount"))
					arRepData1.get(i).jointAudits[n] = jo.getInt("JointCount");
				if (jo.has("SelfCount") && !objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
					arRepData1.get(i).selfAudits[n] = jo.getInt("SelfCount");
				if (jo.has("ClientCount") && arRepData1.get(i).clientAudits != null)
					arRepData1.get(i).clientAudits[n] = jo.getInt("ClientCount");
				if (jo.has("NotCompletedAudits")) {					
					if (arRepData1.get(i).notCompletedAudits == null)
						arRepData1.get(i).notCompletedAudits = new double[rdata.length()];
					arRepData1.get(i).notCompletedAudits[n] = jo.getInt("NotCompletedAudits");
				}
				if (jo.has("FailedCount")) {					
					if (arRepData1.get(i).faileddAudits == null)
						arRepData1.get(i).faileddAudits = new double[rdata.length()];
					arRepData1.get(i).faileddAudits[n] = jo.getInt("FailedCount");
				}
				if (jo.has("ReWorkCount")) {					
					if (arRepData1.get(i).ReWorkAudits == null)
						arRepData1.get(i).ReWorkAudits = new double[rdata.length()];
					arRepData1.get(i).ReWorkAudits[n] = jo.getInt("ReWorkCount");
				}
				if (jo.has("KPICount")) {					
					if (arRepData1.get(i).KPIAudits == null)
						arRepData1.get(i).KPIAudits = new double[rdata.length()];
					arRepData1.get(i).KPIAudits[n] = jo.getInt("KPICount");
				}
			}
		}
		
		// The Total entry sums month n across all earlier entries, so each object's ObjectData is
		// expected to hold nDates months in the same order as the first object, whose labels are
		// reused.
		if (objServer.GetActiveClient().nType == 5 || objServer.GetActiveClient().nType == 8 || objServer.GetActiveClient().nType == 11  
			|| objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_total_audits_chart")) {
			arRepData1.add(new ReporData1());
			arRepData1.get(arRepData1.size() - 1).strTitle = Globals.activity.getString(R.string.Total); 
			arRepData1.get(arRepData1.size() - 1).arXLabels = new ArrayList<String>();
			arRepData1.get(arRepData1.size() - 1).jointAudits = new double[nDates];
			if (!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))  arRepData1.get(arRepData1.size() - 1).selfAudits = new double[nDates];
			if (objServer.GetActiveClient().bHaveClientOption) arRepData1.get(arRepData1.size() - 1).clientAudits = new double[nDates];
			// The Total entry gets ReWork and KPI arrays only when the last parsed object has
			// them, as size() - 2 is that object.
			if (arRepData1.get(arRepData1.size() - 2).ReWorkAudits != null) {
				arRepData1.get(arRepData1.size() - 1).ReWorkAudits = new double[nDates];
			}
			if (arRepData1.get(arRepData1.size() - 2).KPIAudits != null) {
				arRepData1.get(arRepData1.size() - 1).KPIAudits = new double[nDates];
			}
			
			for (int n = 0; n < nDates; n++) {
				arRepData1.get(arRepData1.size() - 1).arXLabels.add(arRepData1.get(0).arXLabels.get(n));
				// Only joint, self, client, ReWork, KPI and custom counts are summed into Total;
				// failed and not-completed counts are left out.
				for (i = 0; i < arRepData1.size() - 1; i++) {
					if (arRepData1.get(i).jointAudits != null)
						arRepData1.get(arRepData1.size() - 1).jointAudits[n] += arRepData1.get(i).jointAudits[n];
					if (arRepData1.get(i).selfAudits != null)
						arRepData1.get(arRepData1.size() - 1).selfAudits[n] += arRepData1.get(i).selfAudits[n];
					if (arRepData1.get(i).clientAudits != null)
						arRepData1.get(arRepData1.size() - 1).clientAudits[n] += arRepData1.get(i).clientAudits[n];
					if (arRepData1.get(i).ReWorkAudits != null)
						arRepData1.get(arRepData1.size() - 1).ReWorkAudits[n] += arRepData1.get(i).ReWorkAudits[n];
					if (arRepData1.get(i).KPIAudits != null)
						arRepData1.get(arRepData1.size() - 1).KPIAudits[n] += arRepData1.get(i).KPIAudits[n];
					if (arRepData1.get(i).mapCAT != null) {
						if (arRepData1.get(arRepData1.size() - 1).mapCAT == null)
							arRepData1.get(arRepData1.size() - 1).mapCAT = new TwoWayHashmap<String, double[]>();
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes == null) {
							arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes = TwoWayHashmap.deepCopyOriginal(arRepData1.get(i).mapCustomAuditTypes);
						}
						for (String strName : arRepData1.get(i).mapCAT.keySet()) {
							if (!arRepData1.get(arRepData1.size() - 1).mapCAT.containsKey(strName))
								arRepData1.get(arRepData1.size() - 1).mapCAT.put(strName, new double[nDates]);	
							arRepData1.get(arRepData1.size() - 1).mapCAT.get(strName)[n] += arRepData1.get(i).mapCAT.get(strName)[n];
						}
						
						for (int nID : arRepData1.get(i).mapCustomAuditTypes.keySet()) {
							if (!arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(nID) && nID > 2)
								arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.put(nID, arRepData1.get(i).mapCustomAuditTypes.get(nID));
						}		

						// The copied map can still hold IDs 0 to 2, so they are removed after the
						// merge to keep the Total entry in line with the per-object entries.
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(0)) arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.remove(Integer.valueOf(0));
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(1)) arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.remove(Integer.valueOf(1));
						if (arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.containsKey(2)) arRepData1.get(arRepData1.size() - 1).mapCustomAuditTypes.remove(Integer.valueOf(2));
					}
				}
			}
		}
		
		// A type filter is only worth adding with at least two types, and never for client type 2
		// or when bLoydsDashboard is set.
		if (bAddTypesFilter && objServer.arObjectTypes.size() > 1  && objServer.GetActiveClient().nType != 2 && !objServer.GetActiveClient().bLoydsDashboard) {
			DashboardFilter newFilter = new DashboardFilter(objServer, "ObjectType", "", false, 0); 
			if (objServer.GetActiveClient().bSantanderDashboard) { 
				// Index 0 holds a "--- ... ---" placeholder entry, so real types start at index 1.
				objServer.arObjectTypes.add(0, "--- " + m_activity.getString(R.string.MitieRegion) + " ---"); 
				newFilter.arFiltersToReset.add("auditorFilter");
				newFilter.arFiltersToReset.add("auditorLocationFilter");
				newFilter.arFiltersToReset.add("Region");
			}
			else
				objServer.arObjectTypes.add(0, "--- " + m_activity.getString(R.string.Type) + " ---");
			newFilter.SetValues(objServer.arObjectTypes);
			newFilter.isStringValueType = true;
			// In this dashboard mode the filter goes at position 3 and clears the auditor, auditor
			// location and Region filters when it changes.
			if (objServer.GetActiveClient().bSantanderDashboard)
				objServer.filters.add(3, newFilter);
			else
				objServer.filters.add(newFilter);
		}
	}
	
	private void ParseReport4(JSONArray adata) throws JSONException {
		JSONObject jo;
		int i;
		double dTotal = 0;
		
		arRepData4.add(new ReporData4());
		arRepData4.get(0).arTexts = new String[adata.length()];
		arRepData4.get(0).arPercents = new double[adata.length()];
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			arRepData4.get(0).arTexts[i] = jo.getString("Question");
			dTotal += jo.getDouble("Percent");
			arRepData4.get(0).arPercents[i] = jo.getDouble("Percent");
		}
		
		// A zero total would divide by zero, so it becomes 1 and every share stays 0.
		if (dTotal == 0) dTotal = 1;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			// Each value becomes its share of the sum, e.g. 1 and 3 give 25 and 75.
			arRepData4.get(0).arPercents[i] = jo.getDouble("Percent") / dTotal * 100.0;
		}
	}
	
	private void ParseReport2(JSONArray adata) throws JSONException {
		JSONObject jo;
		JSONArray rdata;
		double[] arValuesTmp = null;
		double[] arTargetsTmp = null;
		
		RepData2 = new ReporData2();
		RepData2.strTitle = Globals.activity.getString(R.string.NetworkAvarage);
					
		int i;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			RepData2.arSeriesLabels.add(jo.getString("Type"));
			
			rdata = jo.getJSONArray("ObjectData");
			arValuesTmp = new double[rdata.length()];
			arTargetsTmp = new double[rdata.length()];
			for (int n = 0; n < rdata.length(); n++) {
				jo = rdata.getJSONObject(n);
				// Month labels come from the first series only; later series are expected to cover
				// the same months.
				if (i == 0)
					RepData2.arXLabels.add(Globals.GetMonthByNumber(jo.getInt("Month")));
				arValuesTmp[n] = jo.getDouble("Value");
				arTargetsTmp[n] = jo.getDouble("Target");
			}								
			RepData2.arYValues.add(arValuesTmp.clone());
		}
		// Only the last series' targets are kept and added as one extra "KPI Target" series.
		RepData2.arSeriesLabels.add("KPI Target");
		RepData2.arYValues.add(arTargetsTmp.clone());
	}
	
	private void ParseReport5(JSONArray adata) throws JSONException {
		JSONObject jo;
		
		RepData5_1 = new ReporData2();		
		RepData5_2 = new ReporData2();
		RepData5_1.strTitle = Globals.activity.getString(R.string.QHSE1);
		if (objServer.GetActiveClient().nType == 10)
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE2);
		else 
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE3);
					
		int i;
		for (i = 0; i < adata.length(); i++) {
			jo = adata.getJSONObject(i);
			// The entry at index 3 goes to the second chart and every other entry goes to the
			// first.
			if (i == 3)
				RepData5_2.arSeriesLabels.add(jo.getString("Name"));
			else
				RepData5_1.arSeriesLabels.add(jo.getString("Name"));
			
			double[] arDoubles = new double[12];
			JSONObject joData = jo.getJSONObject("AttributeValues");
			
			// AttributeValues must hold keys "1" to "12"; a missing key throws JSONException and
			// stops the parse.
			for (int n = 1; n < 13; n++) {
				if (i == 0) {
					RepData5_1.arXLabels.add(Globals.GetMonthByNumber(n));
					RepData5_2.arXLabels.add(Globals.GetMonthByNumber(n));
				}
				arDoubles[n - 1] = joData.getInt("" + n);
			}
			
			if (i == 3) {
				RepData5_2.arYValues.add(arDoubles.clone());
			}
			else 
				RepData5_1.arYValues.add(arDoubles.clone());
		}
	}
	
	private void ParseReport5ByMonth(JSONObject jo) throws JSONException {
		RepData5_2 = new ReporData2();
		if (objServer.GetActiveClient().nType == 10) {
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE2);
			RepData5_2.arSeriesLabels.add(Globals.activity.getString(R.string.QHSE2));
		}
		else {
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE3);
			RepData5_2.arSeriesLabels.add(Globals.activity.getString(R.string.QHSE3));
		}
		
		double[] arDoubles = new double[jo.length()];
		// The keys must run without gaps from "1" to the object's key count, e.g. 3 keys are read
		// as "1", "2", "3".
		for (int i = 0; i < jo.length(); i++) {			
			RepData5_2.arXLabels.add("" + (i + 1));
			arDoubles[i] = jo.getInt("" + (i + 1));
		}
		
		RepData5_2.arYValues.add(arDoubles.clone());
	}
	
}
