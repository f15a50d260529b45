/*
 * Robolectric tests that drive MainActivity through NFC tag scans against a stub server. They
 * cover registering an unknown tag, each tag action (audit, visit, caf scan, checklist, bin
 * weight, timed activity), the GPS requirement and offline behaviour. A scan sends a
 * tag-discovered intent to the activity and waits for idle. Dialogs are then answered through the
 * inherited helpers. Anything the app queues reaches the stub server only when a test calls
 * service.SendQueue(), after which the test reads the server's tables with Find, Table or
 * lastAudit. The order is always scan, answer, Send, SendQueue, then check.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dsi.q3check.communication.BackgroundCommService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class TagTest extends AppTestBase {

	private ServiceController<BackgroundCommService> sender;
	private BackgroundCommService service;

	// dropdowns tell their listener of a selection after layout, as on a device; the queue's sender
	@Before
	public void realSpinnersAndSender() {
		// Set as a system property for this class's tests only. It is cleared after each test so
		// that other test classes in the same JVM keep the default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// create() runs only onCreate. The tests therefore decide when queued audits are posted,
		// by calling SendQueue themselves.
		sender = Robolectric.buildService(BackgroundCommService.class);
		service = sender.create().get();
	}

	@After
	public void plainSpinnersNoSender() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Destroying the service after every test means each test starts with a fresh one.
		sender.destroy();
	}

	// registration

	@Test
	public void anUnknownTagIsRegisteredAndThenStartsTheAuditOfItsPlace() throws Exception {
		logIn("nfc", "secret");
		scan("04A1FFFFFF");
		// The dialog title carries the scanned id, so a known tag would not show it.
		assertTrue(shows("Register TAG # 04A1FFFFFF"));
		// pick throws if no shown dropdown offers the item yet, so these picks must follow the
		// order in which the dropdowns get filled.
		pick("First floor");
		pick("North wing");
		pick("Offices");
		// the area's field (EXTERNAL_GET_AREA_CAFS), as the customer's AssignNFCtoAreaCAF names it
		pick("Office");
		field("Room number").setText("G.12");
		click("Save");
		click("OK");
		JSONObject t = server.Find("tags", "TagNumber", "04A1FFFFFF");
		// The tag is compared as one string, so a changed key order or an extra field fails the
		// test. Choosing Office is stored as "2" under field 7301.
		assertEquals("{\"ID\":13,\"TagNumber\":\"04A1FFFFFF\",\"CustomerID\":70,\"TagType\":\"Room\",\"NFCFields\":[{\"K\":\"Room number\",\"V\":\"G.12\"}],"
				+ "\"AreaCafs\":[{\"7301\":\"2\"}],\"ObjectID\":701,\"Action\":\"create_audit\",\"LocationID\":7012,\"TargetID\":1,\"AreaID\":12}", t.toString());

		// The same tag is now known, so the scan runs its create_audit action instead of
		// registration.
		scan("04A1FFFFFF");
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
		assertEquals(701, activity.objServer.GetActiveObject().nId);
		assertEquals(7012, activity.objServer.currAuditInfo.nLocationsId);
		// at the tag's target, area and area field, chosen as they were
		assertTrue(shows("North wing") && shows("Offices") && shows("Office"));
		// Send only queues the audit. SendQueue posts it, and only after that can lastAudit read
		// it.
		click("Send");
		service.SendQueue();
		JSONObject a = lastAudit();
		// The tag's TargetID 1 and AreaID 12 become MultiTargetID and RiskAreaID. In AreaCafs the
		// area id is sent as the string "12".
		assertEquals(1, a.getInt("MultiTargetID"));
		assertEquals(12, a.getInt("RiskAreaID"));
		assertEquals("[{\"AreaID\":\"12\",\"CafID\":\"7301\",\"Result\":\"2\"}]", a.getJSONArray("AreaCafs").toString());
	}

	@Test
	public void aRequiredFieldLeftEmptyStopsTheSaveAndAnotherCustomersObjectsAreOffered() throws Exception {
		logIn("nfc", "secret");
		scan("04A1FFFFFF");
		pick("Hillside Depot");
		// Picking another customer reloads objects for that customer, which the last /get_objects
		// request shows with id 71.
		assertEquals("71", last("/get_objects").get("CustomerID"));
		assertTrue(shows("Depot yard"));
		field("Fleet number").setText("F-7");
		click("Save");
		// The empty required field stops the save, and no tag info request reaches the server.
		assertEquals("Registration field is required", ShadowToast.getTextOfLatestToast());
		assertTrue(server.Received("/send_tag_info").isEmpty());

		field("Registration").setText("YX12 ABC");
		click("Save");
		JSONObject t = server.Find("tags", "TagNumber", "04A1FFFFFF");
		assertEquals(71, t.getInt("CustomerID"));
		assertEquals(711, t.getInt("ObjectID"));
		assertEquals("Vehicle", t.getString("TagType"));
		// For this Vehicle tag the two fields are stored as top-level keys, not as K/V pairs in
		// NFCFields as for the Room tag.
		assertEquals("F-7", t.getString("FleetNumber"));
		assertEquals("YX12 ABC", t.getString("RegistrationNumber"));
	}

	@Test
	public void anAreasFieldsThatDoNotLoadAreReportedAsSuch() throws Exception {
		logIn("nfc", "secret");
		scan("04A1FFFFFF");
		// the server no longer knows the object
		server.Find("objects", "ID", 701).put("ID", 7010);
		pick("North wing");
		pick("Offices");
		assertEquals("Operation failed!\r\nUnknown object.", ShadowToast.getTextOfLatestToast());
		// The failure is also reported to the server's errors table, named by the request that
		// failed.
		assertEquals("EXTERNAL_GET_AREA_CAFS", server.Table("errors").getJSONObject(0).getString("ErrorString"));
	}

	@Test
	public void aCustomerOnlyRegistrationGivesTheTagNoAction() throws Exception {
		// The config entry is added before logIn so that the customer's settings already carry it
		// when the app loads them.
		server.Find("customers", "ID", 70).getJSONArray("Config").put(new JSONObject().put("key", "register_only_customer_to_tag"));
		logIn("nfc", "secret");
		scan("04A1FFFFFF");
		assertFalse(shows("Type"));
		// another customer, without the config, in the dialog opened without type and object
		pick("Hillside Depot");
		click("Save");
		click("OK");
		JSONObject t = server.Find("tags", "TagNumber", "04A1FFFFFF");
		assertEquals(71, t.getInt("CustomerID"));
		// A customer-only registration stores an empty TagType and no ObjectID. That is why the
		// next scan finds no action.
		assertEquals("", t.getString("TagType"));
		assertFalse(t.has("ObjectID"));
		scan("04A1FFFFFF");
		assertTrue(shows("This tag has no action."));
	}

	// the actions

	@Test
	public void aTagsAuditNamesTheTagAndTheEquipmentScannedIntoIt() throws Exception {
		// not kept for offline use, the customer's objects load when the tag needs them
		server.Find("customers", "ID", 70).getJSONArray("Config").remove(0);
		logIn("nfc", "secret");
		scan("04A1000009");
		// Equipment scanned with no audit open is refused and not remembered.
		assertTrue(shows("Open an audit to add this equipment to it."));
		click("OK");
		scan("04A1000001");
		// The objects are fetched on demand for customer 70.
		assertEquals("70", last("/get_objects").get("CustomerID"));
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
		assertEquals(7012, activity.objServer.currAuditInfo.nLocationsId);
		// With the audit open, the same equipment scan now adds it.
		scan("04A1000009");
		assertTrue(shows("Equipment added successfully."));
		click("OK");
		// another tag scanned before the send leaves the audit's tag as it was
		scan("04A1000008");
		click("OK");
		// the object's area field
		pick("Office");
		click("Send");
		service.SendQueue();
		JSONObject a = lastAudit();
		assertEquals(701, a.getInt("ObjectID"));
		assertEquals("04A1000001", a.getString("TagNumber"));
		// ActionResultID links the audit to the scan record stored for tag 1.
		assertEquals(server.Find("tag_scans", "TagID", 1).getInt("ID"), a.getInt("ActionResultID"));
		assertEquals("[9]", a.getJSONArray("Equipment").toString());
		// No area was chosen here, so AreaID is sent as "-1", unlike the registered tag's audit,
		// which sent 12.
		assertEquals("[{\"AreaID\":\"-1\",\"CafID\":\"7301\",\"Result\":\"2\"}]", a.getJSONArray("AreaCafs").toString());
	}

	@Test
	public void aVisitIsQueuedWithThePositionAndATrainingAuditCompletesTheTagsTask() throws Exception {
		// The position is set before the scan so that the queued visit can carry it.
		locate(53.8, -1.55);
		logIn("nfc", "secret");
		scan("04A1000007");
		assertTrue(shows("A visit or an audit?"));
		click("Visit");
		click("OK");
		service.SendQueue();
		JSONObject v = server.Table("tag_visits").getJSONObject(0);
		assertEquals(7, v.getInt("TagID"));
		assertEquals("visit", v.getString("Kind"));
		// Coordinates are written as latitude and longitude joined by a colon.
		assertEquals("53.8:-1.55", v.getString("Coordinates"));

		scan("04A1000005");
		click("Training audit");
		// The checkbox label is found with its leading space, as it is shown.
		assertTrue(((CheckBox) find(" Training audit")).isChecked());
		click("Send");
		service.SendQueue();
		JSONObject a = lastAudit();
		assertTrue(a.getBoolean("IsTraining"));
		// TaskID 8 comes from the scanned tag, not from a task picked in the list.
		assertEquals(8, a.getInt("TaskID"));
		// the task is completed
		assertEquals(3, server.Find("tasks", "ID", 8).getInt("Status"));
	}

	@Test
	public void aCafScanQueuesItsSublocationsFieldsAndPhotoAfterTheTagScannedBefore() throws Exception {
		logIn("nfc", "secret");
		// a form closed unsent is not the tag scanned before
		scan("04A1000003");
		// Cancelling tag 3's form must leave no "previous tag", which the check on the first caf
		// result later confirms.
		activity.dlgTag.cancel();
		scan("04A1000002");
		assertTrue(shows("Lab corridor"));
		click("Send");
		// The required-field message appears as a dialog, so OK has to close it before editing.
		assertTrue(shows("Notes field is required"));
		click("OK");
		find(" Wet floor sign out").performClick();
		field("Notes").setText("Mopped");
		assertEquals(15604, takePhoto("Attach photo", () -> activity.photoFile));
		click("Send");
		click("OK");
		scan("04A1000003");
		click("Send");
		service.SendQueue();

		JSONObject r = server.Table("caf_results").getJSONObject(0);
		assertEquals(2, r.getInt("TagID"));
		assertEquals(70112, r.getInt("SublocationID"));
		// No PreviousTagID is sent, because tag 3's form was cancelled rather than sent.
		assertFalse(r.has("PreviousTagID"));
		// The ticked checkbox is sent as Value "1" and the notes as their text, each under its caf
		// id.
		assertEquals("[{\"ID\":\"7402\",\"Value\":\"1\"},{\"ID\":\"7403\",\"Value\":\"Mopped\"}]", r.getJSONArray("Cafs").toString());
		assertEquals(7402, r.getJSONArray("Images").getJSONObject(0).getInt("CafID"));
		JSONObject next = server.Table("caf_results").getJSONObject(1);
		assertEquals(3, next.getInt("TagID"));
		// The second result names tag 2 as previous, since tag 2 was the last caf form actually
		// sent.
		assertEquals(2, next.getInt("PreviousTagID"));
	}

	@Test
	public void aChecklistAndABinsWeightAreSent() throws Exception {
		logIn("nfc", "secret");
		scan("04A1000004");
		assertTrue(shows("Kitchen close-down"));
		find(" Ovens off").performClick();
		find(" Doors shut").performClick();
		field("Comment").setText("Fridge 2 noisy");
		click("Send");
		JSONObject r = server.Table("tag_task_results").getJSONObject(0);
		// 121 is the nested item ticked as "Doors shut", listed after its parent item 11.
		assertEquals("[11,121]", r.getJSONArray("Checked").toString());
		assertEquals("Fridge 2 noisy", r.getString("Comment"));

		click("OK");
		scan("04A1000006");
		((EditText) beside("Weight of the bin", EditText.class)).setText("12.5");
		click("OK");
		assertTrue(shows("The result has been saved."));
		// The delta of 0 demands the exact weight, 12.5, which is representable in a double.
		assertEquals(12.5, server.Find("tag_scans", "TagID", 6).getDouble("Weight"), 0);
	}

	@Test
	public void anActivityStartsOnOneScanAndEndsOnTheNextWithItsQuestions() throws Exception {
		logIn("nfc", "secret");
		scan("04A100000A");
		assertTrue(shows("Activity Started!"));
		click("OK");
		scan("04A100000A");
		assertTrue(shows("Activity Finished!"));
		field("Rooms cleaned").setText("12");
		field("Issues found").setText("None");
		click("Send");
		JSONObject round = server.Find("tag_scans", "TagID", 10);
		// The second scan of the same tag finishes the activity the first scan started, setting
		// EndTime on the same record.
		assertTrue(round.has("EndTime"));
		// Answers keep the order of the questions, each as a K/V pair.
		assertEquals("[{\"K\":\"Rooms cleaned\",\"V\":\"12\"},{\"K\":\"Issues found\",\"V\":\"None\"}]", round.getJSONArray("Answers").toString());
	}

	// branches

	@Test
	public void aTagThatRequiresGpsIsNotScannedWithoutAPosition() throws Exception {
		logIn("nfc", "secret");
		scan("04A100000C");
		assertTrue(shows("GPS location is required. Please make sure the GPS is turned on and permissions are granted!"));
		// Without a position, no scan record is stored for tag 12.
		assertTrue(server.Where("tag_scans", "TagID", 12).isEmpty());
		click("OK");
		locate(51.5, -0.12);
		scan("04A100000C");
		assertTrue(shows("Night checkpoint registered."));
		assertEquals("51.5:-0.12", server.Find("tag_scans", "TagID", 12).getString("Coordinates"));
	}

	@Test
	public void withoutTheServersAnswerTheOfflineTagListGivesTheAction() throws Exception {
		logIn("nfc", "secret");
		// The server is stopped only after logIn, so the action comes from the tag list loaded at
		// log-in.
		server.Stop();
		scan("04A1000004");
		// the checklist's nested items belong to the tag of the list
		assertTrue(shows(" Doors shut"));
		scan("04A1000008");
		assertTrue(shows("Activity registered!"));
		// The shared server field is restarted because this test stopped it.
		server = StubServer.Start(0);
	}

	@Test
	public void offlineATagsAuditAndAnObjectsNewAuditOpenFromTheLoadedQuestionsAndAreStoredOnceTheServerAnswers() throws Exception {
		logIn("nfc", "secret");
		// The port is kept so that the server can listen again where the app already sends.
		int nPort = server.Port();
		server.Stop();
		scan("04A1000001");
		answer("Fire doors closed", 0);
		click("Send");
		click("OK");
		// the next audit starts from the loaded questions, not from the audit sent
		click("New audit");
		// -1 is what a RadioGroup returns when no button is checked.
		assertEquals(-1, radios("Fire doors closed").getCheckedRadioButtonId());
		click("Send");
		click("OK");
		int nAudits = server.Table("audits").length();
		service.SendQueue();
		// With the server down, SendQueue stores nothing, and both audits stay queued.
		assertEquals(nAudits, server.Table("audits").length());
		server.Listen(nPort);
		service.SendQueue();
		// Once the server listens again, both queued audits arrive, the tag's audit first.
		assertEquals(nAudits + 2, server.Table("audits").length());
		assertEquals("04A1000001", server.Table("audits").getJSONObject(nAudits).getString("TagNumber"));
		assertEquals(701, lastAudit().getInt("ObjectID"));
	}

	@Test
	public void aCafScanThatFailsKeepsWhatWasEntered() throws Exception {
		// a tag at a sublocation whose location the server does not name
		server.Table("tags").put(new JSONObject("{\"ID\":20,\"TagNumber\":\"04A1000014\",\"CustomerID\":70,\"ObjectID\":701,\"SublocationID\":70112,"
				+ "\"Label\":\"Side corridor\",\"Action\":\"caf_scan\"}"));
		logIn("nfc", "secret");
		scan("04A1000014");
		field("Notes").setText("Mopped");
		click("Send");
		click("OK");
		assertTrue(shows("Side corridor"));
		// After the failed send, the form is shown again with the entered notes kept.
		assertEquals("Mopped", field("Notes").getText().toString());
	}

	// helpers

	/** The NFC reader finds a tag: Android hands MainActivity the tag's intent with its id. */
	private void scan(String strHex) throws Exception {
		// Two hex digits make one byte. With an odd length, the last digit is dropped.
		byte[] arId = new byte[strHex.length() / 2];
		for (int i = 0; i < arId.length; i++)
			arId[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		// onNewIntent is called directly, standing in for the NFC dispatch of a real device.
		activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, arId));
		// Waiting for idle lets the lookups and dialogs the scan triggers finish before the test
		// checks them.
		waitIdle();
	}

	/** The device's position. */
	private void locate(double dbLat, double dbLon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(dbLat);
		l.setLongitude(dbLon);
		l.setTime(System.currentTimeMillis());
		// The shadow LocationManager now returns this fix as the last known GPS location.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Chooses strItem in the shown dropdown that offers it. */
	private void pick(String strItem) throws Exception {
		// The first dropdown, in views() order, that offers the item wins, so an item offered by
		// two dropdowns always picks the earlier one.
		for (View v : views())
			if (v instanceof Spinner)
				for (int i = 0; i < ((Spinner) v).getCount(); i++)
					if (((Spinner) v).getItemAtPosition(i).toString().equals(strItem)) {
						((Spinner) v).setSelection(i);
						// With real spinner selection on, the app's listener runs during this
						// wait, so anything it loads is ready before the next pick.
						waitIdle();
						return;
					}
		throw new AssertionError("no dropdown offers " + strItem);
	}

	private JSONObject lastAudit() throws Exception {
		// The last row of the audits table. On an empty table, getJSONObject(-1) throws
		// JSONException.
		return server.Table("audits").getJSONObject(server.Table("audits").length() - 1);
	}
}
