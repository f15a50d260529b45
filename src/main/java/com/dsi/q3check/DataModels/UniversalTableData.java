/*
 * A table that its caller fills after construction. The constructor only sets the report code and
 * decides whether row labels exist.
 */
package com.dsi.q3check.DataModels;

import java.util.ArrayList;

/**
 * Data of one dashboard table: a header of arColumnLabels, and one row of arValues per entry,
 * headed by its arRowLabels entry when the table has row labels (arRowLabels is null otherwise).
 */
public class UniversalTableData {

	public int ReportType;
	public String strTitle = "";
	public ArrayList<String> arColumnLabels = new ArrayList<String>();
	public ArrayList<String> arRowLabels;
	public ArrayList<ArrayList<String>> arValues = new ArrayList<ArrayList<String>>();

	public UniversalTableData(int reportType, boolean bRowLabels) {
		ReportType = reportType;
		// Without row labels arRowLabels stays null, so readers must check it before use.
		if (bRowLabels)
			arRowLabels = new ArrayList<String>();
	}
}
