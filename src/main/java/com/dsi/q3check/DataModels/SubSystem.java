/*
 * One entry of Globals.arSubSystems. MainActivity shows strTitle as a button and opens
 * WebViewActivity with the entry stored in Globals.subSystem.
 */
package com.dsi.q3check.DataModels;

import java.util.ArrayList;

/** A sub-system the user may open; a web view one gets the login reply's cookies. */
public class SubSystem {

	public boolean bIsWebView;
	public String strName;
	public String strTitle;
	public String strURL;
	public ArrayList<String> arCookies = new ArrayList<String>();
}
