/*
 * Exercises the QR scan flows chosen by the logged-in user's system configs: confirming or
 * rejecting a bin, starting an audit from a customer/object/location code, the asset choice
 * between details and report, and the bins report by hour for a chosen day. Each scan goes through
 * the scan helper, which answers the activity's scanner request with the given text. The tests
 * then check what the stub server received or stored, the activity's active customer, object and
 * location, or the latest toast for an invalid code.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dsi.q3check.custom.BarcodeReaderAssistant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class QrBinTest extends AppTestBase {

	/**
	 * Customer 80, object 802 and location 8021, used by the audit-start, asset and config tests.
	 */
	static final String QR_BOILER_ROOM = "{\"data\":{\"CustomerID\":80,\"ObjectID\":802,\"LocationID\":8021}}";

	@Test
	public void aCheckedBinIsSentWithMarkOne() throws Exception {
		logIn("bins", "secret");
		scan("{\"ID\":2}");
		click("Yes");
		JSONObject scan = lastScan();
		assertEquals(2, scan.getInt("BinID"));
		assertEquals(83, scan.getInt("UserID"));
		assertEquals(1, scan.getInt("Mark"));
		// A confirmed bin sends no Comment key, unlike a rejection without remarks, which sends an
		// empty one.
		assertFalse(scan.has("Comment"));
		assertTrue(scan.getBoolean("Confirmed"));
		assertFalse(shows("Yes"));
	}

	@Test
	public void aRejectedBinIsSentWithMarkZeroItsRemarksAndPhoto() throws Exception {
		logIn("bins", "secret");
		scan("{\"ID\":1}");
		click("No");
		type("Remedial action", "Emptied by hand");
		type("Comment", "Lid jammed");
		// The photo file is passed as a supplier, so takePhoto reads it only when it needs it.
		takePhoto("Attach photo", () -> BarcodeReaderAssistant.photoFile);
		click("Done");
		JSONObject scan = lastScan();
		assertEquals(1, scan.getInt("BinID"));
		assertEquals(0, scan.getInt("Mark"));
		assertEquals("Emptied by hand", scan.getString("RemedialAction"));
		assertEquals("Lid jammed", scan.getString("Comment"));
		assertEquals(1, scan.getJSONArray("Images").length());
		// The image upload refers to the stored scan by its ID, sent as a string.
		assertEquals("" + scan.getInt("ID"), last("/send_bin_image").get("ScanID"));
		assertTrue(scan.getBoolean("Confirmed"));
		assertFalse(shows("Done"));
	}

	@Test
	public void aQrCodeStartsTheAuditOfItsObjectAtItsLocation() throws Exception {
		logIn("qrstart", "secret");
		scan(QR_BOILER_ROOM);
		// The code's customer is loaded with /get_objects, then its object and location become
		// active, and the audit page asks for the object's groups.
		assertEquals("80", last("/get_objects").get("CustomerID"));
		assertEquals(80, activity.objServer.GetActiveClient().nId);
		assertEquals(802, activity.objServer.GetActiveObject().nId);
		assertEquals(8021, activity.objServer.currAuditInfo.nLocationsId);
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
		assertEquals("802", last("/get_groups").get("ObjectID"));

		// its objects are loaded now, while another customer is chosen; a code without a location
		for (int i = 0; i < 3; i++)
			activity.onBackPressed();
		click("Northfield Offices");
		activity.onBackPressed();
		scan("{\"data\":{\"CustomerID\":80,\"ObjectID\":801}}");
		assertEquals(2, server.Received("/get_objects").size());
		assertEquals(80, activity.objServer.GetActiveClient().nId);
		assertEquals(801, activity.objServer.GetActiveObject().nId);
		// A code without LocationID leaves the location at -1.
		assertEquals(-1, activity.objServer.currAuditInfo.nLocationsId);
	}

	@Test
	public void anAssetScanShowsTheLocationsDetailsOrStartsItsAudit() throws Exception {
		logIn("assets", "secret");
		scan(QR_BOILER_ROOM);
		click("Asset Details");
		assertEquals("8021", last("/get_location_info").get("LocationID"));
		// The page's texts alternate between label and value, in the order the location info is
		// expected to give them.
		assertEquals(Arrays.asList("Site", "West Park", "Location", "Boiler room", "Asset", "Boiler B-2", "Last service", "2024-02-12"), pageTexts());

		activity.onBackPressed();
		// The same code is scanned again, and choosing the report makes object 802 and location
		// 8021 active, as the audit-start flow does.
		scan(QR_BOILER_ROOM);
		click("Asset Report");
		assertEquals(802, activity.objServer.GetActiveObject().nId);
		assertEquals(8021, activity.objServer.currAuditInfo.nLocationsId);
	}

	@Test
	public void theBinsPageShowsEachBinsScansByHourOfTheChosenDay() throws Exception {
		logIn("bins", "secret");
		click("Greenway Parks");
		click("Bins");
		// The report first asks for today in yyyy-MM-dd. The same text labels the date button
		// clicked next.
		String strToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(strToday, last("/get_bins_report").get("Date"));
		assertEquals(new ArrayList<String>(), greenCells());

		click(strToday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 2 is sent as month 03.
		picker.updateDate(2024, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitIdle();
		assertEquals("2024-03-05", last("/get_bins_report").get("Date"));
		assertEquals("80", last("/get_bins_report").get("CustomerID"));
		assertTrue(shows("2024-03-05"));
		// bin 1 at 8 and 14, bin 2 at 9; bin 3 has a column but no scan
		assertEquals(Arrays.asList("1 at 8", "2 at 9", "1 at 14"), greenCells());
		// every bin's column is drawn, the last one too
		int nCells = 0;
		for (View v : views())
			if (v instanceof ImageButton && v.getWidth() > 0)
				nCells++;
		// 24 hour cells for each of the 3 bins. A width above 0 means the cell was laid out, so
		// the last bin's column counts only if it is drawn.
		assertEquals(24 * 3, nCells);

		// Clicking the first green cell must open that scan's details, shown by the Done button.
		for (View v : views())
			if (v instanceof ImageButton && v.getTag() != null) {
				v.performClick();
				break;
			}
		assertTrue(shows("Done"));
	}

	// branches

	@Test
	public void textThatIsNoBinCodeIsAnInvalidQrCodeAndAnUnknownBinIsRefused() throws Exception {
		logIn("bins", "secret");
		// Text that is not a bin code is refused with a toast, and no confirm dialog opens.
		scan("BIN-7");
		assertEquals("Invalid QR Code.", ShadowToast.getTextOfLatestToast());
		assertFalse(shows("Yes"));

		scan("{\"ID\":99}");
		click("Yes");
		assertTrue(shows("Unknown bin."));
		// The count must show that no row was stored for the unknown bin 99.
		assertEquals(4, server.store.getJSONArray("bin_scans").length());
	}

	@Test
	public void anUnknownCustomerOrObjectIsAnInvalidQrCode() throws Exception {
		logIn("qrstart", "secret");
		// Customer 2 is not offered to this user, so no objects are fetched. Customer 80 with
		// object 999 does load objects, finds no match and leaves no active object.
		scan("{\"data\":{\"CustomerID\":2,\"ObjectID\":21}}");
		assertEquals("Invalid QR Code.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.Received("/get_objects").isEmpty());

		// reset clears the earlier toast, so the next assertion sees only a toast raised by the
		// second scan.
		ShadowToast.reset();
		scan("{\"data\":{\"CustomerID\":80,\"ObjectID\":999}}");
		assertEquals("80", last("/get_objects").get("CustomerID"));
		assertEquals("Invalid QR Code.", ShadowToast.getTextOfLatestToast());
		assertNull(activity.objServer.GetActiveObject());
	}

	@Test
	public void aRejectionWithoutRemarksIsStillSentWithMarkZero() throws Exception {
		logIn("bins", "secret");
		scan("{\"ID\":3}");
		click("No");
		click("Done");
		JSONObject scan = lastScan();
		assertEquals(3, scan.getInt("BinID"));
		assertEquals(0, scan.getInt("Mark"));
		// A rejection always sends Comment, which is empty here.
		assertEquals("", scan.getString("Comment"));
		assertTrue(scan.getBoolean("Confirmed"));
	}

	@Test
	public void theLogInsSystemConfigsSelectTheFlow() throws Exception {
		// no config: a code of the audit start is no bin code; no Bins for a user without bins
		logIn("auditor", "secret");
		scan(QR_BOILER_ROOM);
		assertEquals("Invalid QR Code.", ShadowToast.getTextOfLatestToast());
		click("Northfield Offices");
		assertFalse(shows("Bins"));

		// both configs: the asset scan's choice, no audit started
		activity.onBackPressed();
		activity.onBackPressed();
		// Adding enable_asset_scan to user 81's configs gives qrstart both configs. The asset
		// choice must win, and no objects may be fetched.
		server.Find("users", "ID", 81).getJSONArray("SystemConfigs").put(new JSONObject().put("K", "enable_asset_scan"));
		logIn("qrstart", "secret");
		int nLoads = server.Received("/get_objects").size();
		scan(QR_BOILER_ROOM);
		assertTrue(shows("Asset Details"));
		assertEquals(nLoads, server.Received("/get_objects").size());
	}

	// helpers

	/** The scanner reads strText: MainActivity asks for the scan and gets the text back. */
	private void scan(String strText) throws Exception {
		// The request must be a scan intent in QR mode. receiveResult returns the text as
		// SCAN_RESULT with RESULT_OK, and waitIdle lets the resulting requests finish.
		click("Scan QR");
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		assertEquals("QR_CODE_MODE", request.getStringExtra("SCAN_MODE"));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", strText));
		waitIdle();
	}

	private JSONObject lastScan() throws Exception {
		JSONArray scans = server.store.getJSONArray("bin_scans");
		return scans.getJSONObject(scans.length() - 1);
	}

	/** The texts of the page itself (not of a dialog). */
	private List<String> pageTexts() {
		List<String> ar = new ArrayList<>();
		// Takes the first child of the content view, then its first child, and reads every child
		// as a TextView. It therefore fits only pages built as one container of texts.
		ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		page = (ViewGroup) page.getChildAt(0);
		for (int i = 0; i < page.getChildCount(); i++)
			ar.add(((TextView) page.getChildAt(i)).getText().toString());
		return ar;
	}

	/** The green cells of the bins table, as "bin at hour", row by row. */
	private List<String> greenCells() {
		List<String> ar = new ArrayList<>();
		for (View v : views())
			if (v instanceof ImageButton && v.getTag() != null)
				ar.add(v.getTag() + " at " + ((TextView) ((ViewGroup) v.getParent()).getChildAt(0)).getText());
		return ar;
	}
}
