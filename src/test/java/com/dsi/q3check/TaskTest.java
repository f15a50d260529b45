/*
 * Robolectric tests of the task features in MainActivity against the stub server: the task list
 * and details, completing a task, starting an audit that completes its task, the new task form,
 * and NotificationActivity. Notification intents are built through NotificationActivity, and the
 * intent it starts is delivered back to MainActivity with onNewIntent. Tests that need queued
 * requests posted build a BackgroundCommService, call SendQueue, and then read the server's tasks
 * or requests.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.dsi.q3check.communication.BackgroundCommService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class TaskTest extends AppTestBase {

	@Test
	public void theTaskListShowsTheUsersTasksAndTheChosenTasksDetails() throws Exception {
		logIn("auditor", "secret");
		click("Tasks");
		assertTrue(shows("Replace the broken light"));
		assertTrue(shows("2030-05-10"));
		assertFalse(shows("Check the fire doors"));
		// The label's parent is the task row, and a completed task's row background comes from
		// task_completed.
		assertEquals(R.drawable.task_completed, shadowOf(((View) find("Clean the loading bay").getParent()).getBackground()).getCreatedFromResId());
		// the first task's details
		assertTrue(shows("Morgan Lee"));
		assertTrue(shows("Head Office"));
		assertTrue(shows("Corridor on the first floor"));
		assertEquals("High", spinner("Priority").getSelectedItem());
		assertEquals("Alex Auditor", spinner("Assignee").getSelectedItem());
		assertFalse(shows("Source"));
		assertTrue(shows("Complete task"));

		click("Audit the depot after the repairs");
		assertTrue(shows("Depot"));
		assertTrue(shows("Start audit to complete task"));
		// Choosing a task for object 12 loads that object's users.
		assertEquals("12", last("/get_object_users").get("ObjectID"));
	}

	@Test
	public void completingATaskMarksItCompletedOnTheServer() throws Exception {
		// The service is built before logIn, so it exists when the completion is queued.
		BackgroundCommService service = commService();
		logIn("auditor", "secret");
		click("Tasks");
		click("Complete task");
		assertFalse(shows("Replace the broken light"));
		// Completing starts an activity, and the intent it was started with is delivered back to
		// MainActivity.
		deliver(shadowOf(activity).getNextStartedActivity());
		service.SendQueue();
		StubServer.Request mark = last("/mark_task");
		assertEquals("1", mark.get("TaskID"));
		assertEquals("1", mark.get("UserID"));
		// Status 3 is what the stub server stores once the task is marked.
		assertEquals(3, server.Find("tasks", "ID", 1).getInt("Status"));
		click("Tasks");
		// After the list is reopened, the local task is flagged completed and the button is gone.
		assertTrue(activity.objServer.arTasks.get(0).bCompleted);
		assertFalse(shows("Complete task"));
	}

	@Test
	public void aTaskForAnAuditStartsAnAuditOfItsObject() throws Exception {
		logIn("auditor", "secret");
		click("Riverside Retail");
		activity.onBackPressed();
		click("Tasks");
		click("Audit the depot after the repairs");
		click("Start audit to complete task");
		deliver(shadowOf(activity).getNextStartedActivity());
		assertEquals("1", last("/get_objects").get("CustomerID"));
		assertEquals(1, activity.objServer.GetActiveClient().nId);
		assertEquals(12, activity.objServer.GetActiveObject().nId);
		assertEquals(3, activity.objServer.curTaskForAudit.nId);
		// the audit's form; sending it completes the task
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
		field("Log checked on").setText("15/12/2026");
		click("Send");
		// commService builds a new instance on each call. This one posts the queue just as a kept
		// instance would.
		commService().SendQueue();
		// The send request carries task 3 under the key as spelled here.
		assertEquals("3", last("/send_audit").get("ComletedTaskID"));
		assertEquals(3, server.Find("tasks", "ID", 3).getInt("Status"));
	}

	@Test
	public void aNewTaskIsSavedWithItsFieldsAndPhotoAndListed() throws Exception {
		// The fixture is extended so that the Region dropdown offers target 7 and the Area
		// dropdown offers area 70 for it.
		server.Find("customers", "ID", 1).put("MultiTargets", new JSONArray("[{\"ID\":7,\"Name\":\"North wing\"}]"));
		server.Find("objects", "ID", 11).put("RiskAreas", new JSONArray("[{\"TargetID\":7,\"Areas\":[{\"ID\":70,\"Name\":\"Kitchen\"}]}]"));
		openNewTaskForm();
		assertFalse(shows("Signature"));
		((EditText) control("Subject")).setText("Fix the tap");
		// Positions map to stored values: Priority position 2 is saved as "2", Assignee position 3
		// as user 4, and Region position 1 as target 7.
		spinner("Priority").setSelection(2);
		spinner("Assignee").setSelection(3);
		spinner("Region").setSelection(1);
		// The wait lets choosing the region fill the Area dropdown before position 0 is chosen.
		waitIdle();
		spinner("Area").setSelection(0);

		takePhoto("Attach photo", () -> activity.photoFile);
		assertTrue(shows("Photos: 1"));
		// The subject survives the round trip through the photo capture.
		assertEquals("Fix the tap", ((EditText) control("Subject")).getText().toString());

		click("Save");
		waitIdle();
		// The new task is read straight from the store as its last entry.
		JSONArray tasks = server.store.getJSONArray("tasks");
		JSONObject task = tasks.getJSONObject(tasks.length() - 1);
		assertEquals("Fix the tap", task.getJSONObject("Values").getString("Subject"));
		assertEquals("2", task.getJSONObject("Values").getString("Priority"));
		// Source is set to "app" by the app itself; the form never shows it.
		assertEquals("app", task.getJSONObject("Values").getString("Source"));
		assertEquals(4, task.getInt("AssigneeUserID"));
		assertEquals(7, task.getInt("TargetID"));
		assertEquals(70, task.getInt("AreaID"));
		assertEquals(1, task.getJSONArray("Images").length());
		click("Fix the tap");
		// When the saved task is opened, Region and Area appear as text fields, not dropdowns.
		assertEquals("North wing", ((EditText) control("Region")).getText().toString());
		assertEquals("Kitchen", ((EditText) control("Area")).getText().toString());
	}

	@Test
	public void aRequiredTaskFieldLeftEmptyStopsTheSave() throws Exception {
		openNewTaskForm();
		click("Save");
		assertTrue(shows("Subject field is required"));
		click("OK");
		((EditText) control("Subject")).setText("Fix the tap");
		click("Save");
		// Required fields are checked one at a time: Subject first, then Priority.
		assertTrue(shows("Priority field is required"));
		assertTrue(server.Received("/add_new_task").isEmpty());
	}

	@Test
	public void aBatchShowsOnlyItsFirstOpenTask() throws Exception {
		logIn("auditor", "secret");
		click("Tasks");
		assertTrue(shows("Restock the shelves: stage 1"));
		assertTrue(shows("Restock the shelves: stage 2"));
		assertFalse(shows("Restock the shelves: stage 3"));
	}

	@Test
	public void anUnknownTaskIdIsReported() throws Exception {
		logIn("auditor", "secret");
		click("Tasks");
		// The task is renumbered after the list has loaded, so the detail request for id 3 fails.
		server.Find("tasks", "ID", 3).put("ID", 99);
		click("Audit the depot after the repairs");
		// The toast holds more text than the server's message, so only containment is checked.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Unknown task."));
		waitIdle();
		// The wait lets the error report reach the server before its errors table is read.
		assertEquals("EXTERNAL_GET_TASK_INFO", server.store.getJSONArray("errors").getJSONObject(0).getString("ErrorString"));
	}

	@Test
	public void aNotificationShowsItsTaskOrTheNews() throws Exception {
		logIn("auditor", "secret");
		// A null action with a TaskID in the message makes MainActivity request that task.
		deliver(notification(null, "{\"TaskID\":3}"));
		assertEquals("3", last("/get_task_by_id").get("TaskID"));
		assertTrue(shows("Start audit to complete task"));
		assertTrue(shows("Depot"));

		// The NewsNotify action makes MainActivity request the news for user 1 instead.
		deliver(notification(null, "{\"Action\":\"NewsNotify\"}"));
		assertEquals("1", last("/get_news").get("UserID"));
	}

	@Test
	public void theNotificationsSignOffMarksTheTaskCompleted() throws Exception {
		BackgroundCommService service = commService();
		logIn("auditor", "secret");
		Intent intent = new Intent(activity, NotificationActivity.class).setAction("SignOff").putExtra("NotificationMessage", "{\"TaskID\":5}");
		NotificationActivity signOff = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
		// The dialog title takes the task id from the message, here 5.
		assertEquals("Mark task # 5 as completed?", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle());
		click("Yes");
		// Answering Yes finishes NotificationActivity, and the completion is only queued until
		// SendQueue.
		assertTrue(signOff.isFinishing());
		service.SendQueue();
		assertEquals(3, server.Find("tasks", "ID", 5).getInt("Status"));
	}

	// helpers

	private void openNewTaskForm() throws Exception {
		logIn("auditor", "secret");
		click("Northfield Offices");
		clickItem("Head Office");
		click("New task");
		assertEquals(MainActivity.Pages.PAGE_NEW_TASK, activity.CurrPage);
	}

	/** Starts NotificationActivity with the message and returns the intent it starts MainActivity with. */
	private Intent notification(String strAction, String strMessage) {
		Intent intent = new Intent(activity, NotificationActivity.class).setAction(strAction).putExtra("NotificationMessage", strMessage);
		// setup() takes the activity through create, start and resume, so it has already started
		// MainActivity.
		NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
		Intent started = shadowOf(n).getNextStartedActivity();
		// Every notification is expected to reach MainActivity with the ShowViewer action.
		assertEquals("ShowViewer", started.getAction());
		return started;
	}

	/** MainActivity is singleTop: the intent comes back to it. */
	private void deliver(Intent intent) throws Exception {
		activity.onNewIntent(intent);
		// The wait lets the requests the intent triggers finish before checks.
		waitIdle();
	}

	/** The service that posts the queue, as log-in starts it. */
	private BackgroundCommService commService() {
		// Only create() runs, and each call gives a separate instance.
		return Robolectric.buildService(BackgroundCommService.class).create().get();
	}

	/** The control beside the label of a task field. */
	private View control(String strLabel) {
		// Form rows hold the label first and its control second. A label whose parent is not a
		// ViewGroup throws ClassCastException.
		return ((ViewGroup) find(strLabel).getParent()).getChildAt(1);
	}

	private Spinner spinner(String strLabel) {
		// This throws ClassCastException where the field shows as text, as Region does on a saved
		// task.
		return (Spinner) control(strLabel);
	}
}
