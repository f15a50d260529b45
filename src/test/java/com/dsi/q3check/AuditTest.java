/*
 * Robolectric tests that drive the audit screens by the labels a user sees, through helpers
 * inherited from AppTestBase, and then check the JSON the stub server stored. A sent audit is only
 * written to the AuditFIFO queue file. It reaches the server's store when a test calls SendQueue
 * on the service built in realSpinnersAndSender. Sent audits are appended after the seed's, so the
 * count taken before each test lets sentAudit(k) find the k-th audit the test sent. Several tests
 * change the server's store before opening a screen, so that the app reads the changed
 * configuration when it builds the form.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.custom.GUI.ExtendedRadioGroup;
import com.dsi.q3check.custom.TwoWayHashmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuditTest extends AppTestBase {

	/**
	 * A new instance is built for each test. Nothing leaves the queue until a test calls
	 * SendQueue, so a test can check the queue file and the server's requests in between.
	 */
	private BackgroundCommService service;

	// dropdowns tell their listener of a selection after layout, as on a device; the queue's
	// sender is created as the app's start creates it, on this run's files
	@Before
	public void realSpinnersAndSender() throws Exception {
		// The property is cleared again in plainSpinners after each test, so it stays set only for
		// this class's tests.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		service = Robolectric.buildService(BackgroundCommService.class).create().get();
		// The count is taken before the test sends anything. Every index that sentAudit computes
		// is offset by it.
		nSeedAudits = server.store.getJSONArray("audits").length();
	}

	/** The seed's audits come first in the store; k counts the ones the test sends. */
	int nSeedAudits;

	/**
	 * k is 0-based in sending order. An index past the stored audits makes getJSONObject throw a
	 * JSONException instead of returning null.
	 */
	private JSONObject sentAudit(int k) throws Exception {
		return server.store.getJSONArray("audits").getJSONObject(nSeedAudits + k);
	}

	@After
	public void plainSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void objectsAreListedByCityWithTheBackgroundOfTheirType() throws Exception {
		logIn("auditor", "secret");
		click("Northfield Offices");
		assertEquals(MainActivity.Pages.PAGE_OBJECTS, activity.CurrPage);
		assertTrue(texts().containsAll(java.util.Arrays.asList("Leeds", "Head Office", "York", "Depot")));
		// The check compares constant states because getDrawable returns a new Drawable on each
		// call, and drawables from one resource share one state.
		assertEquals(activity.getDrawable(R.drawable.item_rounded_corner_gold).getConstantState(), find("Head Office").getBackground().getConstantState());
		assertEquals(activity.getDrawable(R.drawable.item_rounded_corner_silver).getConstantState(), find("Depot").getBackground().getConstantState());
		clickItem("Depot");
		assertEquals(MainActivity.Pages.PAGE_OBJECT, activity.CurrPage);
		// In the seed, Depot is object 12. Other tests in this class edit that object's record in
		// the store.
		assertEquals(12, activity.objServer.GetActiveObject().nId);
		assertTrue(shows("New audit"));
	}

	@Test
	public void aNewAuditGoesThroughTheQueueAndIsListedWithItsScore() throws Exception {
		newAudit("Northfield Offices", "Head Office");
		// the object's own choice, its default
		assertEquals("Mystery shopper", ((Spinner) beside("Performed by", Spinner.class)).getSelectedItem());
		choose("Performed by", "Joint audit");
		field("Joint auditor").setText("Bob Ray");
		field("Supervisor").setText("Ann Lee");
		answer("Entrance is clean", 3);
		answer("Fire exits are signed", 1);
		type("Answer", "5 visitors");
		field("Log checked on").setText("15/12/2026");
		answer("Food storage", 3);
		answer("Fryer oil", 1);
		answer("Soap and towels stocked", 1);
		choose("Sign type", "Assembly point");
		find(" Lights tested").performClick();
		field("Allergens listed").setText("Nuts, Milk");
		field("Oil used").setText("Sunflower");
		type("Liters", "5");
		type("Comment", "Door mat is new");
		type("Send the audit to (e-mail)", "boss@example.com");
		// The score on the form updates as answers are given, before anything is sent or queued.
		assertTrue(shows("Score: 81.25%"));

		// a photo of a field through the camera (the checkbox's, the first)
		assertEquals(15604, takePhoto("Attach photo", () -> activity.photoFile));

		click("Send");
		assertTrue(shows("The audit has been saved and is being sent."));
		// Send only queues the audit. The server has received no /send_audit request until
		// SendQueue runs.
		assertTrue(server.Received("/send_audit").isEmpty());
		service.SendQueue();
		// An empty queue file after SendQueue shows that every entry this audit added was accepted
		// and removed.
		assertEquals(0, AuditFIFO.ReadFromFile().size());

		JSONObject a = sentAudit(0);
		assertEquals(11, a.getInt("ObjectID"));
		assertEquals(2, a.getInt("AuditType"));
		// The joint auditor's name goes in the audit's PerformedByCafs, under the performed-by
		// field's own ID, and not in its Cafs.
		assertEquals("[{\"ID\":603,\"Value\":\"Bob Ray\"}]", a.getJSONArray("PerformedByCafs").toString());
		// the custom scale's N/A goes as code 11 and does not count: (75 + 100 + 50 + 100) / 400
		assertEquals(81.25, a.getDouble("Score"), 0.001);
		assertFalse(a.getBoolean("Failed"));
		JSONArray answers = a.getJSONArray("Answers");
		assertEquals(4, answers.getJSONObject(0).getInt("Code"));
		assertEquals("Door mat is new", answers.getJSONObject(0).getString("Comment"));
		assertEquals("5 visitors", answers.getJSONObject(2).getString("Text"));
		assertEquals(11, answers.getJSONObject(3).getInt("Code"));
		assertEquals("[{\"ID\":513,\"Value\":\"2\"},{\"ID\":514,\"Value\":\"1\"}]", answers.getJSONObject(1).getJSONArray("Cafs").toString());
		assertEquals("1,2", answers.getJSONObject(3).getJSONArray("Cafs").getJSONObject(0).getString("Value"));
		// The oil field sends the chosen oil codes and the liters as two parallel arrays, one
		// element per oil row.
		assertEquals("{\"ID\":517,\"Value\":[\"1\"],\"Liters\":[\"5\"]}", answers.getJSONObject(4).getJSONArray("Cafs").getJSONObject(0).toString());
		assertEquals("Ann Lee", a.getJSONArray("Cafs").getJSONObject(0).getString("Value"));
		JSONObject img = a.getJSONArray("Images").getJSONObject(0);
		assertEquals(4, img.getInt("Type"));
		assertEquals(1002, img.getInt("QuestionID"));
		assertEquals(514, img.getInt("CafID"));
		// The stored copy of the photo is found by the last path segment of its URL inside the
		// stub server's file directory. Its bytes are read as UTF-8 and compared whole.
		assertEquals("jpeg", new String(Files.readAllBytes(new File(server.fileDir, new File(img.getString("URL")).getName()).toPath()), StandardCharsets.UTF_8));
		JSONArray mails = server.store.getJSONArray("mails");
		// Two mails go out in this order: the first to the logged-in auditor, the second to the
		// address typed on the form.
		assertEquals("auditor@example.com", mails.getJSONObject(0).getString("To"));
		assertEquals("boss@example.com", mails.getJSONObject(1).getString("To"));

		click("OK");
		click("Audits");
		// Each row of the audit list reads as the date, the object name and the score, separated
		// by two spaces each.
		assertTrue(shows(a.getString("Date") + "  Head Office  81.25%"));
	}

	@Test
	public void aPastAuditOpensReadOnlyAndItsPdfDownloads() throws Exception {
		logIn("auditor", "secret");
		click("Northfield Offices");
		clickItem("Head Office");
		click("Audits");
		clickItem("2026-11-20 10:30:00  Head Office  85%");
		assertEquals(MainActivity.Pages.PAGE_VIEW_AUDIT, activity.CurrPage);
		ExtendedRadioGroup entrance = radios("Entrance is clean");
		assertEquals(3, entrance.getCheckedRadioButtonIndex());
		// The read-only view keeps the saved answer checked but disables its buttons and its
		// fields.
		assertFalse(entrance.getRadioButtonAt(0).isEnabled());
		assertFalse(field("What stands out").isEnabled());
		assertEquals("Fresh flowers", field("What stands out").getText().toString());
		for (String strText : new String[] { "Comment: Mat is worn", "Remedial action: Replace the mat", "12 visitors signed in", "Assembly point",
				"Nuts, Milk", "Filter changed", "Signed by: Jane Smith", "Reception - 87.5%", server.Url() + "/files/seed_entrance.jpg" })
			assertTrue(strText, shows(strText));
		assertFalse(shows("What needs doing"));

		click("Download PDF");
		File pdf = new File(activity.getCacheDir(), "audit_4001.pdf");
		// The PDF arrives asynchronously. The loop polls up to 500 times at 10 ms, about five
		// seconds, and leaves a timeout to the file assertion below.
		for (int i = 0; i < 500 && !shows("The PDF has been saved: " + pdf.getPath()); i++) {
			Thread.sleep(10);
			waitIdle();
		}
		// ISO-8859-1 maps every byte to one char, so the binary file can be read as text without
		// decoding errors and checked for its header.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		click("OK");

		back();
		assertEquals(MainActivity.Pages.PAGE_VIEW_AUDITS, activity.CurrPage);
		// a customer without PDF reports offers none
		server.Find("customers", "ID", 1).put("PdfReports", false);
		clickItem("2026-10-05 14:00:00  Head Office  30%");
		assertFalse(shows("Download PDF"));
	}

	@Test
	public void anotherAreaOfTheTargetContinuesAfterTheSend() throws Exception {
		newAudit("Riverside Retail", "High Street Store");
		choose("Region", "North");
		choose("Area", "Fitting rooms");
		answer("Aisles are clear", 1);
		find(" Training audit").performClick();
		assertTrue(shows("This audit will be saved as a training audit."));
		click("Send");
		service.SendQueue();
		// Yes answers the question, asked after the send, whether to continue with another area of
		// the same target.
		click("Yes");
		// the area just audited is started: only the other one is offered
		assertFalse(shows("Fitting rooms"));
		click("Tills");
		assertTrue(Globals.bContinueAuditWithAnotherArea);
		assertTrue(shows("Area: Tills"));
		// nAnswer 0 means unanswered. Elsewhere slot 1 is stored as 2 and slot 5 as 6, so nAnswer
		// is the slot plus one.
		assertEquals(0, activity.objServer.GetActiveObject().arqGroups[1].arQuestion[0].nAnswer);
		answer("Aisles are clear", 0);
		click("Send");
		service.SendQueue();
		// The queue sends in order, so audit 0 is the first area, Fitting rooms (area 2), and
		// audit 1 is Tills (area 1).
		assertEquals(2, sentAudit(0).getInt("RiskAreaID"));
		assertTrue(sentAudit(0).getBoolean("IsTraining"));
		assertEquals(1, sentAudit(1).getInt("RiskAreaID"));
		assertEquals(1, sentAudit(1).getInt("MultiTargetID"));
		// Slot 0 goes out as code 1, one above the slot.
		assertEquals(1, sentAudit(1).getJSONArray("Answers").getJSONObject(0).getInt("Code"));
		click("Yes");
		// After both areas of the target have audits, a third Yes finds no area left.
		assertTrue(shows("There is no other area to audit."));
	}

	@Test
	public void anotherAreaSendsWhereTheFirstAreasAnswerNeededAPhoto() throws Exception {
		// org.json's tokener accepts the unquoted keys and values. This config asks for a photo
		// when a type-17 answer equals 1, and keeps continuation to another area on.
		server.Find("objects", "ID", 21).put("AuditConfig", new JSONArray("[{key: continue_audit_with_other_area},"
				+ " {key: required_images_answer_types, data: [{type: 17, answer: 1, compare: '='}]}]"));
		newAudit("Riverside Retail", "High Street Store");
		choose("Region", "North");
		choose("Area", "Fitting rooms");
		answer("Aisles are clear", 0);
		takePhoto("Attach photo to the answer", () -> activity.photoFile);
		click("Send");
		service.SendQueue();
		// The answer's photo is sent as image type 3. The first test's photo of a field went as
		// type 4.
		assertEquals(3, sentAudit(0).getJSONArray("Images").getJSONObject(0).getInt("Type"));
		click("Yes");
		click("Tills");
		answer("Aisles are clear", 1);
		click("Send");
		service.SendQueue();
		assertEquals(1, sentAudit(1).getInt("RiskAreaID"));
		// The second area sends its own answer: slot 1 becomes code 2. The first area's photo
		// requirement does not block this send.
		assertEquals(2, sentAudit(1).getJSONArray("Answers").getJSONObject(0).getInt("Code"));
	}

	@Test
	public void theLastAuditsOfALocationOpenFromTheForm() throws Exception {
		String strToday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Giving audit 4003 today's date makes it one of the location's recent audits, listed as
		// "today  75%".
		server.Find("audits", "ID", 4003).put("Date", strToday);
		newAudit("Riverside Retail", "High Street Store");
		answer("Aisles are clear", 1);
		choose("Region", "North");
		choose("Area", "Fitting rooms");
		// The last audits appear only once a location is chosen, not for region and area alone.
		assertFalse(shows("Last audits"));
		// the location rebuilds the form with what was chosen
		choose("Location", "Ground floor");
		assertTrue(shows("Fitting rooms"));
		click(strToday + "  75%");
		assertEquals(MainActivity.Pages.PAGE_VIEW_AUDIT, activity.CurrPage);
		assertEquals(2, radios("Tills are tidy").getCheckedRadioButtonIndex());
		back();
		// Going back from the viewed audit returns to the unsent form with its choices and answers
		// intact.
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
		assertEquals("Ground floor", ((Spinner) beside("Location", Spinner.class)).getSelectedItem());
		assertEquals(1, radios("Aisles are clear").getCheckedRadioButtonIndex());
		// Slot 1 is held as nAnswer 2, the slot plus one.
		assertEquals(2, activity.objServer.GetActiveObject().arqGroups[0].arQuestion[0].nAnswer);
		// the form's calculated field follows its source again
		field("Tills in use").setText("4");
		assertEquals("2", field("Tills idle").getText().toString());
	}

	// the rules the jobs rest on

	@Test
	public void theFormsChecksStopTheSendWithTheirMessage() throws Exception {
		newAudit("Northfield Offices", "Head Office");
		click("Send");
		// The checks run one at a time, in the order this test meets them: required fields, then
		// the shown performed-by fields, then the date format, then the e-mail list. Each check
		// stops the send with its own dialog.
		assertTrue(shows("Supervisor field is required"));
		click("OK");
		field("Supervisor").setText("Ann Lee");
		field("Log checked on").setText("2026-12-15");
		// the performed-by fields shown are checked too
		choose("Performed by", "Joint audit");
		click("Send");
		assertTrue(shows("Joint auditor field is required"));
		click("OK");
		field("Joint auditor").setText("Bob Ray");
		click("Send");
		assertTrue(shows("Log checked on field is not in the correct format (dd/mm/yyyy)"));
		click("OK");
		field("Log checked on").setText("15/12/2026");
		type("Send the audit to (e-mail)", "boss@");
		click("Send");
		assertTrue(shows("Please enter valid e-mail addresses."));
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
		// A send the checks refuse leaves the form open and queues nothing.
		assertEquals(0, AuditFIFO.ReadFromFile().size());
		click("OK");
		// a list with a space after each separator
		type("Send the audit to (e-mail)", "boss@example.com, ops@example.com; hr@example.com");
		click("Send");
		assertTrue(shows("The audit has been saved and is being sent."));
	}

	@Test
	public void theScopeKeepsOnlyItsGroupsInTheFormAndTheAudit() throws Exception {
		// questions locked by option belong to a lock_questions field: the scope keeps its own listener
		server.Find("objects", "ID", 11).getJSONArray("AuditConfig").put(new JSONObject("{key: arriva_audit_type_options, data: [{OptionValue: 1, QuestionsID: [1001]}]}"));
		newAudit("Northfield Offices", "Head Office");
		answer("Entrance is clean", 3);
		field("Supervisor").setText("Ann Lee");
		choose("Audit scope", "Front of house");
		assertTrue(shows("Reception"));
		assertFalse(shows("Kitchen"));
		assertFalse(shows("Washrooms"));
		// Changing the scope rebuilds the form but keeps the answers and field values already
		// entered.
		assertEquals(3, radios("Entrance is clean").getCheckedRadioButtonIndex());
		assertEquals("Ann Lee", field("Supervisor").getText().toString());
		field("Log checked on").setText("15/12/2026");
		click("Send");
		service.SendQueue();
		JSONObject a = sentAudit(0);
		// Only the scope's group is sent: its three answers, and a single group mark for group
		// 101.
		assertEquals(3, a.getJSONArray("Answers").length());
		assertEquals(101, a.getJSONArray("GroupMarks").getJSONObject(0).getInt("GroupID"));
		// The scope's own field goes second in the audit's Cafs, carrying the chosen option's
		// code.
		assertEquals("2", a.getJSONArray("Cafs").getJSONObject(1).getString("Value"));
	}

	@Test
	public void aRebuildKeepsAndSendsTheMultiselectAndTheOilRows() throws Exception {
		newAudit("Northfield Offices", "Head Office");
		field("Supervisor").setText("Ann Lee");
		field("Log checked on").setText("15/12/2026");
		field("Allergens listed").setText("Nuts, Milk");
		field("Oil used").setText("Rapeseed");
		type("Liters", "5");
		// a second oil row: the last fleet number and amount boxes
		click("Add");
		// The loop keeps the last box that matches each hint. The added row's boxes come after the
		// first row's in view order. The "" + hint form also copes with a null hint.
		EditText oil = null, liters = null;
		for (View v : views()) {
			if (v instanceof EditText && "Fleet Number".equals("" + ((EditText) v).getHint()))
				oil = (EditText) v;
			if (v instanceof EditText && "Liters".equals("" + ((EditText) v).getHint()))
				liters = (EditText) v;
		}
		oil.setText("Sunflower");
		liters.setText("7");
		// another performed-by rebuilds the form
		choose("Performed by", "Self audit");
		assertEquals("Nuts, Milk", field("Allergens listed").getText().toString());
		assertEquals("Rapeseed", field("Oil used").getText().toString());
		// The second row's oil survives the rebuild as text somewhere on the form, although no
		// field label finds it.
		assertTrue(texts().contains("Sunflower"));
		// a field after the oil field
		field("Fryer condition").setText("Worn");
		click("Send");
		service.SendQueue();
		JSONArray answers = sentAudit(0).getJSONArray("Answers");
		assertEquals("1,2", answers.getJSONObject(3).getJSONArray("Cafs").getJSONObject(0).getString("Value"));
		// The rows keep their order through the rebuild: the first row's oil (code 2) and 5
		// liters, then Sunflower (code 1) and 7 liters.
		assertEquals("{\"ID\":517,\"Value\":[\"2\",\"1\"],\"Liters\":[\"5\",\"7\"]}", answers.getJSONObject(4).getJSONArray("Cafs").getJSONObject(0).toString());
		assertEquals("{\"ID\":518,\"Value\":\"Worn\",\"Comment\":\"\"}", answers.getJSONObject(4).getJSONArray("Cafs").getJSONObject(1).toString());
	}

	@Test
	public void anAnswerTheObjectsRulesNameNeedsItsCommentAndRemedialAction() throws Exception {
		newAudit("Harlow Care Homes", "Rose House");
		answer("Carpet is clean", 0);
		click("Send");
		// A missing comment is reported before a missing remedial action, so the two dialogs come
		// in this order.
		assertTrue(shows("Carpet is clean: this answer needs a comment."));
		click("OK");
		type("Comment", "Stain by the door");
		click("Send");
		assertTrue(shows("Carpet is clean: this answer needs a remedial action."));
		click("OK");
		type("Remedial action", "Shampoo the carpet");
		click("Send");
		service.SendQueue();
		JSONObject ans = sentAudit(0).getJSONArray("Answers").getJSONObject(0);
		assertEquals("Stain by the door", ans.getString("Comment"));
		assertEquals("Shampoo the carpet", ans.getString("RemedialAction"));
	}

	@Test
	public void eachCopiedGroupAfterTheFirstSendsItsAdditionalInformation() throws Exception {
		newAudit("Harlow Care Homes", "Ivy House");
		// The Garden group is absent until the rooms choice adds its copy.
		assertFalse(shows("Garden"));
		choose("Rooms audited", "Day room and garden");
		type("Additional information", "Bench repainted");
		click("Send");
		service.SendQueue();
		// The group's ID is sent as a string, and only the copied group's information appears.
		assertEquals("[{\"GroupID\":\"303\",\"AdditionalValue\":\"Bench repainted\"}]", sentAudit(0).getJSONArray("AdditionalInformation").toString());
	}

	@Test
	public void theDefaultAnswerTheLockAndTheScoresFollowTheObjectsConfig() throws Exception {
		newAudit("Harlow Care Homes", "Rose House");
		// The object's configuration preselects button 1 before the user answers anything.
		assertEquals(1, radios("Windows are clean").getCheckedRadioButtonIndex());
		answer("Carpet is clean", 1);
		answer("Fire door is shut", 0);
		// Once answered, the locked question disables its other buttons.
		assertFalse(radios("Fire door is shut").getRadioButtonAt(1).isEnabled());
		// 200 of 300, rounded
		assertTrue(shows("Score: 67%"));
		choose("Performed by", "Joint audit");
		// The performed-by rebuild keeps the locked answer and the lock.
		assertEquals(0, radios("Fire door is shut").getCheckedRadioButtonIndex());
		assertFalse(radios("Fire door is shut").getRadioButtonAt(1).isEnabled());
		click("Send");
		service.SendQueue();
		// the windows and the fire door: 100 of 200
		assertEquals("{\"Upkeep\":\"50.00\"}", sentAudit(0).getJSONObject("CustomQuestionSetScores").toString());
	}

	@Test
	public void aCalculatedFieldFollowsItsSources() throws Exception {
		newAudit("Northfield Offices", "Head Office");
		EditText area = field("Fridge area (m2)");
		assertFalse(area.isEnabled());
		field("Fridge length (m)").setText("2");
		// The calculated field stays empty until both of its sources have values.
		assertEquals("", area.getText().toString());
		field("Fridge width (m)").setText("3");
		assertEquals("6", area.getText().toString());
		field("Fridge width (m)").setText("1.25");
		// The product is shown without trailing zeros: 2 × 3 shows as 6, and 2 × 1.25 as 2.5.
		assertEquals("2.5", area.getText().toString());
	}

	@Test
	public void answerButtonsFollowTheAnswerTypeWithTheNASlotLast() throws Exception {
		newAudit("Northfield Offices", "Head Office");
		// This answer type gives six buttons, and the last of them is the N/A slot.
		assertEquals(6, radios("Entrance is clean").getRadioButtonCount());
		assertEquals(3, radios("Fire exits are signed").getRadioButtonCount());
		// the custom scale: its labels, then N/A
		ExtendedRadioGroup food = radios("Food storage");
		assertEquals(4, food.getRadioButtonCount());
		assertEquals("Good", food.getRadioButtonAt(2).getText().toString());
		assertEquals("N/A", food.getRadioButtonAt(3).getText().toString());
		// hide_not_available drops the N/A slot
		assertEquals(2, radios("Soap and towels stocked").getRadioButtonCount());
		assertNull(activity.objServer.GetActiveObject().arqGroups[0].arQuestion[2].questRadioGroup);
		// the N/A code does not count in the score
		answer("Entrance is clean", 5);
		// Slot 5, the N/A button, is stored as 6. With only an N/A answer there is nothing to
		// score, so the score shows 0%.
		assertEquals(6, activity.objServer.GetActiveObject().arqGroups[0].arQuestion[0].nAnswer);
		assertTrue(shows("Score: 0%"));
		answer("Entrance is clean", 1);
		answer("Fire exits are signed", 1);
		assertTrue(shows("Score: 62.5%"));
	}

	@Test
	public void aRenamedTargetAndRemovedAnswerButtonsAreGoneFromWhereTheyWere() throws Exception {
		newAudit("Riverside Retail", "High Street Store");
		// a target put again under a new name is found under that name only
		TwoWayHashmap<Integer, String> targets = activity.objServer.GetActiveClient().mapMultiTargets;
		// Putting key 1 again replaces its name. The reverse lookup of the old name must then
		// return null, not the stale key.
		targets.put(1, "North east");
		assertNull(targets.getSwapped("North"));
		assertEquals(1, (int) targets.getSwapped("North east"));
		// removed answer buttons leave the group's rows
		ExtendedRadioGroup answers = radios("Aisles are clear");
		RadioButton first = answers.getRadioButtonAt(0);
		answers.removeAllButtons();
		// Removing the buttons detaches each one from its parent view, not only from the group's
		// list.
		assertNull(first.getParent());
	}

	@Test
	public void fieldsShowBelowOrAboveAnAnswer() throws Exception {
		newAudit("Northfield Offices", "Head Office");
		// unanswered: at most 2 shows "What needs doing", from 4 on "What stands out"
		assertTrue(shows("What needs doing"));
		assertFalse(shows("What stands out"));
		// Each row holds the slot answered, whether "What needs doing" shows (1) and whether "What
		// stands out" shows (1).
		int[][] cases = { { 1, 1, 0 }, { 2, 0, 0 }, { 4, 0, 1 }, { 5, 0, 0 } };
		for (int[] c : cases) {
			answer("Entrance is clean", c[0]);
			assertEquals("slot " + c[0], c[1] == 1, shows("What needs doing"));
			assertEquals("slot " + c[0], c[2] == 1, shows("What stands out"));
		}
	}

	@Test
	public void theQueueKeepsAPacketTheServerRefusedAndSendsItLater() throws Exception {
		newAudit("Northfield Offices", "Depot");
		field("Log checked on").setText("15/12/2026");
		click("Send");
		click("OK");
		// The refusal applies to the next /send_audit request only, so the later SendQueue is
		// accepted.
		server.AnswerRawOnce("/send_audit", "{\"Status\":{\"Error\":5,\"ErrorString\":\"Busy\"},\"Data\":null}");
		service.SendQueue();
		assertEquals(1, server.Received("/send_audit").size());
		assertEquals(nSeedAudits, server.store.getJSONArray("audits").length());
		// The refused audit stays queued. One audit takes two entries of the queue file, so two
		// audits give 4.
		assertEquals(2, AuditFIFO.ReadFromFile().size());
		// a second audit is appended behind the first
		click("New audit");
		field("Log checked on").setText("16/12/2026");
		click("Send");
		assertEquals(4, AuditFIFO.ReadFromFile().size());
		service.SendQueue();
		assertEquals(0, AuditFIFO.ReadFromFile().size());
		assertEquals(nSeedAudits + 2, server.store.getJSONArray("audits").length());
		// RequestID follows queue order: the refused audit still goes out first with 0, and the
		// later one with 1.
		assertEquals(0, sentAudit(0).getInt("RequestID"));
		assertEquals(1, sentAudit(1).getInt("RequestID"));
	}

	@Test
	public void anAuditOfANewSessionIsStoredAndListedToo() throws Exception {
		for (int i = 0; i < 2; i++) {
			newAudit("Northfield Offices", "Depot");
			field("Log checked on").setText("15/12/2026");
			click("Send");
			click("OK");
			service.SendQueue();
			// Pressing back until the login page ends the session, so the next audit starts from a
			// new login.
			while (activity.CurrPage != MainActivity.Pages.PAGE_LOGIN)
				back();
		}
		assertEquals(nSeedAudits + 2, server.store.getJSONArray("audits").length());
		logIn("auditor", "secret");
		click("Northfield Offices");
		clickItem("Depot");
		click("Audits");
		// the Depot has no other audit
		assertEquals(2, texts().stream().filter(t -> t.endsWith("  Depot  0%")).count());
	}

	@Test
	public void anEmptyAuditListShowsNoData() throws Exception {
		logIn("auditor", "secret");
		click("Northfield Offices");
		clickItem("Depot");
		click("Audits");
		assertTrue(shows("No data!"));
		// With no audits, the app shows a message and stays on the object page instead of opening
		// the list.
		assertEquals(MainActivity.Pages.PAGE_OBJECT, activity.CurrPage);
	}

	@Test
	public void theObjectsFieldsKeepTheirValuesThroughARebuild() throws Exception {
		// a select whose first option has no code sends its text; an oil field is an autocomplete
		server.Find("objects", "ID", 12).put("AuditConfig", new JSONArray("[{key: cafs, data: [{Type: select, Label: 'Van size', ID: 1201, Options: [{Option: Small}, {Option: Large, Code: '2'}]},"
				+ " {Type: select, Label: 'Oil brand', ID: 1202, Options: [{Option: Castrol, Code: '1'}, {Option: Shell, Code: '2'}], Configs: [{K: oil_check}]}]}]"));
		newAudit("Northfield Offices", "Depot");
		choose("Van size", "Large");
		field("Oil brand").setText("Shell");
		field("Log checked on").setText("15/12/2026");
		choose("Performed by", "Joint audit");
		// Changing performed-by rebuilds the form, and the autocomplete keeps its typed text.
		assertEquals("Shell", field("Oil brand").getText().toString());
		click("Send");
		service.SendQueue();
		assertEquals("[{\"ID\":1201,\"Value\":\"Large\"},{\"ID\":1202,\"Value\":\"2\"}]", sentAudit(0).getJSONArray("Cafs").toString());
	}

	@Test
	public void aDeviceWritingDecimalCommasReadsAndSendsDecimalPoints() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimal commas. The finally block restores the default so later
		// tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			logIn("auditor", "secret");
			click("Northfield Offices");
			clickItem("Head Office");
			click("Audits");
			clickItem("2026-11-20 10:30:00  Head Office  85%");
			assertTrue(shows("Reception - 87.5%"));
			while (activity.CurrPage != MainActivity.Pages.PAGE_CLIENTS)
				back();
			click("Harlow Care Homes");
			clickItem("Rose House");
			click("New audit");
			answer("Carpet is clean", 1);
			answer("Fire door is shut", 0);
			click("Send");
			service.SendQueue();
			assertEquals("{\"Upkeep\":\"50.00\"}", sentAudit(0).getJSONObject("CustomQuestionSetScores").toString());
			// Two thirds is sent as 66.67 with a decimal point, not a comma.
			assertEquals(66.67, sentAudit(0).getJSONArray("GroupMarks").getJSONObject(0).getDouble("Mark"), 0.001);
		} finally {
			Locale.setDefault(locale);
		}
	}

	// helpers

	private void back() throws InterruptedException {
		// waitIdle lets the page change finish before the next lookup.
		activity.onBackPressed();
		waitIdle();
	}

	/** Chooses strOption in the dropdown beside the label strLabel. */
	private void choose(String strLabel, String strOption) throws InterruptedException {
		// The loop selects every option whose text matches, so a duplicate label ends on the last
		// one. The assertion fails here if no option matched.
		Spinner spin = (Spinner) beside(strLabel, Spinner.class);
		for (int i = 0; i < spin.getCount(); i++)
			if (spin.getItemAtPosition(i).toString().equals(strOption))
				spin.setSelection(i);
		assertEquals(strOption, spin.getSelectedItem().toString());
		// waitIdle lets the selection listener rebuild the form before the caller goes on.
		waitIdle();
	}
}
