/*
 * A plain serializable holder of one named period, with no logic.
 */
package com.dsi.q3check;

import java.io.Serializable;

/** A dashboard date period; begin and end are "yyyy-MM-dd". */
public class DatePeriodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int nId;
	public String strName = "";
	public String strBeginDate = "";
	public String strEndDate = "";
}
