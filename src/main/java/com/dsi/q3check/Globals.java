/*
 * Holds process-wide static state for the app, plus static helpers that read it. Most helpers need
 * activity to be assigned first, because they use it for strings, the theme and the cache
 * directory. Init then derives CHANNEL_ID and creates listCommPackets. ReInitURLs copies either
 * the main or the test endpoints into URLS_2 according to bTestMode, so it must run again whenever
 * that flag changes. The other helpers cover dialogs, a divider view, downloading a file to the
 * cache, decimal rounding, address validation, month names and copying a JSONArray into a list.
 */
package com.dsi.q3check;

import URLS.URLS_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;

import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.DataModels.SubSystem;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.SocketCommManager;
import com.dsi.q3check.custom.ChatPopup;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.Tags.TagEnterWeightOfTheBin;
import com.dsi.q3check.webview.WebViewActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the private constructor below keeps the class from being
 * instantiated.
 */
public class Globals {

	public static enum eUserTypes {
		ADMIN, CLIENT;
	}
	
	public static enum eSystemTypes {
		MiAudit, Churchill, Cordant, EfmAudit, CitAudit, Kamarrah, AGSOne, CITPestConnect, Konnect, Q3Check
	}
	
	/**
	 * Stays null until Init runs, and each call to Init replaces it with a new empty list.
	 */
	public static ArrayList<CommPacket> listCommPackets;
	public static ArrayList<SubSystem> arSubSystems = new ArrayList<SubSystem>();

	public static String CHANNEL_ID;

	public static float density;

	/**
	 * Must be set before Init, GetSeparator, downloadFile or GetMonthByNumber is called, because
	 * each of them dereferences it.
	 */
	public static MainActivity activity;
    public static WebViewActivity webActivity;
	
	public static float txtSize, txtSizeLarge, txtExtraSizeLarge, txtSizeMedium, txtSizeDash, txtSizeDashLabels, txtSizeDashLabelsSmall;

    public static int height, width;

	public static CustomAuditField currPhotoCaf;

    public static Handler hndMain;
    public static Intent webIntent;

    public static boolean bWebIntentPaused;
    public static int nMultitargetID;

    public static NfcTagInfo tmpTagInfo;
    
    public static SocketCommManager socketManager = null;
	
	public static double beaconsRange = 5.0;
	
	public static ArrayList<JSONObject> arBeacons;
	
	public static boolean bTestMode = false;
	
	public static boolean bOfflineMode = false;
	
	public static boolean bContinueAuditWithAnotherArea = false;
	
	public static String strKey;
	public static String strImage;

	public static String strWebToken = "";
	public static String strRefreshToken = "";

	public static int nChatId = -1;
	
	public static boolean bShowVersionDialog = false;
	
	public static SubSystem subSystem;
    
    public static TagEnterWeightOfTheBin objEnterWeightOfTheBin;

	public static final Object objEvent = new Object();

	public static ChatPopup chatWindow = new ChatPopup();
	
	private Globals() {};
		
	/**
	 * Reads the app name through activity, so calling it while activity is null throws
	 * NullPointerException. An app name of X gives the channel id X_channel_0001. It also clears
	 * webIntent.
	 */
	public static void Init() {
		listCommPackets = new ArrayList<>();
		CHANNEL_ID = activity.getString(R.string.app_name) + "_channel_0001";
		webIntent = null;
	}
	
	/**
	 * Sets all three URLs (HTTP, web socket and beacons) from the one flag, so main and test
	 * endpoints are never mixed.
	 */
	public static void ReInitURLs() {
		if (!bTestMode) {
			URLS_2.SERVER_URL = URLS_2.SERVER_URL_MAIN;
			URLS_2.WEB_SOCKET_SERVER_URL = URLS_2.WEB_SOCKET_SERVER_URL_MAIN;
			URLS_2.SERVER_BEACONS_URL = URLS_2.SERVER_BEACONS_URL_MAIN;
		} else {
			URLS_2.SERVER_URL = URLS_2.SERVER_URL_TEST;
			URLS_2.WEB_SOCKET_SERVER_URL = URLS_2.WEB_SOCKET_SERVER_URL_TEST;
			URLS_2.SERVER_BEACONS_URL = URLS_2.SERVER_BEACONS_URL_TEST;
		}
	}
	
	/**
	 * Builds a full-width LinearLayout 5 pixels high whose background is the current theme's
	 * listDivider drawable. The TypedArray is recycled as soon as the drawable has been read from
	 * it.
	 */
	public static View GetSeparator() {
		LinearLayout l = new LinearLayout(activity);
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
		l.setLayoutParams(lp);
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		Drawable divider = a.getDrawable(0);
		a.recycle();
		l.setBackgroundDrawable(divider);

		return l;
	}

