package com.dsi.q3check;

import android.view.View;

import java.io.Serializable;

/** One dashboard card: its view and the code of the report it shows. */
public class CReport implements Serializable {

	private static final long serialVersionUID = 1L;

	public transient View view;
	public int nReportType;

	public CReport(View view, int nReportType) {
		this.view = view;
		this.nReportType = nReportType;
	}
}
