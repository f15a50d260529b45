/*
 * One news item. LoadData returns false instead of throwing, and MainActivity.ShowNews shows the
 * title, text and date as three lines.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** One news item. */
public class NewsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int nId;
	public String strTitle = "";
	public String strText = "";
	public String strDate = "";

	/** jsonNews = {ID, Title, Text, Date}; false if one is missing. */
	public boolean LoadData(JSONObject jsonNews) {
		try {
			nId = jsonNews.getInt("ID");
			strTitle = jsonNews.getString("Title");
			strText = jsonNews.getString("Text");
			strDate = jsonNews.getString("Date");
		} catch (JSONException e) {
			// Only the stack trace is logged. Fields read before the failing key keep their new
			// values.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
