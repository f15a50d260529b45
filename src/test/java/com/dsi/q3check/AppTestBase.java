/*
 * Base for the app's end-to-end tests under Robolectric. Before each test it starts a stub server,
 * points the app at it, resets static state and launches MainActivity. After each test it stops
 * the server. The helpers find views by their shown text across the open dialogs and the activity,
 * click or type into them, and then call waitIdle. waitIdle runs the main looper until no
 * ProgressDialog is showing, so each step waits for its server round trip before the next
 * assertion.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.custom.GUI.ExtendedRadioGroup;

import URLS.URLS_2;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Starts the server's stand-in and the app, and works the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;
	protected MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// The stub server's own URL becomes the app's main server URL, so every request the app
		// makes goes to it.
		server = StubServer.Start(0);
		URLS_2.SERVER_URL_MAIN = server.Url();
		URLS_2.SystemType = Globals.eSystemTypes.Q3Check;
		// arSubSystems is static and would otherwise keep the sub-systems of the previous test's
		// log-in.
		Globals.arSubSystems.clear();
		// each test is a fresh start of the app's process
		BackgroundCommService.isRunnning = false;
		// a device has an id; the host leaves it unset
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// FileProvider keeps the folders of the first test that used it; each test has its own
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// setup runs create, start and resume, so the log-in screen is shown when the test begins.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.Stop();
	}

	/** Runs the main looper until no server request is in progress. */
	protected void waitIdle() throws InterruptedException {
		// The deadline is 20 seconds, after which the test fails rather than hanging.
		long end = System.currentTimeMillis() + 20000;
		do {
			// Each round first runs the tasks already posted to the main thread, then sleeps 10 ms
			// so work on other threads can post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy())
				return;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("a server request did not finish");
	}

	private static boolean busy() {
		// A showing ProgressDialog is the only sign of work in progress that this method checks.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/** Every shown view: the showing dialogs' first, newest first, then the activity's. */
	protected List<View> views() {
		List<View> ar = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Newest dialog first, so find and type reach a view in the top dialog before a same-text
		// view beneath it.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				collect(dialogs.get(i).getWindow().getDecorView(), ar);
		collect(activity.getWindow().getDecorView(), ar);
		return ar;
	}

	private static void collect(View v, List<View> ar) {
		// A hidden or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		ar.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), ar);
	}

	protected List<String> texts() {
		List<String> ar = new ArrayList<>();
		for (View v : views())
			if (v instanceof TextView)
				ar.add(((TextView) v).getText().toString());
		return ar;
	}

	protected boolean shows(String strText) {
		return texts().contains(strText);
	}

	protected View find(String strText) {
		for (View v : views())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(strText))
				return v;
		throw new AssertionError("no view shows \"" + strText + "\" in " + texts());
	}

	protected void click(String strText) throws InterruptedException {
		// performClick returns true only when a click listener ran, so clicking plain text fails
		// here.
		assertTrue(find(strText).performClick());
		waitIdle();
	}

	/** Clicks the row of a shown list (ExpandableListView) that shows strText. */
	protected void clickItem(String strText) throws InterruptedException {
		View row = find(strText);
		// Climbs from the matched text to the row that is a direct child of the list, because
		// performItemClick needs that row and its position.
		while (!(row.getParent() instanceof ExpandableListView))
			row = (View) row.getParent();
		ExpandableListView list = (ExpandableListView) row.getParent();
		int nPos = list.getPositionForView(row);
		assertTrue(list.performItemClick(row, nPos, list.getItemIdAtPosition(nPos)));
		waitIdle();
	}

	/**
	 * Takes a photo as the device's camera app would: strButton asks for it, the camera writes the file
	 * the app chose (fileOut, read once asked) and answers OK. Returns the request code the app asked with.
	 */
	protected int takePhoto(String strButton, Supplier<File> fileOut) throws Exception {
		// Registers a fake camera for ACTION_IMAGE_CAPTURE, so the app's capture intent resolves
		// to an activity.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(strButton);
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		// fileOut is read only after the click, because the app picks its photo file when it asks
		// for the camera.
		Files.write(fileOut.get().toPath(), "jpeg".getBytes());
		// The result goes back to the activity with the captured intent's data, as a real camera
		// would send it.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		waitIdle();
		return shot.requestCode;
	}

	/** The text box beside the label strLabel. */
	protected EditText field(String strLabel) {
		return (EditText) beside(strLabel, EditText.class);
	}

	protected View beside(String strLabel, Class<?> type) {
		// The label's parent is the row, and the field is found among the label's siblings.
		ViewGroup row = (ViewGroup) find(strLabel).getParent();
		for (int i = 0; i < row.getChildCount(); i++)
			if (type.isInstance(row.getChildAt(i)))
				return row.getChildAt(i);
		throw new AssertionError("nothing beside " + strLabel);
	}

	/** The last form the app posted to strPath. */
	protected StubServer.Request last(String strPath) {
		List<StubServer.Request> ar = server.Received(strPath);
		// Fails with an index error when nothing was posted to strPath.
		return ar.get(ar.size() - 1);
	}

	/** Types into the shown text box whose hint is strHint. */
	protected void type(String strHint, String strText) {
		for (View v : views())
			if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().equals(strHint)) {
				((EditText) v).setText(strText);
				return;
			}
		throw new AssertionError("no text box with the hint " + strHint);
	}

	/** Logs in and opens the form of a new audit of strObject of strCustomer. */
	protected void newAudit(String strCustomer, String strObject) throws InterruptedException {
		logIn("auditor", "secret");
		click(strCustomer);
		clickItem(strObject);
		click("New audit");
		assertEquals(MainActivity.Pages.PAGE_NEW_AUDIT, activity.CurrPage);
	}

	/** The answer buttons of the question strQuestion. */
	protected ExtendedRadioGroup radios(String strQuestion) {
		// The question's label and its answer group are expected to share one parent layout.
		ViewGroup layoutQuestion = (ViewGroup) find(strQuestion).getParent();
		for (int i = 0; i < layoutQuestion.getChildCount(); i++)
			if (layoutQuestion.getChildAt(i) instanceof ExtendedRadioGroup)
				return (ExtendedRadioGroup) layoutQuestion.getChildAt(i);
		throw new AssertionError("no answers for " + strQuestion);
	}

	protected void answer(String strQuestion, int nSlot) throws InterruptedException {
		// nSlot counts from zero across the group's buttons.
		RadioButton rb = radios(strQuestion).getRadioButtonAt(nSlot);
		assertTrue(rb.performClick());
		waitIdle();
	}

	protected void logIn(String strUser, String strPassword) throws InterruptedException {
		type("User name", strUser);
		type("Password", strPassword);
		click("Log in");
	}
}