	/**
	 * Shows a modal message that back or an outside touch cannot dismiss. The OK handler is empty
	 * because an AlertDialog button closes its dialog on its own.
	 */
	public static void ShowMessage(
			Context context,
			String msgText
			) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msgText)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id
							) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Fetches strUrl and writes the body into the activity's cache directory under strFileName,
	 * replacing any existing file. Returns false if any step throws, for example when connecting
	 * takes over 10 seconds or a read stalls for 5 seconds.
	 */
	public static boolean downloadFile(String strUrl, String strFileName) {
		boolean bResult = true;
		try {
			URL url = new URL(strUrl);
			URLConnection conection = url.openConnection();
			conection.setReadTimeout(5000);
			conection.setConnectTimeout(10000);

			// download the file
			InputStream input = new BufferedInputStream(conection.getInputStream(), 1024 * 5);
			File fileDownload = new File(activity.getCacheDir(), strFileName);
			if (fileDownload.exists())
				fileDownload.delete();
			fileDownload.createNewFile();

			FileOutputStream output = new FileOutputStream(fileDownload);

			byte data[] = new byte[1024 * 5];
			int count;
			// Copies in 5 KB chunks until read returns -1 at the end of the stream. Only count
			// bytes of each chunk are written, because the last read usually fills the buffer only
			// partly.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Rounds to decimalPlace digits, with ties going toward zero. A negative decimalPlace throws
	 * IllegalArgumentException and NaN yields 0. The BigDecimal holds the exact binary value of d,
	 * so only exactly representable ties round down: 0.125 to 2 places gives 0.12. An infinite d
	 * makes the BigDecimal constructor throw NumberFormatException.
	 */
	public static double round(double d, int decimalPlace) {
	    if (decimalPlace < 0)
	    	throw new IllegalArgumentException();
	    
	    if (Double.isNaN(d))
			return 0;

		BigDecimal bd = new BigDecimal(d);
	    bd = bd.setScale(decimalPlace, RoundingMode.HALF_DOWN);
	    return bd.doubleValue();
	}
	
	public static boolean ValidateEmails(String strEmails) {
		String[] arEmails;
		
		if (strEmails.contains(";"))
			strEmails = strEmails.replace(';', ',');
		
		if (strEmails.contains(",")) {
			arEmails = strEmails.split(",");
			for (String strEmail : arEmails) {
				if (!isValidEmail(strEmail.trim()))
					return false;
			}
			
			return true;
		} else
			return isValidEmail(strEmails);
	}
    
    /**
     * Maps 1 to 12 onto the localized month strings in the resources. Any other number, 0
     * included, returns an empty string.
     */
    public static String GetMonthByNumber(int month) {
    	switch (month) {
			case 1:
			return activity.getString(R.string.Month1);
			case 2:
            return activity.getString(R.string.Month2);
			case 3:
            return activity.getString(R.string.Month3);
			case 4:
            return activity.getString(R.string.Month4);
			case 5:
            return activity.getString(R.string.Month5);
			case 6:
            return activity.getString(R.string.Month6);
			case 7:
            return activity.getString(R.string.Month7);
			case 8:
            return activity.getString(R.string.Month8);
			case 9:
            return activity.getString(R.string.Month9);
			case 10:
            return activity.getString(R.string.Month10);
			case 11:
            return activity.getString(R.string.Month11);
			case 12:
            return activity.getString(R.string.Month12);
    	}
    	
    	return "";
    }
    
    /**
     * The system type is read from URLS_2, not from a field of this class.
     */
    public static eSystemTypes GetSystemType() {
    	return URLS_2.SystemType;
    }
    
    /**
     * Null and empty input return false before the pattern is used. Otherwise the whole text must
     * match Patterns.EMAIL_ADDRESS, not just part of it.
     */
    public static final boolean isValidEmail(CharSequence strEmail) {
	    if (TextUtils.isEmpty(strEmail))
	    	return false;
	    else 
	    	return android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches();
	}
    
    // Returns the text unchanged; no hashing is applied.
    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        return text;
    }
    
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9)
                        ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        
        return buf.toString();
    }
    
    /**
     * Copies the array's elements into a new list in the same order without converting them, so
     * nested JSONObject or JSONArray values stay as they are. A JSONException is swallowed and the
     * items copied so far are returned. A null array is not caught and throws
     * NullPointerException.
     */
    public static ArrayList<Object> convertJsonToList(JSONArray jsonArray) {
		//initialize our array
		ArrayList<Object> jsonList = new ArrayList<Object>();

		//iterate over json array
		try {
			int size = jsonArray.length();
			for (int i=0;i<size;i++) {

				//get the item from the json array
				Object o = jsonArray.get(i);
				
				jsonList.add(o);
			}
		} catch (JSONException je) {}

		//return as list
		return jsonList;
	}
}
